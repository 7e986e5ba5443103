package stubs;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Stand-in only: the keys of the stand-ins in stubs/ (the USB key, the signing server and the P1
 * package client), from the keystore stubs.p12 on the class path, made once with keytool (see the
 * README). An empty alias names the signing server's own key.
 */
public final class StubKeys {

	public static final String PASSWORD = "changeit";
	public static final String SERVER = "server";

	private static KeyStore store;

	private StubKeys() {
	}

	public static synchronized KeyStore store() throws Exception {
		if (store == null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = StubKeys.class.getResourceAsStream("/stubs.p12")) {
				ks.load(in, PASSWORD.toCharArray());
			}
			store = ks;
		}
		return store;
	}

	private static String alias(String alias) {
		return alias == null || alias.isEmpty() ? SERVER : alias;
	}

	/** The certificate of an alias; null when the keystore has none. */
	public static X509Certificate cert(String alias) throws Exception {
		return (X509Certificate) store().getCertificate(alias(alias));
	}

	public static PrivateKey key(String alias) throws Exception {
		PrivateKey key = (PrivateKey) store().getKey(alias(alias), PASSWORD.toCharArray());
		if (key == null) {
			throw new IllegalArgumentException("no key for alias " + alias);
		}
		return key;
	}

	/** The alias whose certificate has this issuer and serial number; null when none has. */
	public static String aliasOf(X500Principal issuer, BigInteger serial) throws Exception {
		for (Enumeration<String> e = store().aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			X509Certificate c = cert(alias);
			if (c.getSerialNumber().equals(serial) && c.getIssuerX500Principal().equals(issuer)) {
				return alias;
			}
		}
		return null;
	}

	/** JCA signature name for a digest name such as SHA-256 (the default when none is given). */
	public static String signatureAlg(String digestAlg) {
		String d = digestAlg == null || digestAlg.trim().isEmpty() ? "SHA-256" : digestAlg.trim();
		return d.replace("-", "").toUpperCase() + "withRSA";
	}

	/** A PKCS#1 signature of the data by the alias's key. */
	public static byte[] p1Sign(String alias, String digestAlg, byte[] data) throws Exception {
		Signature s = Signature.getInstance(signatureAlg(digestAlg));
		s.initSign(key(alias));
		s.update(data);
		return s.sign();
	}

	public static boolean p1Verify(X509Certificate cert, String signatureAlg, byte[] data, byte[] sig)
			throws Exception {
		Signature s = Signature.getInstance(signatureAlg);
		s.initVerify(cert);
		s.update(data);
		return s.verify(sig);
	}

	/**
	 * A PKCS#7 (CMS) signed-data by the alias's key, DER encoded. The digests come from the given
	 * provider, so a caller that holds only the digest of the data can have it signed.
	 */
	public static byte[] cmsSign(String alias, String digestAlg, CMSTypedData content, boolean encapsulate,
			boolean withCert, DigestCalculatorProvider digests) throws Exception {
		X509Certificate cert = cert(alias);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests)
				.build(new JcaContentSignerBuilder(signatureAlg(digestAlg)).build(key(alias)), cert));
		if (withCert) {
			gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		}
		return gen.generate(content, encapsulate).getEncoded();
	}

	/** A detached PKCS#7 signature of the data that carries the signer's certificate. */
	public static byte[] cmsSignDetached(String alias, byte[] data) throws Exception {
		return cmsSign(alias, null, new CMSProcessableByteArray(data), false, true,
				new JcaDigestCalculatorProviderBuilder().build());
	}
}
