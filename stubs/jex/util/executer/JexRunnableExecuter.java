// Stand-in for the JEX framework class JexRunnableExecuter.
package jex.util.executer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A small pool of daemon threads.
 */
public class JexRunnableExecuter {

	private final ThreadPoolExecutor _executor;

	/**
	 * @param coreSize threads kept
	 * @param minSize unused: threads start on demand
	 * @param maxSize most threads
	 * @param keepAlive milliseconds an idle thread above coreSize lives
	 */
	public JexRunnableExecuter(int coreSize, int minSize, int maxSize, int keepAlive) {
		_executor = new ThreadPoolExecutor(coreSize, Math.max(maxSize, 1), keepAlive, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), r -> {
					Thread thread = new Thread(r, "JexRunnableExecuter");
					thread.setDaemon(true);
					return thread;
				});
	}

	public void execute(Runnable runnable) {
		_executor.execute(runnable);
	}
}
