/*
 * Runs one file transfer over a socket for a transfer already registered with
 * JexAgentFileTransManager, driven by the request JSON passed to a constructor. process finds the
 * transfer by the request's _FILE_UUID_. It then receives a file when _INIT_TYPE_ is "SND" or
 * sends one when it is "RCV", with JSON control messages before and after the raw bytes. Progress,
 * step and the cancel flag live on the shared JexAgentFileTransInfo, which the copy loops update
 * and poll. Socket streams are opened on first use, and process always ends by calling close.
 */
package jex.agent.server.util.trans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import jex.agent.JexAgentUtil;
import jex.agent.util.trans.file.server.exception.JexAgentFileTransStopException;
import jex.json.JSONObject;
import jex.resource.net.socket.nio.server.ext.JexNIOChannel;
import jex.util.DateTime;
import jex.util.FileUtil;
import jex.util.JexUtil;
import jex.util.crypto.JexMessageDigest;

public class JexAgentFileTransServer {
	
	private Socket _socket = null;
	private InputStream _in = null;
	private OutputStream _out = null;
	private JSONObject _json = null;
	
	public JexAgentFileTransServer(ByteChannel channel, JSONObject input) throws IOException{
		SocketChannel schannel = null;
		if (channel instanceof SocketChannel) {
			schannel = (SocketChannel) channel;
		}else {
			schannel = ((JexNIOChannel)channel).getSocketChannel();
		}
		// Streams taken from a channel's socket throw IllegalBlockingModeException while the
		// channel is non-blocking, so blocking mode is set before getInputStream or
		// getOutputStream can fetch them.
		schannel.configureBlocking(true);
		_socket = schannel.socket();
		
		_json = input;
	}
	
	public JexAgentFileTransServer(Socket socket, InputStream in, OutputStream out, JSONObject input) {
		_socket = socket;
		_in = in;
		_out = out;
		_json = input;
	}

	public void process() throws IOException{
		
		JexAgentFileTransInfo info = null;
		try {
			
			String strUUId = getRequest().getString("_FILE_UUID_");
			info = JexAgentFileTransManager.getFileUploadInfo(strUUId);
			if (info == null) {
				sendError("9997", "전송 파일정보를 찾을수 없습니다.");
				return ;
			}
			
			String strType = getRequest().getString("_INIT_TYPE_");
			if ("SND".equals(strType)) {
				processReceive(info);
			}else if ("RCV".equals(strType)) {
				// Any other _INIT_TYPE_ gets no reply, and the connection is simply closed.
				processSend(info);
			}
			
		}catch(JexAgentFileTransStopException ae) {
			sendError("XXXX", "전송이 취소 되었습니다.");
		}finally {
			close();
		}
		
	}
	
	private void processSend(JexAgentFileTransInfo info) throws IOException {

		JSONObject jDoc = new JSONObject();
		jDoc.put("_FILE_NM_", info.getFile().getName());
		jDoc.put("_FILE_SIZE_", info.getFile().length());
		jDoc.put("_FILE_HASH_", JexMessageDigest.getHashString(JexMessageDigest.Algorithm.MD5, info.getFile()));
		send(jDoc);
		
		// The peer's _RECV_ reply carries the byte count it already holds. That count becomes the
		// offset sendFile skips to, and messages that arrive before it are read and dropped.
		do {
			jDoc = read();
		}while(!"_RECV_".equals(JexAgentUtil.getWorkId(jDoc)));
		info._step = JexAgentFileTransStep.TRANS;
		info._bStartUpload = true;
		info._lTransSize = JexUtil.toLong(jDoc.get("_FILE_SIZE_"), 0L);
		
		sendFile(info);

		sendOK();
	}
	private void processReceive(JexAgentFileTransInfo info) throws IOException {

		// The first OK acknowledges the request. After it, each _ZIP_ message marks the zip step
		// and is acknowledged, _SEND_ ends the wait and carries the file name and size, and any
		// other message is ignored without a reply.
		sendOK();
		
		JSONObject jDoc = null;
		do {
			
			jDoc = read();
			if ("_ZIP_".equals(JexAgentUtil.getWorkId(jDoc))) {
				
				info._step = JexAgentFileTransStep.MAKE_ZIP;

				sendOK();
			}else if ("_SEND_".equals(JexAgentUtil.getWorkId(jDoc))) {
				
				break;
			}
			
		}while(true);
		
		info._step = JexAgentFileTransStep.TRANS;
		String strFileName = jDoc.getString("_FILE_NM_");
		info._bStartUpload = true;
		info._file = getSaveFile(strFileName);
		info._lTotalSize = JexUtil.toLong(jDoc.get("_FILE_SIZE_"), 0L);
		saveFile(info);
		
		sendOK();
	}
	
	private JSONObject getRequest() throws IOException {
		return _json;
	}

	private void sendFile(JexAgentFileTransInfo info) throws IOException {

		byte[] buff = new byte[1024];
		FileInputStream in = null;
		int nRead = -1;
		
		try {
			in = new FileInputStream(info.getFile());
			// A nonzero transferred count means a resumed transfer, so that many bytes of the file
			// are skipped first.
			if (info.getTransSize() != 0) {
				in.skip(info.getTransSize());
			}
		
			// Data is copied in 1024-byte chunks, and each chunk is added to the count. The loop
			// stops once the count reaches the total size. A cancel seen after a chunk deletes
			// info._file, marks CANCEL and throws the stop exception that process answers.
			while ((nRead = in.read(buff)) != -1) { 
        	
				getOutputStream().write(buff, 0, nRead);
				info._lTransSize += nRead;
        	
				if (info.getTransSize() >= info.getTotalSize()) {
					break;
				}

				if (info._bCancel) {
					FileUtil.delete(info._file);
					info._step = JexAgentFileTransStep.CANCEL;
					throw new JexAgentFileTransStopException();
				}

			}

			info._bComplete = true;
			info._step = JexAgentFileTransStep.COMPLETE;
        
			getOutputStream().flush();
		}finally{
			JexUtil.close(in);
		}
	}
	private void saveFile(JexAgentFileTransInfo info) throws IOException {
		
		byte[] buff = new byte[1024];
		// Incoming bytes go to a sibling "<name>.down" file, which is moved over the target only
		// after the full size has arrived; the finally deletes the .down path on every exit.
		File fileSave = new File(info._file.getAbsolutePath() + ".down");
		FileOutputStream out = null;
		int nRead = -1;
		
		try {
			
			out = new FileOutputStream(fileSave);
			// Reading stops as soon as the count reaches the declared size, which leaves the
			// socket free for the closing OK. If the stream ends first, the count is short and the
			// method throws an IOException.
			while ((nRead = getInputStream().read(buff)) != -1) { 
				
				out.write(buff, 0, nRead);
				info._lTransSize += nRead;

				if (info.getTransSize() >= info.getTotalSize()) {
					break;
				}
				
				if (info._bCancel) {
					FileUtil.delete(info._file);
					info._step = JexAgentFileTransStep.CANCEL;
					throw new JexAgentFileTransStopException();
				}
				
			}
			
			if (info.getTransSize() < info.getTotalSize()) {
				FileUtil.delete(info._file);
				throw new IOException("file ended before its size : " + info.getTransSize() + "/" + info.getTotalSize());
			}
			out.flush();
			info._bComplete = true;
			info._step = JexAgentFileTransStep.COMPLETE;

			JexUtil.close(out);
			// out is nulled here so the finally block does not close it a second time.
			out = null;
			
			FileUtil.move(fileSave, info._file);
		}finally{
			JexUtil.close(out);
			FileUtil.delete(fileSave);
		}
		
	}
	/**
	 * The directory is root/boxId/agentId, created if missing, and the file name is cut to its
	 * last path component. The first candidate is "<timestamp>.report.txt"; if it exists, the code
	 * tries "<timestamp>.0.report.txt", then ".1.", and so on, reading the timestamp afresh each
	 * time. The first free name is created empty to reserve it.
	 */
	private File getSaveFile(String fileName) throws IOException {
		
		File result = null;
		File filePath = new File(JexAgentFileTransManager.getSaveRootPath(), 
				toPathSegment(JexAgentUtil.getBoxId(getRequest())) + File.separator
				+ toPathSegment(JexAgentUtil.getAgentId(getRequest())));
		fileName = new File(String.valueOf(fileName)).getName();
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		result = new File(filePath, DateTime.getInstance().getDate("YYYYMMDDHHMISS") + "." + fileName);
		int i = 0;
		while(true) {
			if (result.isFile()) {
				result = new File(filePath, DateTime.getInstance().getDate("YYYYMMDDHHMISS") 
						+ "." + i + "." + fileName);
				i++;
			}else {
				result.createNewFile();
				return result;
			}
		}

	}

	/**
	 * Values containing '/' or '\\', or equal to "." or "..", are rejected, so each id can add
	 * only one directory level below the save root; null becomes the text "null".
	 */
	private static String toPathSegment(Object value) throws IOException {
		
		String strValue = String.valueOf(value);
		if (strValue.indexOf('/') >= 0 || strValue.indexOf('\\') >= 0
				|| ".".equals(strValue) || "..".equals(strValue)) {
			throw new IOException("invalid path segment : " + strValue);
		}
		return strValue;
	}

	protected JSONObject read() throws IOException {

		return JexAgentUtil.toJSON(getInputStream());
	}
	private void sendError(String errorCd, String errmsg) throws IOException {
		
		JSONObject json = new JSONObject();
		JexAgentUtil.setHeader(json, JexAgentUtil.getHeader(getRequest()));
		JexAgentUtil.setErrorCode(json, errorCd, errmsg);
		
		JexAgentUtil.sendData(getOutputStream(), json, true);

	}
	
	private void sendOK() throws IOException {
		send(new JSONObject());
	}
	/**
	 * Every reply, including the empty one from sendOK, carries the header copied from the
	 * original request.
	 */
	private void send(JSONObject json) throws IOException {
		
		JexAgentUtil.setHeader(json, JexAgentUtil.getHeader(getRequest()));
		
		JexAgentUtil.sendData(getOutputStream(), json, true);
	}
	
	private Socket getSocket() throws IOException {
		return _socket;
	}
	private InputStream getInputStream() throws IOException {
		
		if (_in == null) {
			_in = getSocket().getInputStream();
		}
		return _in;
	}
	private OutputStream getOutputStream() throws IOException {
		
		if (_out == null) {
			_out = getSocket().getOutputStream();
		}
		return _out;
	}
	
	/**
	 * Each resource is closed on its own with errors swallowed and its field nulled, so a second
	 * call does nothing.
	 */
	public void close() {
		if (_in != null) {
			try {_in.close();}catch(Throwable t){}
			_in = null;
		}
		if (_out != null) {
			try {_out.close();}catch(Throwable t){}
			_out = null;
		}
		if (_socket != null) {
			try {_socket.close();}catch(Throwable t){}
			_socket = null;
		}
	}
}
