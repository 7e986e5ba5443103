/*
 * Signs and verifies data for a USB-key certificate. Each signing-side method opens its own
 * DSignJNI handle, resets the choose type to 1 and selects a certificate from store "SC" with
 * fixed selector strings before doing its work, so no native state carries over between calls.
 * Verification uses DsignAs, which the constructor initialises from a properties file, together
 * with Bouncy Castle to read the signer's serial number out of the CMS structure. verify returns
 * 201 for a valid signature and 304 otherwise. getCertSN and getNCUserIdentifier also call
 * isUsbKeyExist, which repeats the selection on a second handle, before they read certificate info
 * from their own handle.
 */
package cn.com.talvevo;

import cn.com.talvevo.As.assp.dsign.DsignAs;
import cn.com.talvevo.assp.dsign.jni.DSignJNI;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import nc.security.itf.ISigner;
import nc.security.itf.IVerify;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public class JITSignerImpl implements ISigner, IVerify {
    /**
     * 日志记录器
     */
    private static Logger logger = Logger.getLogger(JITSignerImpl.class);
    public JITSignerImpl() {
        // java.library.path is where the JVM looks for the native libraries behind DSignJNI, so
        // logging it helps trace load failures.
        logger.info("-------------java.library.path :"+System.getProperty("java.library.path"));
        // Initialises DsignAs from a fixed absolute config path. This happens before
        // verify creates any DsignAs object.
        DsignAs.init("/nchome/cssconfig.properties");
    }

    /**
     * 提供签名功能
     */
    public byte[] sign(byte[] plainText) throws Exception {
        if (plainText == null || plainText.length == 0) {
            throw new Exception("原文为空");
        }

        // A fresh native handle per call; the certificate selection below applies only to this
        // handle.
        DSignJNI jni = new DSignJNI();
        long ErrorCode = 0;
        long initHandle = jni.DoInit();
        ErrorCode = jni.SetCertChooseType(initHandle, 1);

        if (ErrorCode != 0) {
            logger.error("SetCertChooseType is error" + ErrorCode);
            throw new Exception(jni.GetErrorMessage(initHandle, ErrorCode));
        }

        // Uses the same fixed selector strings as isUsbKeyExist, getCertSN and
        // getNCUserIdentifier, so all of them pick the same certificate.
        ErrorCode = jni.SetCert(initHandle, "SC", "", "", "",
                "CN = 示例单位, O = 示例单位, C = CN", "");
        if (ErrorCode != 0) {
            logger.error("SetCert is error" + ErrorCode);
            throw new Exception(jni.GetErrorMessage(initHandle, ErrorCode));
        }
        // new String decodes the bytes with the platform default charset, and getBytes below
        // encodes the result with that same charset.
        String strSignResult = jni.DetachSignStr(initHandle, "", new String(
                plainText));

        // Unlike the selection steps above, which throw, a signing failure is logged and returns
        // null, so callers must check for null.
        if (jni.GetErrorCode(initHandle) != 0) {
            logger.error("错误码:" + jni.GetErrorCode(initHandle));
            logger.error("错误描述:"
                    + jni.GetErrorMessage(initHandle, jni.GetErrorCode(initHandle)));
            return null;
        }

        return strSignResult.getBytes();
    }
    
    /**
     * 校验签名
     */
    @Override
	public int verify(String certSN,byte[] plainText, byte[] signatrue) throws Exception
	{
        // Depends on DsignAs.init having been called by the constructor.
        DsignAs ds=new DsignAs();
        // The method maps the library result to its own codes: 0 from verifyDetachedSign becomes
        // 201, and any other value, or another signer than certSN names, becomes 304.
        Long verifyResult=201L;

        // 参数检查
        if (plainText == null || signatrue == null) {
            logger.error("参数不合法,原文或签名结果为空!");
            throw new Exception("原文为空");
        }

		// The signature is checked as a detached signature over plainText; when certSN is given, its
		// signer must also be the certificate with that serial number.
		verifyResult=ds.verifyDetachedSign(signatrue, plainText);//确定是否是安全接口中detach产生的	
		// The signature bytes are read as Base64 text, and only the first signer is compared.
		// toString(16) gives lowercase hex with no leading zeros, so a serial of 0x0A1B becomes
		// "a1b"; equalsIgnoreCase accepts "A1B" but not "0A1B". A null or empty certSN skips this
		// check.
		if (verifyResult == 0 && certSN != null && certSN.length() > 0
				&& !certSN.equalsIgnoreCase(new CMSSignedData(Base64.decode(new String(signatrue))).getSignerInfos()
						.getSigners().iterator().next().getSID().getSerialNumber().toString(16))) {
			logger.error("签名证书序列号不是" + certSN);
			// Returns 304 straight away, so the library error code and message are not logged for
			// a serial mismatch.
			return 304;
		}

		if (verifyResult == 0){
			verifyResult =201L;
		}
		else {
			verifyResult =  304L;
			logger.error("jit error code  is "+ds.getErrorCode());
			logger.error("jit error message  is "+ds.getErrorMessage());
		}
		return verifyResult.intValue();
	}

    /**
     * 提供对XML格式数据的校验
     *
     * @param certSN
     *            in - 证书序列号。
     * @param xmlPlainStr
     *            in - 被签名的XML格式数据。
     * @param singature
     *            in - 签名后的数据。
     * @return 签名校验结果，是一个数值
     */

	@Override
	public int verifyWithXML(String certSN,String xmlPlainStr, byte[] singature) throws Exception{
		// The XML text is turned into bytes with the platform default charset and then checked
		// exactly like binary data.
		return verify(certSN,xmlPlainStr.getBytes(),singature);
	}

    /**
     * 是否已经登录
     */
	@Override
	public boolean hasLoginOn() {
		// Always false, because this class keeps no login state between calls.
		return false;
	}

    /**
     * USB KEY 登陆
     *
     * @param password
     *            in - 口令。
     * @return 成功True 失败False
     */

	@Override
	public boolean loginUsbkey(char[] password) {
		DSignJNI ds = new DSignJNI();
		long initHandle = ds.DoInit();
		// new String(char[]) throws NullPointerException when password is null.
		String pass = new String(password);
		/* 重置证书选择项 */
		long num = ds.SetCertChooseType(initHandle, 1);
		/* 选择证书库查找证书*/
		long m_ErrorCode =
		    ds.SetCert(initHandle, "SC", "", "", "",
		        "CN = 示例单位,O = 示例单位,C = CN", "");
		if ( num == 0 && m_ErrorCode == 0){
			// The CSP and PIN are set only after a certificate has been selected; if selection
			// fails, SetPIN is never called.
			long exp = ds.SetCSP(initHandle, "JIT USB Key CSP v1.0");
			long pinnum = ds.SetPIN(initHandle, pass);
			// 返回值非0时，可用ds.GetErrorMessage返回详细出错信息。
			if (exp != 0 || pinnum != 0) {
			    System.out.println(ds.GetErrorMessage(initHandle, exp));
			    System.out.println(ds.GetErrorMessage(initHandle, pinnum));
			    return false;
			}
			// Reaching this line means pinnum is 0, so true is returned.
			if ( pinnum == 0 )
				return true ;
			return false;
		}else{
			 logger.error("isUsbKeyExist  num:"+num  +"isUsbKeyExist m_ErrorCode:"+m_ErrorCode);
			 logger.error("SetCert is error ,errorMessage is:"+ ds.GetErrorMessage(initHandle, m_ErrorCode));
			 logger.error("SetCertChooseType is error ,errorMessage is:"+ 
		          ds.GetErrorMessage(initHandle, num));
			return false;
		}
	}

    /**
     * 对XML格式数据签名，未实现
     *
     * @param xmlStr
     *            in - XML格式的字符串。
     * @return 始终返回null
     */

	@Override
	public byte[] signWithXML(String xmlStr) throws Exception{
		return null;
	}

    /**
     * 检测是否有USB KEY，即能否选中证书库中的证书
     */

	@Override
	public boolean isUsbKeyExist() {
		
		// Only checks whether a certificate can be selected; no PIN is sent.
		DSignJNI jni = new DSignJNI();
		long initHandle = jni.DoInit();
		/* 重置证书选择项 */
		long num = jni.SetCertChooseType(initHandle, 1);
		/* 选择证书库查找证书*/
		long m_ErrorCode =jni.SetCert(initHandle, "SC", "", "", "","CN = 示例单位,O = 示例单位,C = CN", "");
		if ( num == 0 && m_ErrorCode == 0){
			return true;
		}else{
			logger.error("isUsbKeyExist  num:"+num  +"isUsbKeyExist m_ErrorCode:"+m_ErrorCode);
			logger.error("SetCert is error ,errorMessage is:"+ jni.GetErrorMessage(initHandle, m_ErrorCode));
			logger.error("SetCertChooseType is error ,errorMessage is:"+ 
		          jni.GetErrorMessage(initHandle, num));
			return false;
		}
	}

    /**
     *
     * @return 证书序列号
     */

	@Override
	public String getCertSN() {
		
		DSignJNI jni = new DSignJNI();
		long initHandle = jni.DoInit();
		/* 重置证书选择项 */
		long num = jni.SetCertChooseType(initHandle, 1);
		/* 选择证书库查找证书*/
		long m_ErrorCode =jni.SetCert(initHandle, "SC", "", "", "","CN = 示例单位,O = 示例单位,C = CN", "");
		if ( num == 0 && m_ErrorCode == 0){
			String certSN = null;
			// isUsbKeyExist opens its own handle and repeats the selection; the serial number is
			// still read from this method's handle.
			if(isUsbKeyExist()){
				 certSN = jni.GetCertInfo(initHandle, "SC", 2, "");
				 if(certSN != null){
					 logger.debug("证书sn:"+certSN);
					 return certSN;
				 }
					
			}
			// null is also returned when the second selection fails or GetCertInfo returns null.
			return null;
		}else{
			logger.error("getCertSN  num:"+num  +"isUsbKeyExist m_ErrorCode:"+m_ErrorCode);
			logger.error("getCertSN SetCert is error ,errorMessage is:"+ jni.GetErrorMessage(initHandle, m_ErrorCode));
			logger.error("getCertSN SetCertChooseType is error ,errorMessage is:"+ 
		          jni.GetErrorMessage(initHandle, num));
			return null;
		}
	}

    /**
     * 返回证书dn中"T="之后、下一个","（或结尾）之前的值，没有T项时返回null
     */
	@Override
	public String getNCUserIdentifier() {
		DSignJNI jni = new DSignJNI();
		long initHandle = jni.DoInit();
		/* 重置证书选择项 */
		long num = jni.SetCertChooseType(initHandle, 1);
		/* 选择证书库查找证书*/
		long m_ErrorCode =jni.SetCert(initHandle, "SC", "", "", "","CN = 示例单位,O = 示例单位,C = CN", "");
		if ( num == 0 && m_ErrorCode == 0){
			String dn = null ;
			if(isUsbKeyExist()){
				 dn = jni.GetCertInfo(initHandle, "SC", 0, "");
				 if(dn != null){
					 logger.debug("证书dn:"+dn);
					 // Returns the value of the attribute T (matched case-insensitively). For
					 // example, "CN=x, T=abc, O=y" gives "abc"; a DN without T gives null.
					 for (String rdn : dn.split(",")) {
						 // Each part is trimmed and then upper-cased only for the test, so "t=abc"
						 // also matches, while substring(2) keeps the value's original case. A
						 // part written as "T = abc" does not match, because of the space before
						 // '='.
						 if (rdn.trim().toUpperCase().startsWith("T=")) {
							 return rdn.trim().substring(2);
						 }
					 }
				 }
			}
			return null;
		}else{
			logger.error("getNCUserIdentifier  num:"+num  +"isUsbKeyExist m_ErrorCode:"+m_ErrorCode);
			logger.error("getNCUserIdentifier SetCert is error ,errorMessage is:"+ jni.GetErrorMessage(initHandle, m_ErrorCode));
			logger.error("getNCUserIdentifier SetCertChooseType is error ,errorMessage is:"+ 
		          jni.GetErrorMessage(initHandle, num));
			return null;
		}
	}
	/**
	 * Tries a login with a fixed PIN and ignores the result; any failure shows up only in the log
	 * output.
	 */
	public static void main(String[] args){
		JITSignerImpl t = new JITSignerImpl();
		t.loginUsbkey("123123".toCharArray());
	}
}
