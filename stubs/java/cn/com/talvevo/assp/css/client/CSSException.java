package cn.com.talvevo.assp.css.client;

/**
 * Stand-in for the supplier's client library exception: an error code, the method that raised it
 * and a description.
 */
public class CSSException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String description;

	public CSSException(String code, String method, String description) {
		this(code, method, description, null);
	}

	public CSSException(String code, String method, String description, String detail) {
		super(code + " " + method + ": " + description + (detail == null ? "" : " (" + detail + ")"));
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
