// Stand-in for the JEX framework class JexException.
package jex.exception;

/**
 * A checked exception with a code; its message holds the args.
 */
public class JexException extends Exception implements IJexExceptionInfo {

	private static final long serialVersionUID = 1L;

	private final String _strCode;

	public JexException(String code, String[] args) {
		super(toMessage(args));
		_strCode = code;
	}

	public JexException(String codeOrMessage) {
		super(codeOrMessage);
		_strCode = codeOrMessage;
	}

	public JexException(Throwable cause) {
		super(cause);
		_strCode = cause instanceof IJexExceptionInfo ? ((IJexExceptionInfo) cause).getCode() : null;
	}

	public String getCode() {
		return _strCode;
	}

	static String toMessage(String[] args) {
		return args == null ? "" : String.join(" ", args);
	}
}
