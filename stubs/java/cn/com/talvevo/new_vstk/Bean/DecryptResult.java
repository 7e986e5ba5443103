package cn.com.talvevo.new_vstk.Bean;

/**
 * Stand-in for the supplier's result of opening a package.
 */
public class DecryptResult {

	private byte[] plainData;

	public byte[] getPlainData() {
		return plainData;
	}

	public void setPlainData(byte[] plainData) {
		this.plainData = plainData;
	}
}
