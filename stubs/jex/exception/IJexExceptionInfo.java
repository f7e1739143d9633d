package jex.exception;

/**
 * Stand-in for the JEX framework interface IJexExceptionInfo: an exception with a code.
 */
public interface IJexExceptionInfo {

	String getCode();

	String getMessage();
}
