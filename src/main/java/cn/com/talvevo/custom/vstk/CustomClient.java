/*
 * Builds and opens file packages in two layers. PBC_Encrypt reads a whole input file and has
 * DsignAs wrap it in a digital envelope for one encryption certificate. PBCSignClient then wraps
 * the envelope text in a P1 signature package, which is written to the output file. PBC_Decrypt
 * reverses this: it verifies the P1 package using a decryption certificate ID and opens the
 * envelope carried inside it. All methods share the config path and the one PBCSignClient made by
 * the constructor, while each package call builds and configures its own DsignAs.
 */
package cn.com.talvevo.custom.vstk;

import cn.com.talvevo.As.assp.dsign.DsignAs;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.new_vstk.Bean.BasicCertResult;
import cn.com.talvevo.new_vstk.Bean.DecryptResult;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import cn.com.talvevo.new_vstk.custom.pbc.PBCSignClient;
import cn.com.talvevo.new_vstk.exception.NewCSSException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Wraps a PBCSignClient and a DsignAs configured from the same config path to build and open
 * envelope-inside-P1-signature packages.
 */
public class CustomClient 
{
	private String path;
	private PBCSignClient advanceSignClient;
	
	/**
	 * If PBCSignClient cannot be built from path, the exception is only printed and
	 * advanceSignClient stays null.
	 */
	public CustomClient(String path)
	{
		this.path = path;
		try {
			advanceSignClient = new PBCSignClient(this.path);
		} catch (NewCSSException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 先用信封生成数字信封，再生成扩展数字签名P1包
	 * @param infile 待签名文件路径名
	 * @param outfile 签名后文件路径名
	 */
	public SignResult PBC_Encrypt(String infile,String outfile,String singCertID,String encCerID){
		
		FileOutputStream fos=null;
		SignResult sr = null;
		BufferedInputStream in = null;
		
		try {
			File f = new File(infile);
			// The buffer is presized to the file length cast to int; the loop below reads 1024
			// bytes at a time until read returns -1, so the whole file is held in memory.
			ByteArrayOutputStream bos=new ByteArrayOutputStream((int)f.length());
			in = new BufferedInputStream(new FileInputStream(f));
			int buf_size = 1024;
			byte[] buffer = new byte[buf_size];
			int len = 0;
			while (-1 != (len = in.read(buffer, 0, buf_size))) {
			    bos.write(buffer, 0, len);
			}
			DsignAs ds=new DsignAs();
			ds.initConfig(path);
			// The envelope is made for a single recipient, encCerID.
			String[] id={encCerID};
			String result=ds.encryptEnvelop(id, bos.toByteArray());
			// An envelope that was not made gives an error result, with no package and no output file.
			if(ds.getErrorCode()!=0){
				sr=new SignResult();
				sr.setErrorCode(ds.getErrorCode());
				sr.setErrorMsg(ds.getErrorMessage());
				return sr;
			}
			// Line breaks are stripped from the envelope text, which is then turned into bytes
			// with the platform default charset and signed with singCertID.
			sr=advanceSignClient.p1SignPackage(singCertID, result.replaceAll("\n|\r", "").getBytes());
			// The output file is written only when p1SignPackage returns a result, and its sign
			// data becomes the entire file.
			if(sr!=null){	
				byte[] p1signedData=sr.getSignData();
				fos=new FileOutputStream(new File(outfile));
				fos.write(p1signedData);
				fos.flush();
			}
		} catch (Exception e) {
			// Any exception is turned into an error SignResult: a NewCSSException with its code,
			// any other with -10700000.
			sr=new SignResult();
			sr.setErrorCode(-10700000L);
			if(e instanceof NewCSSException){
				sr.setErrorCode(Long.parseLong(((NewCSSException) e).getCode()));
			}
			sr.setErrorMsg(e.getMessage());
		}finally{
			// Both streams are closed whichever path was taken; an IOException on close is printed
			// and does not change sr.
			try {
				if(in!=null){
					in.close();
				}
				if(fos!=null){
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sr;
	}
	
	
    /**
     * 验证扩展数字签名P1包，并且对防伪包进行解密
     * @param infile2 待解密的文件路径
     * @param outfile2 解密后的文件路径
     */
    public DsignAs PBC_Decrypt(String infile2,String outfile2,String decrytCerID){
    	FileOutputStream fos=null;
		// The DsignAs is created before the try so it is returned even on failure, letting callers
		// read its error state.
		DsignAs ds=new DsignAs();
		ds.initConfig(path);
		BufferedInputStream in =null;
	    try {
			File f = new File(infile2);
			// Reads the whole package file into memory in 1024-byte chunks, as in PBC_Encrypt.
			ByteArrayOutputStream bos=new ByteArrayOutputStream((int)f.length());
			in = new BufferedInputStream(new FileInputStream(f));
			int buf_size = 1024;
			byte[] buffer = new byte[buf_size];
			int len = 0;
			while (-1 != (len = in.read(buffer, 0, buf_size))) {
			    bos.write(buffer, 0, len);
			}
			// The certificate ID is Base64-encoded from its default-charset bytes before being
			// passed; the plain data of the verified P1 package is the envelope that ds opens
			// next.
			DecryptResult resultData = advanceSignClient.p1VerifyPackage(new String(Base64.encode(decrytCerID.getBytes())), bos.toByteArray());
			long res = ds.decryptEnvelop(resultData.getPlainData());
			// outfile2 is written only on a zero result from decryptEnvelop, using the plain bytes
			// now held in ds.
			if(res == 0L){
				fos = new FileOutputStream(new File(outfile2));
				fos.write(ds.getPlainByteData());
				fos.flush();	
			}		
	    } catch (Exception e) {
			// Nothing is rethrown, so callers must inspect the returned ds or the output file to
			// tell success from failure.
			e.printStackTrace();
		}finally{
			try {
				if(in!=null){
					in.close();
				}
				if(fos!=null){
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return ds;
    }
    
    /**
     * Null or empty arrays in rest are skipped in both passes, so the summed length and the copy
     * offsets agree; first must not be null. Example: first of 3 bytes and rest {null, 2 bytes}
     * gives a 5-byte result.
     */
    private byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
           if(array!=null&&array.length>0){
        	   totalLength += array.length;
           }
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
        	if(array!=null&&array.length>0){
	            System.arraycopy(array, 0, result, offset, array.length);
	            offset += array.length;
        	}
        }
        return result;
    }
    
    /**
     *修改证书所属机构
     */
    public BasicCertResult updateInstitution(String ceretID,String organization){
    	BasicCertResult bcr = null;
		try {
			// Returns null when the client throws NewCSSException, which is printed rather than
			// passed on.
			bcr = advanceSignClient.updateInstitution(ceretID, organization);
		} catch (NewCSSException e) {
			e.printStackTrace();
		}
		return bcr;
    }
	
}
