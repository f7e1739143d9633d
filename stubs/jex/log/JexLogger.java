// Stand-in for the JEX framework class JexLogger.
package jex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging.
 */
public class JexLogger {

	private final Logger _logger;

	JexLogger(String name) {
		_logger = Logger.getLogger(name);
	}

	public boolean isDebug() {
		return _logger.isLoggable(Level.FINE);
	}

	public boolean isInfo() {
		return _logger.isLoggable(Level.INFO);
	}

	public boolean isWarn() {
		return _logger.isLoggable(Level.WARNING);
	}

	public boolean isError() {
		return _logger.isLoggable(Level.SEVERE);
	}

	public void debug(String msg) {
		log(Level.FINE, msg, null);
	}

	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	public void error(String msg) {
		log(Level.SEVERE, msg, null);
	}

	public void error(Throwable t) {
		log(Level.SEVERE, String.valueOf(t), t);
	}

	public void error(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	private void log(Level level, String msg, Throwable t) {
		_logger.logp(level, _logger.getName(), null, msg, t);
	}
}
