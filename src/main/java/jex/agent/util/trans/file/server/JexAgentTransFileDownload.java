/*
 * Serves files kept under the file-transfer save root over HTTP. The request URI is resolved
 * against that root and checked to stay inside it. The file is then streamed back with a MIME
 * type, a charset and a Content-Disposition filename shaped for the client's User-Agent. init
 * reads the optional char_set and buffer_size parameters, which download uses for the content
 * type, the filename encoding and the copy buffer. Paths that are missing, are not regular files
 * or fall outside the root get a 404 with no body.
 */
package jex.agent.util.trans.file.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.util.StringUtil;

public class JexAgentTransFileDownload extends HttpServlet {
	private static final int BUFFER_SIZE = 8192;
	private static final String CHARSET = "UTF-8";
	
	private String _strCharSet = CHARSET;
	private int _nBufferSize = BUFFER_SIZE;
	
	private static final long serialVersionUID = 1L;
	
	public String getCharSet() {
		return _strCharSet;
	}
	
	public int getBufferSize() {
		return _nBufferSize;
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// StringUtil is given CHARSET and BUFFER_SIZE as the fallback values for these parameters.
		_strCharSet = StringUtil.null2void(config.getInitParameter("char_set"), CHARSET);
		_nBufferSize = StringUtil.toInt(config.getInitParameter("buffer_size"), BUFFER_SIZE);
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		String strFilePath = request.getRequestURI();

		if(StringUtil.isBlank(strFilePath)) {
			return;
		}
		// base is the root itself so isUnder can compare it with the target; a URI such as
		// /docs/a.txt under root R becomes R/docs/a.txt.
		File base = new File(JexAgentFileTransManager.getSaveRootPath(), "");
		File file = new File(JexAgentFileTransManager.getSaveRootPath(), strFilePath);
		
		if(isUnder(base, file) && file.exists() && file.isFile()) {
			download(request, response, file);
		} else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator stops root
	 * /data/save from matching /data/saveX/a.
	 */
	private static boolean isUnder(File base, File file) throws IOException {
		String strBase = base.getCanonicalPath();
		if (!strBase.endsWith(File.separator)) {
			strBase = strBase + File.separator;
		}
		return file.getCanonicalPath().startsWith(strBase);
	}
	
	private void download(HttpServletRequest request, HttpServletResponse response, File file) throws ServletException, IOException {
		ServletContext context = getServletContext();
		String strMimeType = context.getMimeType(file.getName());
		
		if(StringUtil.isBlank(strMimeType)) {
			strMimeType = "application/octet-stream";
		}
		byte[] buffer = new byte[getBufferSize()];
		
		response.setContentType(new StringBuilder(strMimeType).append("; charset=").append(getCharSet()).toString());
		String strUserAgent = StringUtil.null2void(request.getHeader("User-Agent"), "");
		String strFileName = file.getName();

		// "MSIE 5.5" is tested first because it also contains "MSIE"; that branch omits the
		// attachment token.
		if (strUserAgent.indexOf("MSIE 5.5") > -1) {
			response.setHeader("Content-Disposition", new StringBuilder("filename=").append(URLEncoder.encode(strFileName, getCharSet())).append(";").toString());
		} else if (strUserAgent.indexOf("MSIE") > -1) {
			response.setHeader("Content-Disposition", new StringBuilder("attachment; filename=").append(URLEncoder.encode(strFileName, getCharSet())).append(";").toString());
		} else {
			// The UTF-8 bytes are read back as latin1 so each byte of the name goes into the
			// header unchanged.
			response.setHeader("Content-Disposition", new StringBuilder("attachment; filename=").append(new String(strFileName.getBytes(CHARSET), "latin1")).append(";").toString());
		}
		response.setContentLength((int)file.length());
		
		BufferedInputStream fin = null;
		BufferedOutputStream outs = null;
		
		try {
			fin = new BufferedInputStream(new FileInputStream(file));
			outs = new BufferedOutputStream(response.getOutputStream());
			int read = 0;
			int nCount = 0;
			
			while((read = fin.read(buffer)) != -1) {
				outs.write(buffer, 0, read);
				// The wait runs after every eleventh write: nCount climbs 1 to 10 over ten writes,
				// and the eleventh write finds it at 10.
				if(nCount == 10) {
					// 일정 횟수 전송마다 잠시 대기하여 전송 속도를 조절한다.
					try{ synchronized(file) {file.wait(10); }} catch(Throwable e) {}
					nCount = 0;
				} else {
					nCount++;
				}
				
			}
		} finally {
			// Each close is wrapped separately so that an output failure does not skip closing the
			// input.
			try {
				outs.close();
			} catch (Exception e) {
				
			}
			try {
				fin.close();
			} catch (Exception e) {
				
			}
		}
	}
}
