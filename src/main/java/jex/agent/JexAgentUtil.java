/*
 * Builds, frames, sends and reads agent messages, and resolves agent settings and directories. A
 * message is a JSON object whose AGENT_HEADER entry holds the service, work, agent, box and
 * project ids, a GUID, the IO type and a response code and message. On the wire each message is
 * the UTF-8 body prefixed by its byte length as eight zero-padded digits. The same framing is sent
 * through a socket reader, a byte channel or an output stream, and read back with the toJSON
 * overloads. The handshake sends ACCEPT and checks the reply. Record helpers convert between
 * JexData lists, JSON object arrays and a compressed form that has a title row.
 */
package jex.agent;

import static jex.agent.JexAgentConstant.KEY_JEX_AGENT_BOX;
import static jex.agent.JexAgentConstant.KEY_JEX_AGENT_BOX_PROP;
import static jex.agent.JexAgentConstant.KEY_JEX_AGENT_NAME;
import static jex.agent.JexAgentConstant.KEY_JEX_AGENT_NAME_PROP;
import static jex.agent.JexAgentConstant.KEY_JEX_AGENT_ROOT;
import static jex.agent.JexAgentConstant.KEY_JEX_AGENT_SERVICE_PATH;
import static jex.agent.JexAgentConstant.KEY_JEX_AGENT_SERVICE_PATH_PROP;
import static jex.agent.JexAgentConstant.KEY_JEX_PROJECT_ID;
import static jex.agent.JexAgentConstant.KEY_JEX_PROJECT_ID_PROP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ByteChannel;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Map;

import jex.JexConst;
import jex.data.JexData;
import jex.data.JexRecordDataList;
import jex.enums.JexType;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;
import jex.sys.JexSystemConfig;
import jex.sys.JexSystemInfo;
import jex.util.ByteUtil;
import jex.util.DateTime;
import jex.util.JexDomainUtil;
import jex.util.JexTRUtil;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.crypto.JexMessageDigest;
import jex.util.seq.impl.JexMemorySeq;

@SuppressWarnings (
{
	"unchecked", "rawtypes"
})
public class JexAgentUtil{

	public static final String						KEY_LOG_AGENT						= "agent";

	private static final JexLogger					LOG									= JexLogFactory.getLogger( KEY_LOG_AGENT, JexAgentUtil.class, false );

	// The eight zeros serve both as the DecimalFormat pattern, which pads lengths to eight digits,
	// and as the prefix width passed to the loaders; e.g. a 57-byte body is prefixed with
	// 00000057.
	private static final String						LENGTH_MASK							= "00000000";
	private static final int						LENGTH_MASK_LENGTH					= LENGTH_MASK.length();

	// DecimalFormat is not thread-safe, so each thread gets its own formatter.
	private static ThreadLocal<DecimalFormat>		_format								= ThreadLocal.withInitial( () -> new DecimalFormat( LENGTH_MASK ) );

	public static final String						VALUE_SERVICE_ACCEPT				= "ACCEPT";
	public static final String						VALUE_SERVICE_INIT					= "INIT";
	public static final String						VALUE_SERVICE_POOLING				= "POLLING";
	public static final String						VALUE_SERVICE_EVENT					= "EVENT";
	public static final String						VALUE_SERVICE_SYNC_SVC				= "SYNC_SVC";
	public static final String						VALUE_FILE_TRNS_SVC					= "_FILE_SEND_";

	public static final String						KEY_AGENT_PATH						= "JEX_AGENT_PATH";
	public static final String						KEY_HEADER							= "AGENT_HEADER";
	public static final String						KEY_USER_HEADER						= "USR_HEADER";

	public static final String						VALUE_DEFAULT_HOSTINFO				= "localhost:9100";

	// Binds a socket reader to the current thread; a value set here stays on that thread until
	// removeJexSocketReader is called.
	private static ThreadLocal<JexSocketReader>		_LOCAL								= new ThreadLocal<JexSocketReader>();

	// In-memory sequence whose formatted value is appended to a timestamp in createHeader to make
	// each message GUID.
	private static JexMemorySeq						SEQ									= new JexMemorySeq( "GUID", 999999 );

	// Set lazily by getTransFileRootPath and then kept for the life of the class.
	private static File								_fileTransRoot						= null;

	public static void setJexSocketReader( JexSocketReader reader ){
		_LOCAL.set( reader );
	}

	public static void removeJexSocketReader(){
		_LOCAL.remove();
	}

	// Returns null when no reader has been set on this thread.
	public static JexSocketReader getJexSocketReader(){
		return _LOCAL.get();
	}

	// The configured service path is used as given, not joined to JEX home as getServiceRoot does;
	// without it the default is agent_deploy under JEX home. The directory is created when
	// missing.
	public static File getAgentDeployRoot(){
		File path = new File( getProperty( KEY_JEX_AGENT_SERVICE_PATH, KEY_JEX_AGENT_SERVICE_PATH_PROP, JexSystem.getJexHome() + File.separator + "agent_deploy" ) );
		if( !path.exists() )
			path.mkdirs();

		return path;
	}

	public static File getServiceRoot(){
		// Here the configured value is joined to the JEX home path as text, defaulting to
		// agent_service.
		File path = new File( JexSystem.getJexHome() + File.separator + getProperty( KEY_JEX_AGENT_SERVICE_PATH, KEY_JEX_AGENT_SERVICE_PATH_PROP, "agent_service" ) );
		if( !path.exists() )
			path.mkdirs();

		return path;
	}

	// Resolves the library directory in this order: JEX_AGENT_PATH, then ../lib beside JEX home,
	// then APP-INF/lib and WEB-INF/lib under JEX_CONTEXT_HOME, and last lib under JEX home, which
	// is returned even if it does not exist.
	public static File getServiceLibRoot(){
		// The explicit path is returned without checking that it exists.
		if( !StringUtil.isBlank( JexSystem.getProperty( KEY_AGENT_PATH ) ) )
			return new File( JexSystem.getProperty( KEY_AGENT_PATH ) );

		File file = new File( JexSystem.getJexHome(), "../lib" );
		if( file.isDirectory() && file.exists() )
			return file;

		if( !StringUtil.isBlank( JexSystem.getProperty( "JEX_CONTEXT_HOME" ) ) ){
			file = new File( System.getProperty( "JEX_CONTEXT_HOME" ), "APP-INF/lib" );
			if( file.isDirectory() && file.exists() )
				return file;

			file = new File( JexConst.getProperty( "JEX_CONTEXT_HOME" ), "WEB-INF/lib" );
			if( file.isDirectory() && file.exists() )
				return file;
		}

		return new File( JexSystem.getJexHome(), "lib" );
	}

	// Reads AGENT_DEBUG on every call, defaulting to false.
	public static boolean isDebugMode(){
		return JexUtil.toBoolean( JexSystem.getProperty( "AGENT_DEBUG", "false" ) );
	}

	// Returns null for a missing file instead of throwing; otherwise returns the MD5 digest
	// string.
	public static String getFileHash( File file ) throws IOException{
		if( !file.exists() )
			return null;

		return JexMessageDigest.getHashString( JexMessageDigest.Algorithm.MD5, file );
	}

	public static String getProperty( String configId, String propId, String def ){
		return getProperty( null, configId, propId, def );
	}

	// Precedence is the system property propId, then configId in the agent config section, then
	// def; a blank value at any stage counts as absent.
	public static String getProperty( Map<String, String> config, String configId, String propId, String def ){
		String strTmp = null;
		strTmp = JexSystem.getProperty( propId );
		if( StringUtil.isBlank( strTmp ) )
			strTmp = JexSystemConfig.get( KEY_JEX_AGENT_ROOT, configId );

		strTmp = ( StringUtil.isBlank( strTmp ) ) ? def : strTmp;

		return strTmp;
	}

	// Starts from createHeader, then overwrites the agent and box ids with the given ones. The
	// setters run on the bare header object before it is attached, so they rely on
	// setHeaderValue's fallback for objects without a nested header.
	public static JSONObject createJSON( final String svcId, final String wrkId, final String boxId, final String agentId ){
		JSONObject result = new JSONObject();
		JSONObject header = createHeader( svcId, wrkId );
		setAgentId( header, agentId );
		setBoxId( header, boxId );
		setHeader( result, header );

		return result;
	}

	public static JSONObject createJSON( final String svcId, final String wrkId ){
		JSONObject result = new JSONObject();
		setHeader( result, createHeader( svcId, wrkId ) );

		return result;
	}

	public static JSONObject getHeader( JSONObject json ){
		return json.getJSONObject( KEY_HEADER );
	}

	public static JSONObject removeHeader( JSONObject json ){
		return (JSONObject)json.remove( KEY_HEADER );
	}

	// A null header leaves the message unchanged.
	public static void setHeader( JSONObject json, JSONObject header ){
		if( header != null )
			json.put( KEY_HEADER, header );
	}

	// A missing header counts as an error. A response code of 000 or a blank code counts as
	// success; e.g. RSPN_CD "" gives false and "E01" gives true.
	public static boolean isError( JSONObject json ){
		JSONObject header = getHeader( json );
		if( header == null || ( !"000".equals( header.get( "RSPN_CD" ) ) && !StringUtil.isBlank( header.get( "RSPN_CD" ) ) ) )
			return true;

		return false;
	}

	public static String getIOType( JSONObject json ){
		return getHeaderValue( json, "IO_TP" );
	}

	public static void setIOType( JSONObject json, String type ){
		setHeaderValue( json, "IO_TP", type );
	}

	public static String getErrorCode( JSONObject json ){
		return getHeaderValue( json, "RSPN_CD" );
	}

	public static String getErrorMessage( JSONObject json ){
		return getHeaderValue( json, "RSPN_MSG" );
	}

	public static void setErrorCode( JSONObject json, String code, String msg ){
		setHeaderValue( json, "RSPN_CD", code );
		setHeaderValue( json, "RSPN_MSG", msg );
	}

	public static String getServiceId( JSONObject json ){
		return getHeaderValue( json, "SVC_ID" );
	}

	public static void setServiceId( JSONObject json, String id ){
		setHeaderValue( json, "SVC_ID", id );
	}

	public static String getWorkId( JSONObject json ){
		return getHeaderValue( json, "WRK_ID" );
	}

	public static void setWorkId( JSONObject json, String id ){
		setHeaderValue( json, "WRK_ID", id );
	}

	public static String getBoxId( JSONObject json ){
		return getHeaderValue( json, "AGNT_BX" );
	}

	public static void setBoxId( JSONObject json, String boxId ){
		setHeaderValue( json, "AGNT_BX", boxId );
	}

	public static String getProjectId( JSONObject json ){
		return getHeaderValue( json, "PRJ_ID" );
	}

	public static void setProjectId( JSONObject json, String projectId ){
		setHeaderValue( json, "PRJ_ID", projectId );
	}

	public static String getAgentId( JSONObject json ){
		return getHeaderValue( json, "AGNT_ID" );
	}

	public static void setAgentId( JSONObject json, String agentId ){
		setHeaderValue( json, "AGNT_ID", agentId );
	}

	public static String getUUId( JSONObject json ){
		return getHeaderValue( json, "GUID" );
	}

	// Stores the user header at top level, beside AGENT_HEADER rather than inside it; a null
	// argument makes this a no-op.
	public static void putUserHeader( JSONObject json, JSONObject header ){
		if( json == null || header == null )
			return;
		json.put( KEY_USER_HEADER, header );
	}

	public static JSONObject getUserHeader( JSONObject json ){
		if( json == null )
			return null;
		return json.getJSONObject( KEY_USER_HEADER );
	}

	// Empty string when neither the property nor the config entry is set.
	public static String getProjectId(){
		return getProperty( KEY_JEX_PROJECT_ID, KEY_JEX_PROJECT_ID_PROP, "" );
	}

	// Falls back to the local system name when no box id is configured.
	public static String getBoxId(){
		String strBoxId = getProperty( KEY_JEX_AGENT_BOX, KEY_JEX_AGENT_BOX_PROP, "" );

		if( StringUtil.isBlank( strBoxId ) )
			return JexSystemInfo.getLocalJexSystemInfo().getSystemName();
		else
			return strBoxId;
	}

	public static String getAgentId(){
		return getProperty( KEY_JEX_AGENT_NAME, KEY_JEX_AGENT_NAME_PROP, "" );
	}

	public static JSONObject createHeader( final String svcId, final String wrkId ){
		JSONObject header = new JSONObject();

		setServiceId( header, svcId );
		setWorkId( header, wrkId );
		setAgentId( header, getAgentId() );
		setBoxId( header, getBoxId() );
		setProjectId( header, getProjectId() );

		header.put( "GUID", DateTime.getInstance().getDate( "yyyymmddhh24miss" ) + SEQ.getSeqFormat() );
		header.put( "IO_TP", "I" );
		header.put( "RSPN_CD", "" );
		header.put( "RSPN_MSG", "" );

		return header;
	}

	// Writes into the nested AGENT_HEADER object when present, otherwise onto the object itself;
	// the value goes through StringUtil.null2void in both branches.
	public static void setHeaderValue( JSONObject json, String id, String value ){
		JSONObject header = getHeader( json );
		if( header != null ){
			header.put( id, StringUtil.null2void( value ) );
			return;
		}
		json.put( id, StringUtil.null2void( value ) );
	}

	// Reads from the same place setHeaderValue writes to, so getters and setters also work on a
	// bare header object.
	public static String getHeaderValue( JSONObject json, String id ){
		JSONObject header = getHeader( json );
		if( header != null )
			return header.getString( id );

		return json.getString( id );
	}

	// Reads one framed body from the channel, passing the eight-character prefix width, and
	// decodes it as UTF-8. It then creates a service input JexData whose id is taken from the JSON
	// and fills it from the same text.
	public static JexData toJexData( ByteChannel channel ) throws IOException{
		String strJSON = new String( JexTRUtil.loadChannelHeader( LENGTH_MASK_LENGTH, channel ), "UTF-8" );
		JexData result = JexSystem.createJexData( JexDomainUtil.getJSON2Id( strJSON ), JexType.TYPE_SERVICE, JexType.IO_INPUT );
		JexDomainUtil.setJSON2JexData( result, strJSON );

		return result;
	}

	// Reads one framed message from the reader, decodes it as UTF-8 and parses it; the two false
	// flags are passed straight to JexTRUtil.
	public static JSONObject toJSON( JexSocketReader reader ) throws IOException{
		String strJSON = new String( JexTRUtil.loadReaderHeader( LENGTH_MASK_LENGTH, false, false, reader ), "UTF-8" );
		if( LOG.isDebug() )
			LOG.debug( "toJSON ::" + strJSON );

		return JSONObject.fromObject( strJSON );
	}

	public static JSONObject toJSON( ByteChannel channel ) throws IOException{
		String strJSON = new String( JexTRUtil.loadChannelHeader( LENGTH_MASK_LENGTH, false, false, channel ), "UTF-8" );
		if( LOG.isDebug() )
			LOG.debug( "toJSON ::" + strJSON );

		return JSONObject.fromObject( strJSON );
	}

	public static JSONObject toJSON( InputStream in ) throws IOException{
		String strJSON = new String( JexTRUtil.loadStreamHeader( LENGTH_MASK_LENGTH, false, false, in ), "UTF-8" );
		if( LOG.isDebug() )
			LOG.debug( "toJSON ::" + strJSON );

		return JSONObject.fromObject( strJSON );
	}

	// Uses the same framing as toJSON(ByteChannel) but returns the raw text without parsing it.
	public static String loadData( ByteChannel channel ) throws IOException{
		return new String( JexTRUtil.loadChannelHeader( LENGTH_MASK_LENGTH, false, false, channel ), "UTF-8" );
	}

	public static void sendData( JexSocketReader reader, JSONObject json ) throws IOException{
		sendData( reader, json, false );

	}

	// Frames the message as the zero-padded byte length of its UTF-8 body followed by the body;
	// e.g. a 120-byte body goes out as 00000120 followed by the bytes. With result true, IO_TP is
	// set to O first.
	public static void sendData( JexSocketReader reader, JSONObject json, boolean result ) throws IOException{
		if( result )
			setIOType( json, "O" );

		byte[] buff = json.toString().getBytes( "UTF-8" );

		// The length counts bytes, not characters, so multi-byte text is framed by its encoded
		// size. The prefix stays eight characters only for bodies under 100000000 bytes, because
		// DecimalFormat adds digits beyond that.
		buff = ByteUtil.mergeByte( _format.get().format( buff.length ).getBytes(), buff );

		if( LOG.isDebug() )
			LOG.debug( "sendData::ByteChannel ::" + new String( buff ) );

		reader.send( buff );
	}

	public static void sendData( ByteChannel channel, JSONObject json ) throws IOException{
		sendData( channel, json, false );
	}

	public static void sendData( ByteChannel channel, JSONObject json, boolean result ) throws IOException{
		if( result )
			setIOType( json, "O" );

		byte[] buff = json.toString().getBytes( "UTF-8" );

		buff = ByteUtil.mergeByte( _format.get().format( buff.length ).getBytes(), buff );

		if( LOG.isDebug() )
			LOG.debug( "sendData::ByteChannel ::" + new String( buff ) );

		JexUtil.writeChannel( channel, buff );
	}

	public static void sendData( OutputStream out, JSONObject json ) throws IOException{
		sendData( out, json, false );
	}

	// Delegates to the byte-array overload, which applies the same length framing.
	public static void sendData( OutputStream out, JSONObject json, boolean result ) throws IOException{
		if( result )
			setIOType( json, "O" );
		sendData( out, json.toString().getBytes( "UTF-8" ) );
		return;
	}

	// Frames bytes that are already encoded; buff is reassigned to the prefixed array before it is
	// written.
	public static void sendData( OutputStream out, byte[] buff ) throws IOException{
		buff = ByteUtil.mergeByte( _format.get().format( buff.length ).getBytes(), buff );

		if( LOG.isDebug() )
			LOG.debug( "sendData::OutputStream ::" + new String( buff ) );

		JexUtil.writeStream( out, buff );
	}

	// Skips every byte before the first opening brace, so a buffer that still carries its length
	// prefix parses; e.g. 00000002{} parses from index 8. Null, empty or brace-less input gives an
	// empty object.
	public static JSONObject toJSON( byte[] buff ) throws IOException{
		if( buff == null || buff.length < 1 )
			return new JSONObject();

		int nadj = -1;
		for( int i = 0; i < buff.length; i++ ){
			if( buff[i] == '{' ){
				nadj = i;
				break;
			}
		}

		if( nadj < 0 )
			return new JSONObject();

		return JSONObject.fromObject( new String( buff, nadj, buff.length - nadj, "UTF-8" ) );
	}

	// Creates one JexData named after targetClass for each array element and skips null entries; a
	// null array yields an empty list.
	public static JexRecordDataList toJexRecord( JSONArray rec, Class targetClass ){
		JexRecordDataList result = new JexRecordDataList();
		if( rec == null )
			return result;

		JexData data = null;
		JSONObject json = null;
		for( int i = 0; i < rec.size(); i++ ){
			json = rec.getJSONObject( i );
			if( json == null )
				continue;

			data = JexSystem.createJexData( targetClass.getName() );
			data.setJSONData( json );

			result.add( data );
		}

		return result;
	}

	// Reverse of toJexRecord: each non-null JexData writes itself into a new object, and null
	// entries are skipped.
	public static JSONArray toJSONArray( JexRecordDataList<?> rec ){
		JSONArray result = new JSONArray();
		if( rec == null )
			return result;

		JexData data = null;
		JSONObject json = null;
		for( int i = 0; i < rec.size(); i++ ){
			data = rec.get( i );

			if( data == null )
				continue;

			json = new JSONObject();
			data.toJSON( json );
			result.add( json );
		}

		return result;
	}

	// Expands the compressed form from toCompress. Element 0 is the title row; each later element
	// is a row given as a JSON array or its string text, and column j becomes key title[j].
	// userValues are name/value pairs added to every row and must have an even count. Fewer than
	// two elements gives an empty array.
	public static JSONArray toNormalArray( JSONArray records, String... userValues ){
		JSONArray result = new JSONArray();

		if( records.size() < 2 )
			return result;

		JSONArray arrayTitle = (JSONArray)records.get( 0 );

		Object obj = null;
		JSONArray rec = null;
		JSONObject json = null;

		for( int i = 1; i < records.size(); i++ ){
			obj = records.get( i );

			if( obj instanceof String )
				rec = JSONObject.fromArray( (String)obj );
			else
				rec = (JSONArray)obj;

			json = new JSONObject();

			result.add( json );

			for( int j = 0; j < rec.size(); j++ ){
				json.put( arrayTitle.getString( j ), rec.getString( j ) );
			}

			if( userValues != null ){
				for( int j = 0; j < userValues.length; j += 2 ){
					json.put( userValues[j], userValues[j + 1] );
				}
			}
		}

		if( LOG.isDebug() )
			LOG.debug( "toNormalArray :: " + result );

		return result;
	}

	// Takes the column names from the keys of the first object, in its enumeration order; null or
	// empty input returns null.
	public static JSONArray toCompress( JSONArray array ){
		if( array == null || array.size() < 1 )
			return null;

		JSONObject header = array.getJSONObject( 0 );
		Enumeration<String> keys = header.keys();

		String[] headers = new String[header.size()];
		int i = 0;
		while( keys.hasMoreElements() ){
			headers[i] = keys.nextElement();
			i++;
		}

		return toCompress( array, headers );

	}

	// Turns each object into the string form of an array of its values in header order. Strings
	// and arrays pass through unchanged, and anything else is dropped. The header names are then
	// inserted at index 0 as the title row, so [{A:1,B:2}] with headers A,B becomes
	// [[A,B],"[1,2]"]. If nothing was kept, the result is null.
	public static JSONArray toCompress( JSONArray array, String... headers ){
		JSONArray result = new JSONArray();
		Object obj = null;

		JSONArray arrayData = null;
		JSONObject json = null;

		for( int i = 0; i < array.size(); i++ ){
			obj = array.get( i );

			if( obj instanceof String || obj instanceof JSONArray )
				result.add( obj );
			else if( obj instanceof JSONObject ){
				// One scratch array is reused; its text is captured by toString before the next
				// clear, so rows already added are not affected.
				if( arrayData == null )
					arrayData = new JSONArray();
				else
					arrayData.clear();

				json = (JSONObject)obj;

				for( int j = 0; j < headers.length; j++ ){
					arrayData.add( json.get( headers[j] ) );
				}

				result.add( arrayData.toString() );
			}
		}

		if( result.size() > 0 ){
			JSONArray headerArray = new JSONArray();
			for( String header : headers ){
				headerArray.add( header );
			}
			result.add( 0, headerArray );
		}
		else
			return null;

		return result;
	}

	/**
	 * socket handshaking<br>
	 * request - ACCEPT(JSON)<br>
	 * response - JSON(error_code, error_message)<br>
	 */
	public static void handshakeJexSocketReader( JexSocketReader reader ) throws IOException{
		// Sends ACCEPT with an empty work id and waits for one framed reply; an error response
		// code becomes an IOException with the message code::message.
		try{
			JSONObject json = JexAgentUtil.createJSON( VALUE_SERVICE_ACCEPT, "" );

			JexAgentUtil.sendData( reader, json );

			JSONObject result = JexAgentUtil.toJSON( reader );

			if( JexAgentUtil.isError( result ) )
				throw new IOException( getErrorCode( result ) + "::" + getErrorMessage( result ) );
			return;
		}catch(Exception e){
			if( reader != null ){
				try{
					reader.close();
				}catch(Throwable ex){}
			}

			if( e instanceof IOException )
				throw (IOException)e;
			else{
				IOException ie = new IOException();
				ie.initCause( e );
				throw ie;
			}
		}
	}

	// Synchronized so that concurrent first calls resolve and create the directory only once. The
	// path comes from the agent/file_trans config entry, or is file_trans under JEX home. The
	// result is cached, so later config changes are not seen.
	public static synchronized File getTransFileRootPath(){
		if( _fileTransRoot == null ){
			if( StringUtil.isBlank( JexSystemConfig.get( "agent/file_trans", "path" ) ) )
				_fileTransRoot = new File( JexSystem.getJexHome(), "file_trans" );
			else
				_fileTransRoot = new File( JexSystemConfig.get( "agent/file_trans", "path" ) );

			if( !_fileTransRoot.exists() )
				_fileTransRoot.mkdirs();
		}
		return _fileTransRoot;
	}
}
