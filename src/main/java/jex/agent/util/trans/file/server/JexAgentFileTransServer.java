/*
 * Server side of one file upload on an accepted connection, driven by the JSON request that opened
 * it. process finds the upload record by the request's UUID and acknowledges it. It then requires
 * a ZIP step message and a SEND step message in that order, answering a wrong step with error 9991
 * and an unknown UUID with error 9997. After SEND it streams exactly the announced number of bytes
 * into a temporary ".down" file, moves that file to a unique name under root/boxId/agentId, and
 * sends a final OK. Progress is written into the shared upload record, and the connection is
 * always closed at the end.
 */
package jex.agent.util.trans.file.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import jex.agent.JexAgentUtil;
import jex.agent.util.trans.file.JexAgentFileTransConst;
import jex.agent.util.trans.file.server.exception.JexAgentFileTransStopException;
import jex.json.JSONObject;
import jex.resource.net.socket.nio.server.ext.JexNIOChannel;
import jex.util.DateTime;
import jex.util.FileUtil;
import jex.util.JexUtil;

public class JexAgentFileTransServer {

	private Socket			_socket			= null;
	private InputStream	_in				= null;
	private OutputStream	_out			= null;
	private JSONObject		_json			= null;

	/**
	 * Plain stream reads on the socket only work in blocking mode, hence the switch. Any channel
	 * that is not a SocketChannel is assumed to be a JexNIOChannel.
	 */
	public JexAgentFileTransServer(ByteChannel channel, JSONObject input) throws IOException {
		super();
		SocketChannel schannel = null;
		if(channel instanceof SocketChannel) {
			schannel = (SocketChannel)channel;
		}else {
			schannel = ((JexNIOChannel)channel).getSocketChannel();
		}
		
		schannel.configureBlocking(true);
		
		_socket = schannel.socket();
		_json = input;
	}

	/**
	 * Uses the given streams directly; the socket is still closed in close.
	 */
	public JexAgentFileTransServer(Socket socket, InputStream in, OutputStream out, JSONObject input) {
		super();
		_socket = socket;
		_in = in;
		_out = out;
		_json = input;
	}

	/**
	 * This first OK answers the INIT request that was passed to the constructor.
	 */
	public void process() throws IOException {
		JexAgentFileTransInfo info = null;
		try{
			
			String strUUId = getRequest().getString(JexAgentFileTransConst.KEY_FILE_UUID);
			info = JexAgentFileTransManager.getFileUploadInfo(strUUId);
	
			if(info == null) {
				sendError("9997", "전송 파일정보를 찾을수 없습니다.");
				return;
			}
			/**
			 * 파일 압축 단계
			 */
			sendOK();
			JSONObject jsonFile = read();
			if(JexAgentFileTransConst.VALUE_JEX_STEP_ZIP.equals(JexAgentUtil.getWorkId(jsonFile))) {
				sendOK();
				info._step = TransStep.MAKE_ZIP;
			}else{
				sendError("9991", "전송 단계 오류 입니다.");
				return;
			}
			
			/**
			 * 파일 전송 단계 
			 */
			jsonFile = read();
			// The SEND message carries name and size, and the raw file bytes follow it directly on
			// the same stream.
			if(JexAgentFileTransConst.VALUE_JEX_STEP_SEND.equals(JexAgentUtil.getWorkId(jsonFile))) {
				info._step = TransStep.TRANS;
			}else{
				sendError("9991", "전송 단계 오류 입니다.");
				return;
			}
			String strFileName = jsonFile.getString(JexAgentFileTransConst.KEY_FILE_NAME);
			long lFileSize = jsonFile.getLong(JexAgentFileTransConst.KEY_FILE_SIZE);
	
			info._bStartUpload = true;
			
			info._file = getSaveFile(strFileName);
			info._lTotalSize = lFileSize;
	
			saveFile(info);
			
			// A cancel ends the transfer quietly, with no reply; close still runs.
			sendOK();
		}catch(JexAgentFileTransStopException e) {
		}finally {
			close();
		}
	}

	private JSONObject getRequest() throws IOException {
		return _json;
	}

	/**
	 * Copies from the socket until the saved count reaches the announced size. For example, 3000
	 * bytes fill 1024 and 1024, then 952, and the loop stops. The break stops the copy there
	 * rather than waiting for the end of the stream.
	 */
	private void saveFile(JexAgentFileTransInfo info) throws IOException {
		byte[] buff = new byte[1024];
		// 임시 파일(.down)에 받은 후 완료되면 이동한다.
		File fileSave = new File(info._file.getAbsolutePath() + ".down");
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(fileSave);
			int nRead;
			while ((nRead = getInputStream().read(buff)) != -1) {
				out.write(buff, 0, nRead);
				info._lSaveSize += nRead;
				if (info._lSaveSize >= info._lTotalSize) {
					info._bComplete = true;
					info._step = TransStep.COMPLETE;
					break;
				}
				// 취소 요청 시 전송 중단
				if (info._bCancel) {
					FileUtil.delete(info._file);
					info._step = TransStep.CANCEL;
					throw new JexAgentFileTransStopException();
				}
			}
			// A stream that ends early deletes the reserved target and fails with the byte counts,
			// for example "1024/3000".
			if (info._lSaveSize < info._lTotalSize) {
				FileUtil.delete(info._file);
				throw new IOException("file ended before its size : " + info._lSaveSize + "/" + info._lTotalSize);
			}
			/**
			 * flush and initialize out
			 */
			out.flush();
			// The stream is closed and the field nulled before the move, so the finally block does
			// not close it a second time.
			JexUtil.close(out);
			out = null;

			FileUtil.move(fileSave, info._file);

		}finally {
			JexUtil.close(out);
			// Always runs; after a successful move the temporary file should already be gone.
			FileUtil.delete(fileSave);
		}

		
	}

	/**
	 * Builds root/boxId/agentId and refuses it unless it resolves inside the save root. It then
	 * reserves "<timestamp>.<name>", or "<timestamp>.0.<name>", "<timestamp>.1.<name>" and so on
	 * while a file of that name exists.
	 */
	private File getSaveFile(String fileName) throws IOException {
		File result = null;

		File rootPath = JexAgentFileTransManager.getSaveRootPath();
		File filePath = new File(rootPath,
				JexAgentUtil.getBoxId(getRequest()) + File.separator + JexAgentUtil.getAgentId(getRequest()));
		if (!isInside(rootPath, filePath)) {
			throw new IOException("invalid save path");
		}
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		
		System.out.println("SaveFile :: "+filePath.getCanonicalPath());
		
		result = new File(filePath, DateTime.getInstance().getDate("YYYYMMDDHHMISS") + "." + fileName);
		int i = 0;
		while (true) {
			// A name whose canonical path leaves the directory, or resolves to the directory
			// itself, is refused.
			if (!isInside(filePath, result) || filePath.getCanonicalPath().equals(result.getCanonicalPath())) {
				throw new IOException("invalid file name");
			}
			if (!result.isFile()) {
				// Creating the empty file reserves the name, so the next upload in the same second
				// picks another suffix.
				result.createNewFile();
				break;
			}
			result = new File(filePath, DateTime.getInstance().getDate("YYYYMMDDHHMISS") + "." + (i++)
					+ "." + fileName);
		}

		return result;
	}

	/**
	 * Compares canonical paths. The added separator keeps "/up/box1" from matching "/up/box10/x",
	 * while the base path itself counts as inside.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) return true;
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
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
		JSONObject json = new JSONObject();
		
		JexAgentUtil.setHeader(json, JexAgentUtil.getHeader(getRequest()));
		
		JexAgentUtil.sendData(getOutputStream(), json, true);
	}
	
	
	
	private Socket getSocket() throws IOException {
		return _socket;
	}

	/**
	 * With the channel constructor, the streams come lazily from the socket the first time they
	 * are used.
	 */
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
	 * Closes the streams and then the socket, ignoring any failure, and nulls each so that
	 * repeated calls do nothing.
	 */
	public void close() {
		if (_in != null) {
			try {
				_in.close();
			}catch(Throwable e) {}
			
			_in = null;
		}
		if(_out != null) {
			try {
				_out.close();
			}catch(Throwable e) {}
			_out = null;
		}
		if (_socket != null) {
			try {
				_socket.close();
			} catch (Throwable ioe) {}
			_socket = null;
		}
	}
}
