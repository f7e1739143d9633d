/*
 * Runnable that uploads a fixed set of files under one UUID over an existing socket reader. The
 * upload manager calls checkValidation before handing it to an executor. run then does the whole
 * transfer through JexAgentFileUploader, and only logs an IOException.
 */
package jex.agent.util.trans.file.client;

import java.io.File;
import java.io.IOException;

import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.util.StringUtil;

public class JexAgentFileSendClient implements IJexAgentFileClient {

	private static final JexLogger	LOG			= JexLogFactory.getLogger(JexAgentFileSendClient.class);

	private String					_strUUId	= null;
	private File[]					_files		= null;
	private JexSocketReader				_reader		= null;

	public JexAgentFileSendClient(JexSocketReader reader, String uuid, File... files) {
		super();
		_reader = reader;
		_strUUId = uuid;
		_files = files;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// The uploader closes the reader when it finishes, so each client instance can run
			// only once.
			JexAgentFileUploader fileUploader = new JexAgentFileUploader(_reader, _strUUId, _files);
			fileUploader.process();
		} catch (IOException ie) {
			if (LOG.isError())
				LOG.error(ie);
		}

	}

	/**
	 * Rejects a null or empty file list, a blank UUID, and any entry that is a directory, so that
	 * zipping only ever sees plain files.
	 */
	public void checkValidation() throws JexException {
		if (_files == null || _files.length < 1) { throw new JexException("file is null"); }
		if (StringUtil.isBlank(_strUUId)) { throw new JexException("uuid is null"); }
		for (File file : _files) {
			if (file.isDirectory()) { throw new JexException(file.getAbsolutePath() + " is directory"); }
		}
	}

}
