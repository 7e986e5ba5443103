package cn.com.talvevo.new_vstk.custom.pbc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import cn.com.talvevo.new_vstk.Bean.BasicCertResult;
import cn.com.talvevo.new_vstk.Bean.DecryptResult;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import stubs.StubKeys;

/**
 * Stand-in for the supplier's P1 package client. A package is the DER
 * SEQUENCE { OCTET STRING data, OCTET STRING signature }, the signature being a PKCS#1 signature
 * of the data by the key the certificate ID names in the keystore.
 */
public class PBCSignClient {

	public static final String ERR_CONFIG = "-20001";
	public static final String ERR_UNKNOWN_CERT = "-20002";
	public static final String ERR_BAD_PACKAGE = "-20003";
	public static final String ERR_VERIFY = "-20004";
	public static final String ERR_CRYPTO = "-20005";

	private final Properties config = new Properties();
	private final Map<String, String> institutions = new HashMap<String, String>();

	public PBCSignClient(String configPath) throws NewCSSException {
		try (InputStream in = new FileInputStream(configPath)) {
			config.load(in);
		} catch (Exception e) {
			throw new NewCSSException(ERR_CONFIG, "读取配置文件失败：" + configPath);
		}
	}

	public SignResult p1SignPackage(String certID, byte[] data) throws NewCSSException {
		cert(certID);
		try {
			byte[] sig = StubKeys.p1Sign(certID, null, data);
			SignResult result = new SignResult();
			result.setSignData(new DERSequence(new ASN1Encodable[] { new DEROctetString(data),
					new DEROctetString(sig) }).getEncoded());
			return result;
		} catch (Exception e) {
			throw new NewCSSException(ERR_CRYPTO, "签名失败：" + e.getMessage());
		}
	}

	public DecryptResult p1VerifyPackage(String base64CertID, byte[] pkg) throws NewCSSException {
		String certID;
		try {
			certID = new String(Base64.getDecoder().decode(base64CertID));
		} catch (Exception e) {
			throw new NewCSSException(ERR_UNKNOWN_CERT, "证书标识无效");
		}
		X509Certificate cert = cert(certID);
		byte[] data;
		byte[] sig;
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(pkg);
			if (seq.size() != 2) {
				throw new IllegalArgumentException("size " + seq.size());
			}
			data = ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets();
			sig = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
		} catch (Exception e) {
			throw new NewCSSException(ERR_BAD_PACKAGE, "签名包格式错误");
		}
		boolean ok;
		try {
			ok = StubKeys.p1Verify(cert, StubKeys.signatureAlg(null), data, sig);
		} catch (Exception e) {
			throw new NewCSSException(ERR_CRYPTO, "验证签名出错：" + e.getMessage());
		}
		if (!ok) {
			throw new NewCSSException(ERR_VERIFY, "签名验证失败");
		}
		DecryptResult result = new DecryptResult();
		result.setPlainData(data);
		return result;
	}

	public BasicCertResult updateInstitution(String certID, String organization) throws NewCSSException {
		if (certID == null || certID.isEmpty()) {
			throw new NewCSSException(ERR_UNKNOWN_CERT, "证书不存在：" + certID);
		}
		cert(certID);
		institutions.put(certID, organization);
		return new BasicCertResult();
	}

	private static X509Certificate cert(String certID) throws NewCSSException {
		X509Certificate cert;
		try {
			cert = StubKeys.cert(certID);
		} catch (Exception e) {
			throw new NewCSSException(ERR_CRYPTO, "读取证书出错：" + e.getMessage());
		}
		if (cert == null) {
			throw new NewCSSException(ERR_UNKNOWN_CERT, "证书不存在：" + certID);
		}
		return cert;
	}
}
