// Stand-in for the JEX framework interface IJexExceptionInfo.
package jex.exception;

/**
 * An exception with a code.
 */
public interface IJexExceptionInfo {

	String getCode();

	String getMessage();
}
