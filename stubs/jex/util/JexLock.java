// Stand-in for the JEX framework class JexLock.
package jex.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * InitLock() arms it, getLock(ms) waits until destroy() or the time
 * runs out.
 */
public class JexLock {

	private volatile CountDownLatch _latch = new CountDownLatch(0);

	public void initLock() {
		_latch = new CountDownLatch(1);
	}

	public void getLock(long ms) {
		try {
			_latch.await(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void destroy() {
		_latch.countDown();
	}
}
