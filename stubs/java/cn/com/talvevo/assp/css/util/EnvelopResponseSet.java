package cn.com.talvevo.assp.css.util;

/**
 * Stand-in for the supplier's envelope response.
 */
public class EnvelopResponseSet extends FieldSet {

	private static final long serialVersionUID = 1L;

	public EnvelopResponseSet() {
		super("Response");
	}

	public boolean isSucceed() {
		return Boolean.parseBoolean(get("Succeed"));
	}

	public String getErrCode() {
		return get("ErrCode");
	}

	public String getErrDisc() {
		return get("ErrDesc");
	}

	/** The envelope, Base64. */
	public String getEnvelopData() {
		return get("EnvelopData");
	}

	/** The plain data, Base64. */
	public String getPlainData() {
		return get("PlainText");
	}

	/** The signer's certificate subject, for an opened signed envelope. */
	public String getCertInfo() {
		return get("CertInfo");
	}

	public String getFileName() {
		return get("FileName");
	}
}
