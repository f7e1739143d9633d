/*
 * Singleton that validates file-transfer clients and queues them on one shared executor, so a
 * failed check is thrown to the caller instead of happening on a worker thread.
 */
package jex.agent.util.trans.file.client;

import jex.exception.JexException;
import jex.util.executer.JexRunnableExecuter;

public class JexAgentFileUploadManager {

	private static JexAgentFileUploadManager _instance = new JexAgentFileUploadManager();
	private JexRunnableExecuter _executer = new JexRunnableExecuter(0, 1, 5, 3000);
	
	
	public static JexAgentFileUploadManager getInstace() {
		return _instance;
	}

	private JexAgentFileUploadManager() {
		super();
	}
	
	public void execute(IJexAgentFileClient client) throws JexException {
		// Runs on the calling thread, so an invalid client is never queued.
		client.checkValidation();
		_executer.execute(client);
	}

}
