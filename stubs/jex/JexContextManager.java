// Stand-in for the JEX framework class JexContextManager.
package jex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the context listeners and calls their
 * contextDestroyed() when the JVM shuts down.
 */
public class JexContextManager {

	private static final List<IJexContextListener> _listeners = new CopyOnWriteArrayList<IJexContextListener>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread("JexContextManager-shutdown") {
			@Override
			public void run() {
				for (IJexContextListener listener : _listeners) {
					try {
						listener.contextDestroyed();
					} catch (Throwable t) {
					}
				}
			}
		});
	}

	public static void addJexContextListener(IJexContextListener listener) {
		_listeners.add(listener);
	}
}
