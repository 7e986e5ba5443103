package cn.com.talvevo.assp.css.util;

/**
 * Stand-in for the supplier's signing response.
 */
public class ResponseSet extends FieldSet {

	private static final long serialVersionUID = 1L;

	public ResponseSet() {
		super("Response");
	}

	public boolean isSucceed() {
		return Boolean.parseBoolean(get("Succeed"));
	}

	public void setSucceed(boolean succeed) {
		set("Succeed", succeed);
	}

	public String getErrCode() {
		return get("ErrCode");
	}

	public void setErrCode(String code) {
		set("ErrCode", code);
	}

	public String getSignedData() {
		return get("SignedData");
	}

	public String getDigestAlg() {
		return get("DigestAlg");
	}

	public String getDigestData() {
		return get("DigestData");
	}

	public String getRandomData() {
		return get("RandomData");
	}

	/** The plain data, Base64. */
	public String getPlainData() {
		return get("PlainText");
	}

	public void setPlainData(String base64) {
		set("PlainText", base64);
	}

	public void setDsCertInfo(String certInfo) {
		set("CertInfo", certInfo);
	}

	public void setFileName(String fileName) {
		set("FileName", fileName);
	}
}
