/*
 * Implements ICACerts with DsignAs: detached signing and verifying, and making and opening digital
 * envelopes, all over strings turned into bytes with the platform default charset. Every method
 * first calls the static DsignAs.init and then works on a fresh DsignAs. Success is logged at
 * debug level. Failure logs the DsignAs error code and message and is reported only through the
 * return value.
 */
package dalritix.common.security;

import cn.com.talvevo.As.assp.dsign.DsignAs;

import org.apache.log4j.Logger;

/**
 * Like ICAForObmImpl, but DsignAs.init reads a configuration file at a fixed local drive path.
 */
public class ICACertsImpl implements ICACerts{
	private static Logger logger = Logger.getLogger(ICACertsImpl.class);

	public String encode(String src) throws Exception {
		String signReturn = null;
		DsignAs.init("d:/cssconfig.properties");
		DsignAs envlopDs=new DsignAs();
		byte [] srccode = src.getBytes();
		String[] signCertAlias={""};
		signReturn=envlopDs.encryptEnvelop(signCertAlias, srccode);
		// Only a non-empty envelope string counts as success; otherwise the error is logged and
		// the value is still returned.
		if(!signReturn.equals("") && signReturn.length()>0){
			logger.debug("encodeReturn is "+signReturn);
		}else{
			logger.error("errorCode is "+envlopDs.getErrorCode()+"errorMessage is "+envlopDs.getErrorMessage());
		}
		return signReturn;
	}

	public String decode(String crypt) throws Exception {
		String decodeResult = null;
		DsignAs.init("d:/cssconfig.properties");
		DsignAs vEnvlopDs=new DsignAs();
		long longSignReturn = vEnvlopDs.decryptEnvelop(crypt.getBytes());
		// decodeResult stays null unless decryptEnvelop returns 0.
		if(longSignReturn == 0){
			decodeResult=vEnvlopDs.getData();
			logger.debug("decodeResult is "+decodeResult);
		}else{
			logger.error("errorCode is "+vEnvlopDs.getErrorCode()+"errorMessage is "+vEnvlopDs.getErrorMessage());
		}
		return decodeResult;
	}

	public String sign(String src) throws Exception {
		DsignAs.init("d:/cssconfig.properties");
		DsignAs signDs=new DsignAs();
		byte [] srccode = src.getBytes();
		String signReturn=null;
		signReturn=signDs.detachSign("",srccode);
		if(signReturn!=null){
			logger.debug("signReturn is " + signReturn);
		}else{
			logger.error("errorCode is " + signDs.getErrorCode()+"errorMessage is " + signDs.getErrorMessage());
		}
		return signReturn;
	}

	public boolean verify(String src, String signedText) throws Exception {
		DsignAs.init("d:/cssconfig.properties");
		DsignAs vSignDs=new DsignAs();
		long verifyResult;
		verifyResult = vSignDs.verifyDetachedSign(signedText.getBytes(), src.getBytes());
		boolean result = true;
		// Only a zero return from verifyDetachedSign gives true; any other code gives false.
		if(verifyResult==0){
			logger.debug("verifyResult is "+result);
			result = true;
		}else{
			logger.error("errorCode is "+vSignDs.getErrorCode()+"errorMessage is "+vSignDs.getErrorMessage());
			result =  false;
		}
		return result;
	}

}
