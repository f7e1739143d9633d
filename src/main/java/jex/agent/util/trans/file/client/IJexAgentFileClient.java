/*
 * Contract for file-transfer tasks that are checked first and then run on a worker thread.
 */
package jex.agent.util.trans.file.client;

import jex.exception.JexException;

public interface IJexAgentFileClient extends Runnable {

	public void checkValidation() throws JexException;
}
