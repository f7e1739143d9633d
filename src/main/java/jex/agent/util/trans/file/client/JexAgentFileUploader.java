/*
 * Uploads one or more local files to a server over a socket as a single zip, using a fixed
 * exchange of JSON messages. process runs init, zip announce, local zipping, send and end in that
 * order. After each of the first three messages it reads the server's JSON reply and turns an
 * error reply into an IOException. Every message goes through write, which stamps the UUID on it
 * and, for the send step, streams the zip's raw bytes right after the JSON with periodic pauses.
 * The reader is closed and the temporary zip deleted whatever the outcome.
 */
package jex.agent.util.trans.file.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import jex.agent.JexAgentUtil;
import jex.agent.util.trans.file.JexAgentFileTransConst;
import jex.json.JSONObject;
import jex.resource.net.socket.JexHostInfo;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;
import jex.util.FileUtil;
import jex.util.JexUtil;
import jex.util.crypto.JexMessageDigest;
import jex.util.seq.impl.JexMemorySeq;

public class JexAgentFileUploader {

	public static final String	KEY_JEX_FILE_SEND_DELAY	= "JEX.trans.delay";

	public static final String			VALUE_JEX_TYPE				= "_FILE_SEND_";
	public static final String			KEY_JEX_STEP				= "_FILE_STEP_";

	public static final String			VALUE_JEX_STEP_INIT			= "_INIT_";
	public static final String			VALUE_JEX_STEP_ZIP			= "_ZIP_";

	public static final String			VALUE_JEX_STEP_SEND			= "_SEND_";

	public static final String			VALUE_JEX_STEP_END			= "_END_";

	public static final String			KEY_JEX_UUID				= "_FILE_UUID_";
	public static final String			KEY_FILE_NAME				= "_FILE_NM_";
	public static final String			KEY_FILE_SIZE				= "_FILE_SIZE_";
	public static final String			KEY_FILE_HASH				= "_FILE_HASH_";
	/**
	 * Shared by all uploaders; it only makes the temp-file names of multi-file zips distinct.
	 */
	private static JexMemorySeq 			_seq 						= new JexMemorySeq("uuid", "", 6, 0, 0,null); 
	public static final byte[]		VALUE_JEX_TYPE_BYTES	= VALUE_JEX_TYPE.getBytes();
	private JexHostInfo _info = null;
	private File[] _files = null;
	private String _strUUID = null;
	private JexSocketReader _reader = null;
	/**
	 * @param info
	 * @param uuid
	 */
	JexAgentFileUploader(JexHostInfo info, String uuid, File... file) {
		super();
		_info = info;
		_files = file;
		_strUUID = uuid;
	}
	JexAgentFileUploader(Socket socket, String uuid, File... file) {
		this(new JexSocketReader(socket), uuid,file);
	}
	JexAgentFileUploader(JexSocketReader reader, String uuid, File... file) {
		super();
		_reader = reader;
		_files = file;
		_strUUID = uuid;
	}
	
	/**
	 * The order matters: the server expects ZIP right after INIT and SEND right after ZIP. Any
	 * failure skips the later steps, and the finally block still closes the socket and removes the
	 * zip.
	 */
	public boolean process() throws IOException {
		
		File zipFile = null;
		
		try {
			sendInit();
			sendMakeZip();
			zipFile = makeZip();
			sendFile(zipFile);
			sendEnd();
		}finally {
			close();
			if(zipFile != null) FileUtil.delete(zipFile);
		}
		return true;
	}
	
	
	
	/**
	 * Blocks until the server's next JSON reply arrives.
	 */
	private void checkError() throws IOException {
		JSONObject result = read();
		checkError(result);
	}
	
	private void checkError(JSONObject json) throws IOException {
		if(JexAgentUtil.isError(json)) {
			throw new IOException(JexAgentUtil.getErrorCode(json)+":"+JexAgentUtil.getErrorMessage(json));
		}
	}

	private void sendInit() throws IOException {
		JSONObject json = JexAgentUtil.createJSON(VALUE_JEX_TYPE, VALUE_JEX_STEP_INIT);
		json.put(JexAgentFileTransConst.KEY_INIT_TYPE, JexAgentFileTransConst.KEY_VALUE_INIT_TYPE_SEND);
		write(json, null);
		checkError();
	}
	private void sendMakeZip() throws IOException {
		JSONObject json = JexAgentUtil.createJSON(VALUE_JEX_TYPE, VALUE_JEX_STEP_ZIP);
		write(json, null);
		checkError();
	}
	
	/**
	 * A single file gives a temp name ending in "_<name>.zip". Several files get
	 * "_fileUpload[<seq>].zip" instead.
	 */
	private File makeZip() throws IOException {
		File zipFile = null;
		if(_files.length == 1){
			zipFile = File.createTempFile("fileSend_", "_"+_files[0].getName().trim()+".zip");
		}else{
			zipFile = File.createTempFile("fileSend_", "_fileUpload["+_seq.getSeqFormat().trim()+"].zip");
		}
		
		return FileUtil.makeZipFile(zipFile, _files);
	}
	
	private void sendFile(File file) throws IOException {
		JSONObject json = JexAgentUtil.createJSON(VALUE_JEX_TYPE, VALUE_JEX_STEP_SEND);
		json.put(KEY_FILE_NAME, file.getName());
		json.put(KEY_FILE_SIZE, String.valueOf(file.length()));
		json.put(KEY_FILE_HASH, JexMessageDigest.getHashString(JexMessageDigest.Algorithm.MD5, file));
		write(json, file);
		checkError();
	}
	
	/**
	 * No reply is read here, because the server closes the connection once it has acknowledged the
	 * file.
	 */
	private void sendEnd() throws IOException {
		JSONObject json = JexAgentUtil.createJSON(VALUE_JEX_TYPE, VALUE_JEX_STEP_END);
		write(json, null);
	}
	
	
	/**
	 * With the host-info constructor, the first call opens the socket. After close, a later call
	 * would open a new one.
	 */
	private JexSocketReader getJexSocketReader() throws IOException {
		if(_reader == null){
			_reader = new JexSocketReader(new Socket(_info.getHostIP(), _info.getHostPort()));
		}
		return _reader;
	}
	
	public void close() {
		if(_reader != null) {
			try {_reader.close();}catch(Throwable e) {}
			_reader = null;
		}
	}
	/**
	 * 리턴은 서버쪽에서 처리한 결과를 JSON 형태로 리턴합니다.
	 */
	protected JSONObject read() throws IOException {
		return JexAgentUtil.toJSON(getJexSocketReader());
	}
	
	
	private int getTransDelay() {
		// Read from the system property and never below 20. For example "50" gives 50, while "5"
		// or a non-numeric value gives 20.
		return Math.max(JexUtil.toInt(JexSystem.getProperty(KEY_JEX_FILE_SEND_DELAY, "20"), 20), 20);
	}
	
	
	/**
	 * Must be synchronized because this.wait below needs the object's monitor. Here wait serves
	 * only as a timed pause.
	 */
	protected synchronized void write(JSONObject json, File file) throws IOException {
		json.put(KEY_JEX_UUID, _strUUID);
		JexAgentUtil.sendData(getJexSocketReader(), json);
		
		if(file != null) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				
				byte[] buff = new byte[2048];
				
				int nSize = 0;
				int nCount = 0;
				
				int nDelay = getTransDelay();
				
				// The counter pauses after every 12th chunk of up to 2048 bytes. Chunks 1 to 11
				// raise nCount to 11, and chunk 12 sees 11 > 10, waits nDelay ms and resets it.
				// That is roughly one pause per 24 KB.
				while((nSize = in.read(buff)) != -1) {
					getJexSocketReader().getOutputStream().write(buff, 0, nSize);
					
					if(nCount > 10){
						try {
							this.wait(nDelay);
						} catch (InterruptedException ie) {
							// Restores the interrupt flag and aborts the upload with an I/O error
							// instead of going on silently.
							Thread.currentThread().interrupt();
							throw new InterruptedIOException();
						}
						nCount = 0;
					}else{
						nCount++;
					}
					
				}
				
				// Flushes only after the last chunk, so the server has every byte before
				// checkError waits for its reply.
				getJexSocketReader().getOutputStream().flush();
				
			}finally {
				if(in != null) JexUtil.close(in);
			}
		}
	}
}
