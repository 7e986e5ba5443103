package nc.security.itf;

/**
 * Verification counterpart of ISigner; results are int status codes rather than booleans.
 */
public interface IVerify {
	/**
	 * 验证明文的签名
	 * 
	 * @param aBytesToSign
	 */
	public int verify(String aBytesToSign, byte[] bytes, byte[] bytesToSign)
			throws Exception;

	/**
	 * 明文按照Canonical XML后再进行验签
	 * 
	 * @param aBytesToSign
	 */
	public int verifyWithXML(String userID, String aBytesToSign,
			byte[] bytesToSign) throws Exception;
}
