package cn.com.talvevo.assp.css.util;

import java.util.List;

/**
 * Stand-in for the supplier's signing request: Sid 1 signs, 2 verifies, 3 makes random data.
 */
public class RequestSet extends FieldSet {

	private static final long serialVersionUID = 1L;

	static final String[] SVCIDS = { "", "sign", "verify", "random" };

	public RequestSet() {
		super("Request");
	}

	static String join(List<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(sb.length() == 0 ? "" : ";").append(item);
		}
		return sb.toString();
	}

	public void setSid(int sid) {
		set("Sid", sid);
		setSvcid(SVCIDS[sid]);
	}

	public void setReqDSBaseKeys(List<?> keys) {
		set("ReqDSBaseKeys", join(keys));
	}

	public void setReqCertBaseKeys(List<?> keys) {
		set("ReqCertBaseKeys", join(keys));
	}

	public void setReqCertExtKeys(List<?> keys) {
		set("ReqCertExtKeys", join(keys));
	}

	public void setReqTsaCertBaseKeys(List<?> keys) {
		set("ReqTsaCertBaseKeys", join(keys));
	}

	public void setPlainData(String base64) {
		set("PlainText", base64);
	}

	public void setPlainDataType(int type) {
		set("PlainDataType", type);
	}

	public void setDSignMode(int mode) {
		set("DSignMode", mode);
	}

	public void setDigestAlg(String alg) {
		set("DigestAlg", alg);
	}

	public void setApplyID(String applyID) {
		set("ApplyID", applyID);
	}

	public void setEncryptAlg(String alg) {
		set("EncryptAlg", alg);
	}

	public void setIssuerAndSn(String issuerAndSn) {
		set("IssuerAndSn", issuerAndSn);
	}

	public void setVerifyMode(int mode) {
		set("VerifyMode", mode);
	}

	public void setSignedData(String base64) {
		set("SignedData", base64);
	}

	public void setRandomLength(int length) {
		set("RandomLength", length);
	}
}
