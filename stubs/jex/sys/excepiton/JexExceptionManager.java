// Stand-in for the JEX framework class JexExceptionManager (package name as the project imports it).
package jex.sys.excepiton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

public class JexExceptionManager {

	/**
	 * the exception that a reflective call wrapped
	 */
	public static Throwable getOriginalException(Throwable t) {
		while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException) && t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}
}
