// Stand-in for the JEX framework class JexBIZException.
package jex.exception;

/**
 * A business error with a code; its message holds the args.
 */
public class JexBIZException extends Exception implements IJexExceptionInfo {

	private static final long serialVersionUID = 1L;

	private final String _strCode;

	public JexBIZException(String code, String[] args) {
		super(JexException.toMessage(args));
		_strCode = code;
	}

	public String getCode() {
		return _strCode;
	}
}
