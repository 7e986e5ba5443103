package dalritix.common.security;

/**
 * Same contract as ICAForObm, used by the dalritix security code.
 */
public interface ICACerts {
	
	/**
	 * @功能说明：本函数用于生成数字签名，只携带签名值
	 * @函数说明：String sign(String src) throws Exception;
	 * @参数说明：
	 * 		src : 将待签名的数据传入到此参数中。
	 * @返回值说明：函数返回String类型，为签名值。
	 */
	public String sign(String src)throws Exception;
	
	/**
	 * @功能说明：本函数用于验证数字签名，只携带签名值
	 * @函数说明：boolean verify(String src,String signedText) throws Exception;
	 * @参数说明：
	 * 		src : 将被验证签名的数据传入到此参数中。
	 * 		signedText ：是被签名的数据的签名值
	 * @返回值说明：函数返回boolean型，true表验证通过，false表验证不通过。
	 */
	public boolean verify(String src,String signedText)throws Exception;
	
	/**
	 * @功能说明：本函数用于生成数字信封。
	 * @函数说明：String encode(String src)  throws Exception;
	 * @参数说明：
	 * 		src：data为要加密的数据
	 * @返回值说明：函数返回String类型，为加密后的value。
	 */
	public String encode(String src)throws Exception;
	
	/**
	 * @功能说明：本函数用于解密数字信封。
	 * @函数说明：String decode(String crypt) throws Exception;
	 * @参数说明：
	 * 		crypt:要解密的数据
	 * @返回值说明：函数返回String类型，为解密的data
	 */
	public String decode(String crypt)throws Exception;
}
