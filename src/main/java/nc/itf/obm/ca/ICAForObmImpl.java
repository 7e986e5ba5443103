/*
 * Implements ICAForObm on top of DsignAs. sign makes a detached signature of a string, verify
 * checks one against its source, encode wraps a string in a digital envelope and decode opens it.
 * Strings become bytes with the platform default charset. A failure is only logged with the
 * DsignAs error code and message, leaving null from sign and decode and false from verify.
 * Exceptions thrown by the library are not caught.
 */
package nc.itf.obm.ca;

import cn.com.talvevo.As.assp.dsign.DsignAs;

import org.apache.log4j.Logger;

/**
 * Each call re-runs DsignAs.init with a fixed configuration file path before creating a new DsignAs.
 */
public class ICAForObmImpl implements ICAForObm {
	private static Logger logger = Logger.getLogger(ICAForObmImpl.class);
	
	public String sign(String src) throws Exception {
		String signResult = null;
		byte [] plain = src.getBytes();
		DsignAs.init("/nchome/cssconfig.properties");
		DsignAs ds=new DsignAs();
		// A null return is the failure signal checked below.
		signResult = ds.detachSign("", plain);
		if(signResult!=null){
			logger.debug("signed data is： "+ signResult);
		}else{
			logger.error("errorCode is："+ ds.getErrorCode() +";"+ "errorMessage is："+ ds.getErrorMessage());
		}
		
		return signResult;
	}

	public boolean verify(String src, String signedText) throws Exception {
		boolean verifyResultBoolean = false;
			DsignAs.init("/nchome/cssconfig.properties");
			DsignAs vds=new DsignAs();
			long verifyResult = 0;
			verifyResult = vds.verifyDetachedSign(signedText.getBytes(), src.getBytes());
			if(verifyResult==0){
				verifyResultBoolean = true;
				logger.debug("verifyDetach result is："+verifyResultBoolean);
			}else{
				verifyResultBoolean = false;
				logger.error("errorCode is："+ vds.getErrorCode() +";"+ "errorMessage is："+ vds.getErrorMessage());
			}
			return verifyResultBoolean;
	}
	
	public String encode(String src) throws Exception {
		String envelopResult = null;
		DsignAs.init("/nchome/cssconfig.properties");
		DsignAs enve=new DsignAs();
		String [] CertAlias={""};
		envelopResult=enve.encryptEnvelop(CertAlias, src.getBytes());
		// An empty envelope string is treated as failure and logged, but it is still returned to
		// the caller.
		if(!envelopResult.equals("") && envelopResult.length()>0){
			logger.debug("encryptEnvelop data is："+ envelopResult);
		}else{
			logger.error("errorCode is："+ enve.getErrorCode() +";"+ "errorMessage is："+ enve.getErrorMessage());
		}
		return envelopResult;
	}

	public String decode(String crypt) throws Exception {
		String result = null;
		DsignAs.init("/nchome/cssconfig.properties");
		DsignAs decry=new DsignAs();
		long decryResult=decry.decryptEnvelop(crypt.getBytes());
		// getData is read only after a zero result; otherwise null is returned.
		if(decryResult == 0){
			result = decry.getData();
			logger.debug("decryptEnvelop result is："+result);
		}else{
			logger.error("errorCode is："+ decry.getErrorCode() +";"+ "errorMessage is："+ decry.getErrorMessage());
		}
		return result;
	}
	
}
