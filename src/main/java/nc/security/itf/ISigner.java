/*
 * Declares a signer tied to a USB key: callers can check the login state and log in with a
 * password, then sign raw bytes or canonicalized XML text.
 */
package nc.security.itf;

public interface ISigner {

	public boolean hasLoginOn();

	public boolean loginUsbkey(char[] password);

	/**
	 * 明文进行签名
	 * 
	 * @param aBytesToSign
	 */
	public byte[] sign(byte[] aBytesToSign) throws Exception;

	/**
	 * 明文按照Canonical XML后再进行签名
	 * 
	 * @param aBytesToSign
	 */
	public byte[] signWithXML(String aBytesToSign) throws Exception;

	/**
	 * ukey服务是否可得
	 */
	public boolean isUsbKeyExist();


	/**
	 * 获取证书序列号
	 */
	public String getCertSN();

	
	/**
	 * 签名证书的唯一标识符，该标识应该根据NC的用户信息唯一确定，并且与该NC用户关联的所有签名证书都应该具有相同的标识
	 */
	public String getNCUserIdentifier();
}
