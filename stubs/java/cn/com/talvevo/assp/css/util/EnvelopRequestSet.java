package cn.com.talvevo.assp.css.util;

import java.util.Arrays;

/**
 * Stand-in for the supplier's envelope request: Sid 1 makes a signed envelope, 2 opens one, 3
 * digests, 4 makes an envelope, 5 opens one.
 */
public class EnvelopRequestSet extends FieldSet {

	private static final long serialVersionUID = 1L;

	static final String[] SVCIDS = { "", "makeSignedEnvelop", "unSignedEnvelop", "doDigest", "makeEnvelop",
			"unEnvelop" };

	public EnvelopRequestSet() {
		super("Request");
	}

	public void setSid(int sid) {
		set("Sid", sid);
		setSvcid(SVCIDS[sid]);
	}

	public void setPlainData(String base64) {
		set("PlainText", base64);
	}

	/** The aliases of the recipients' certificates, joined by ';'. */
	public void setCertAlias(String[] aliases) {
		set("CertAlias", RequestSet.join(Arrays.asList(aliases)));
	}

	public void setEncAlg(String alg) {
		set("EncAlg", alg);
	}

	public void setApplyID(String applyID) {
		set("ApplyID", applyID);
	}

	public void setSignedEnvelopData(String base64) {
		set("SignedEnvelopData", base64);
	}

	public void setEnvelopData(String base64) {
		set("EnvelopData", base64);
	}

	public void setPlainDataType(int type) {
		set("PlainDataType", type);
	}

	public void setDigestALG(String alg) {
		set("DigestALG", alg);
	}
}
