/*
 * Signs data with a certificate on a USB key through one native DSignJNI handle, which the
 * constructor creates and every method reuses, so settings such as the CSP, the PIN and the chosen
 * certificate build up on it between calls. getNCUserIdentifier reads the certificate DN and
 * stores it in currentDN, and sign later selects its certificate by that DN, so sign needs
 * getNCUserIdentifier to have run first. loginUsbkey sets the CSP and PIN on the shared handle
 * and, on success, sets a static flag that hasLoginOn reports. main runs these steps in that
 * order.
 */
package cn.com.talvevo;

import cn.com.talvevo.assp.dsign.jni.DSignJNI;

import nc.security.itf.ISigner;

public class JITAuthenticator implements ISigner {
	
	private DSignJNI ds = null;
	
	private long initHandle;
	
	public JITAuthenticator(){
		ds = new DSignJNI();
		// The handle from DoInit is the first argument of every later ds call, so all instance
		// methods act on the same native session.
		initHandle = ds.DoInit();
	}
	
	/**
	 * Static, so one successful login on any instance makes hasLoginOn true for every instance;
	 * nothing in the class sets it back to false.
	 */
	static boolean hasLoginOn = false;
	
	/**
	 * Stays null until getNCUserIdentifier runs; sign passes it to SetCert as the certificate
	 * selector.
	 */
	private String currentDN;

	/**
	 * 是否已经登录
	 */
	public boolean hasLoginOn() {
		
		return hasLoginOn;
	}
	
	/**
	 * 开始登录Usb key
	 * 
	 * @param password
	 *            用户的输入密码
	 * @return true：登录成功，false：登录不成功
	 */
	public boolean loginUsbkey(char[] password){
		
		if (password == null)
			return false;

		String pass = new String(password);

		if (pass == null || pass.length() <= 0 )
			return false;
		
		//UsbKey

		long exp = ds.SetCSP(initHandle, "JIT USB Key CSP v1.0");
		// Both setters run before either result is checked, so the PIN is still sent when SetCSP
		// has failed, and both messages are printed even if only one code is nonzero.
		long num = ds.SetPIN(initHandle, pass);		// PIN
		// 返回值非0时，可用ds.GetErrorMessage返回详细出错信息。
		if (exp != 0 || num != 0) {
		    System.out.println(ds.GetErrorMessage(initHandle, exp));
		    System.out.println(ds.GetErrorMessage(initHandle, num));
		    return false;
		}
		// Reaching this line means both codes were 0, so the flag is set and true is returned.
		if ( num == 0 )
			return hasLoginOn = true ;
		
		return false ;
	}
	
	/**
	 * 获取该数据的detach签名
	 * 
     * @param plainText
     *            被签名数据的字节数组。
     * @return 返回签名结果
     */
	public byte[] sign(byte[] plainText) throws Exception{
		
		System.out.println(currentDN);
		// Selects the certificate whose DN was saved by the last getNCUserIdentifier call on this
		// instance.
		long m_ErrorCode = ds.SetCert(initHandle, "SC", currentDN, "","","","");
		if (m_ErrorCode != 0) {
			throw new Exception(ds.GetErrorMessage(initHandle,m_ErrorCode));
		}
		// The bytes are decoded with the platform default charset, and the return statement encodes
		// the result with the same charset.
		String strSignResult = ds.DetachSignStr(initHandle, "", new String(plainText));
	    // DetachSignStr reports failure through the handle's error code, not through its return
	    // value, so the code is read right after the call.
	    if (ds.GetErrorCode(initHandle) != 0) {
	    	throw new Exception("生成认证请求信息失败！\n错误号："
	                    + ds.GetErrorCode(initHandle) + "\n");
	    } 
	    return strSignResult.getBytes();
	}
	
	/**
	 * 对xml格式字符串签名，未实现
	 * 
     * @param xmlStr
     *            被签名的xml字符串。
     * @return 始终返回null
     */
	public byte[] signWithXML(String xmlStr)throws Exception{

		return null;
	}
	
	/**
	 * 检测是否有USB KEY，即能否选中证书库中的证书
	 * @return true:检测通过,false:检测未通过
	 */
	public boolean isUsbKeyExist(){
		
		 //UsbKey
		/* 选择证书库查找证书*/
		long num = ds.SetCertChooseType(initHandle, 1);
		// Choose type 1 with empty selector strings only tests whether some certificate in store
		// "SC" can be selected; no PIN is needed.
		long m_ErrorCode =
		    ds.SetCert(initHandle, "SC", "", "", "",
		        "", "");
		if ( num != 0 || m_ErrorCode != 0){
			System.out.println(ds.GetErrorMessage(initHandle, m_ErrorCode));
			System.out.println(ds.GetErrorMessage(initHandle, num));
			return false ;
		}
			
		return true;
	}
	
	/**
	 * 返回证书序列号
	 */
	public String getCertSN(){
		
		/*
		 * 该函数用来获取证书某一项信息，2 为证书序列号
		 * 注：选择证书库后该函数有效
		 */
		return ds.GetCertInfo(initHandle, "SC", 2, "");
	}
	
	/**
	 * 返回证书DN按'='和','拆分后的第四项，并记下该DN供签名使用
	 */
	public String getNCUserIdentifier(){
		
		/*
		 * 该函数用来获取证书某一项信息，0 为证书DN
		 * 注：选择证书库后该函数有效
		 */
		String certDN = ds.GetCertInfo(initHandle, "SC", 0, "");
		currentDN = certDN;
		// Splitting on both '=' and ',' makes index 3 the second attribute's value; for example
		// "CN=user, O=org" gives ["CN", "user", " O", "org"], so "org" is returned. A DN with
		// fewer than four pieces throws ArrayIndexOutOfBoundsException.
		return (certDN.split("[=,]"))[3];
	}
	
	public static void main(String[] args){
		JITAuthenticator ncAuthenticator = new JITAuthenticator();
		try{
			//输出描述：检测是否已经登录
			System.out.println("第一步检测是否已经登录 " + "   :   " + ncAuthenticator.hasLoginOn());
			//输出描述：检测是否有USB KEY
			System.out.println("第二步 检测是否有USB KEY   :   " + ncAuthenticator.isUsbKeyExist());
			System.out.println("第三步 获取所选证书的DN中的用户名" + "   :   " + ncAuthenticator.getNCUserIdentifier());
			System.out.println("第四步 获取所选证书的DN中的用户名" + "   :   " + ncAuthenticator.getCertSN());
			System.out.println("第五步 登录USB KEY" + "  :   " + ncAuthenticator.loginUsbkey(new char[]{'1','1','1','1','1','1'}));
			// Works only because step three has already stored currentDN for SetCert.
			byte[] signedResult = ncAuthenticator.sign("pswQWD".getBytes());
			System.out.println("第六步 进行detach 签名" + "   :   " + new String(signedResult));
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

}
