package cn.com.talvevo.new_vstk.exception;

/**
 * Stand-in for the supplier's exception. The code is a decimal string such as "-20001".
 */
public class NewCSSException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public NewCSSException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
