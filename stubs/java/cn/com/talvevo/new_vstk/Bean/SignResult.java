package cn.com.talvevo.new_vstk.Bean;

/**
 * Stand-in for the supplier's signing result.
 */
public class SignResult {

	private byte[] signData;
	private long errorCode;
	private String errorMsg;

	public byte[] getSignData() {
		return signData;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
