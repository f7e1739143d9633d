// Stand-in for the JEX framework class JexRuntimeException.
package jex.exception;

/**
 * An unchecked error with a code; its message holds the args.
 */
public class JexRuntimeException extends RuntimeException implements IJexExceptionInfo {

	private static final long serialVersionUID = 1L;

	private final String _strCode;

	public JexRuntimeException(String code, String[] args) {
		super(JexException.toMessage(args));
		_strCode = code;
	}

	public String getCode() {
		return _strCode;
	}
}
