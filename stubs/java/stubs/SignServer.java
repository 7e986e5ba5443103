package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.util.FieldSet;
import cn.com.talvevo.assp.css.util.RequestSet;
import cn.com.talvevo.assp.css.util.ResponseSet;

/**
 * Stand-in for the supplier's signing server, which can't be had here: one small program on the
 * JDK's HttpServer, on 127.0.0.1, that does the real work with BouncyCastle, the JDK and the keys
 * of StubKeys. It answers on every path:
 * <ul>
 * <li>the XML of RequestSet and EnvelopRequestSet (svcid sign, verify, random, makeEnvelop,
 * unEnvelop, makeSignedEnvelop, unSignedEnvelop, doDigest) with the XML of a ResponseSet;</li>
 * <li>a serialized RequestSet with a serialized ResponseSet (SendMsgFormat=1);</li>
 * <li>form requests with a reqType header ({@code name=value&...}) with
 * {@code respValue=0&...} or {@code respValue=1&errorMsg=...}, values in hex.</li>
 * </ul>
 * Run: {@code SignServer [port, default 8000] [https]}.
 */
public class SignServer {

	private static final String BAD_REQUEST = "-10709001";
	private static final String NO_CERT = "-10709002";
	private static final Map<String, String> FAILURES = new HashMap<String, String>();
	static {
		FAILURES.put("sign", "-10709003");
		FAILURES.put("makeEnvelop", "-10709004");
		FAILURES.put("makeSignedEnvelop", "-10709004");
		FAILURES.put("unEnvelop", "-10709005");
		FAILURES.put("unSignedEnvelop", "-10709005");
		FAILURES.put("verify", ErrorProcess.vVerifyFailErrNo);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		boolean https = args.length > 1 && "https".equalsIgnoreCase(args[1]);
		HttpServer server = start(port, https);
		System.out.println("signing server stand-in on " + (https ? "https" : "http") + "://127.0.0.1:"
				+ server.getAddress().getPort() + "/cssxmlhandler");
	}

	/** Starts the server on 127.0.0.1 (port 0: a free one); https with the keystore's server key. */
	public static HttpServer start(int port, boolean https) throws Exception {
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;
		if (https) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(StubKeys.SERVER, StubKeys.key(""), StubKeys.PASSWORD.toCharArray(),
					new X509Certificate[] { StubKeys.cert("") });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, StubKeys.PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(addr, 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = s;
		} else {
			server = HttpServer.create(addr, 0);
		}
		server.createContext("/", SignServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String reqType = ex.getRequestHeaders().getFirst("reqType");
			byte[] reply;
			if (reqType != null) {
				reply = form(reqType, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			} else if (body.length > 1 && body[0] == (byte) 0xAC && body[1] == (byte) 0xED) {
				Object req = new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bout);
				out.writeObject(answer((RequestSet) req));
				out.close();
				reply = bout.toByteArray();
			} else {
				FieldSet req = new FieldSet("Request");
				ResponseSet resp;
				try {
					req.read(new String(body, StandardCharsets.UTF_8));
					resp = answer(req);
				} catch (Exception e) {
					resp = failure(new ResponseSet(), BAD_REQUEST);
				}
				reply = resp.toXMLString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			}
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}

	private static ResponseSet failure(ResponseSet resp, String code) {
		resp.setSucceed(false);
		resp.setErrCode(code);
		resp.set("ErrDesc", ErrorProcess.getInstance().getErrDesc(code, ErrorProcess.vDefServerInfo));
		return resp;
	}

	private static byte[] b64(String text) {
		return Base64.getDecoder().decode(text == null ? "" : text.replaceAll("\\s", ""));
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static String text(FieldSet req, String name) {
		String v = req.get(name);
		return v == null ? "" : v;
	}

	/** Thrown where a signature does not verify or a certificate is unknown. */
	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Failure(String code) {
			super(code);
			this.code = code;
		}
	}

	private static void check(boolean verified) throws Failure {
		if (!verified) {
			throw new Failure(ErrorProcess.vVerifyFailErrNo);
		}
	}

	/** The answer to a request set, by its svcid. */
	static ResponseSet answer(FieldSet req) {
		ResponseSet resp = new ResponseSet();
		resp.setSvcid(req.getSvcid());
		try {
			switch (req.getSvcid()) {
			case "sign":
				resp.set("SignedData", b64(sign(req)));
				break;
			case "verify":
				verify(req, resp);
				break;
			case "random":
				byte[] random = new byte[req.getInt("RandomLength")];
				new SecureRandom().nextBytes(random);
				resp.set("RandomData", b64(random));
				break;
			case "doDigest":
				String alg = req.get("DigestALG") == null ? "SHA-256" : req.get("DigestALG");
				resp.set("DigestALG", alg);
				resp.set("DigestData", b64(java.security.MessageDigest.getInstance(alg).digest(
						b64(req.get("PlainText")))));
				break;
			case "makeEnvelop":
				resp.set("EnvelopData", b64(envelop(req, b64(req.get("PlainText")))));
				break;
			case "unEnvelop":
				resp.setPlainData(b64(open(b64(req.get("EnvelopData")))));
				break;
			case "makeSignedEnvelop":
				resp.set("EnvelopData", b64(envelop(req, StubKeys.cmsSign(text(req, "ApplyID"), null,
						new CMSProcessableByteArray(b64(req.get("PlainText"))), true, true, jcaDigests()))));
				break;
			case "unSignedEnvelop":
				CMSSignedData sd = new CMSSignedData(open(b64(req.get("SignedEnvelopData"))));
				resp.setDsCertInfo(verifyCms(sd, jcaDigests()).getSubjectX500Principal().getName());
				resp.setPlainData(b64((byte[]) sd.getSignedContent().getContent()));
				break;
			default:
				return failure(resp, BAD_REQUEST);
			}
		} catch (Failure f) {
			return failure(resp, f.code);
		} catch (Exception e) {
			String code = FAILURES.get(req.getSvcid());
			return failure(resp, code == null ? BAD_REQUEST : code);
		}
		resp.setSucceed(true);
		resp.setErrCode("0");
		return resp;
	}

	private static DigestCalculatorProvider jcaDigests() throws Exception {
		return new JcaDigestCalculatorProviderBuilder().build();
	}

	/** Digests that answer the given value whatever is written: for data sent as its digest. */
	private static DigestCalculatorProvider givenDigest(final byte[] digest) {
		return algId -> new DigestCalculator() {
			public org.bouncycastle.asn1.x509.AlgorithmIdentifier getAlgorithmIdentifier() {
				return algId;
			}

			public OutputStream getOutputStream() {
				return new ByteArrayOutputStream();
			}

			public byte[] getDigest() {
				return digest;
			}
		};
	}

	/**
	 * Sid 1. PlainDataType 0: PKCS#7 of the data; 1: PKCS#7 whose signed attributes carry the digest
	 * sent; 3: PKCS#1; 4: enveloped XML signature. DSignMode 0 no certificate and no source, 1
	 * certificate, 2 source, 3 and 4 both.
	 */
	private static byte[] sign(FieldSet req) throws Exception {
		String alias = text(req, "ApplyID");
		String digestAlg = req.get("DigestAlg");
		byte[] data = b64(req.get("PlainText"));
		int type = req.getInt("PlainDataType");
		int mode = req.getInt("DSignMode");
		if (type == 3) {
			return StubKeys.p1Sign(alias, digestAlg, data);
		}
		if (type == 4) {
			return xmlSign(alias, data);
		}
		boolean digestOnly = type == 1;
		return StubKeys.cmsSign(alias, digestAlg,
				digestOnly ? new CMSAbsentContent() : new CMSProcessableByteArray(data),
				!digestOnly && mode >= 2, mode == 1 || mode >= 3, digestOnly ? givenDigest(data) : jcaDigests());
	}

	/**
	 * Sid 2. VerifyMode 0 and 10: PKCS#7 against the plain data sent, or its own content; 1: the
	 * plain data sent is the digest; 2: the signature alone, answering its DigestAlg and
	 * DigestData; 3: PKCS#1 with the certificate IssuerAndSn names; 4: enveloped XML signature.
	 */
	private static void verify(FieldSet req, ResponseSet resp) throws Exception {
		byte[] sig = b64(req.get("SignedData"));
		byte[] plain = req.get("PlainText") == null ? null : b64(req.get("PlainText"));
		int mode = req.getInt("VerifyMode");
		if (mode == 3) {
			IssuerAndSerialNumber ias = IssuerAndSerialNumber.getInstance(b64(req.get("IssuerAndSn")));
			String enc = text(req, "EncryptAlg");
			String alg = StubKeys.signatureAlg(req.get("DigestAlg")).replace("RSA", enc.isEmpty() ? "RSA" : enc);
			check(StubKeys.p1Verify(certOf(ias.getName(), ias.getSerialNumber().getValue()), alg, plain, sig));
		} else if (mode == 4) {
			check(xmlVerify(sig));
		} else if (mode == 2) {
			CMSSignedData sd = new CMSSignedData(sig);
			SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
			byte[] digest = ASN1OctetString.getInstance(si.getSignedAttributes().get(CMSAttributes.messageDigest)
					.getAttrValues().getObjectAt(0)).getOctets();
			verifyCms(sd, givenDigest(digest));
			resp.set("DigestAlg", digestName(si.getDigestAlgOID()));
			resp.set("DigestData", b64(digest));
		} else if (mode == 1) {
			verifyCms(new CMSSignedData(sig), givenDigest(plain));
		} else {
			verifyCms(plain == null ? new CMSSignedData(sig) : new CMSSignedData(new CMSProcessableByteArray(plain),
					sig), jcaDigests());
		}
	}

	/** The JCA name (SHA-256, ...) of a digest OID. */
	private static String digestName(String oid) {
		for (String name : new String[] { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "MD5" }) {
			if (new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm().getId().equals(oid)) {
				return name;
			}
		}
		return oid;
	}

	/** The keystore certificate with this issuer and serial number. */
	private static X509Certificate certOf(X500Name issuer, BigInteger serial) throws Exception {
		String alias = StubKeys.aliasOf(new X500Principal(issuer.getEncoded()), serial);
		if (alias == null) {
			throw new Failure(NO_CERT);
		}
		return StubKeys.cert(alias);
	}

	/**
	 * Verifies every signer, each with the certificate the signature carries or else the keystore's;
	 * answers the signer's certificate.
	 */
	@SuppressWarnings("unchecked")
	private static X509Certificate verifyCms(CMSSignedData sd, DigestCalculatorProvider digests) throws Exception {
		X509Certificate cert = null;
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			Collection<X509CertificateHolder> carried = sd.getCertificates().getMatches(si.getSID());
			cert = carried.isEmpty() ? certOf(si.getSID().getIssuer(), si.getSID().getSerialNumber())
					: new JcaX509CertificateConverter().getCertificate(carried.iterator().next());
			check(si.verify(new JcaSignerInfoVerifierBuilder(digests).build(cert)));
		}
		check(cert != null);
		return cert;
	}

	/** A CMS enveloped-data for the certificates of the aliases in CertAlias ("" the server's). */
	private static byte[] envelop(FieldSet req, byte[] data) throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (String alias : text(req, "CertAlias").split(";", -1)) {
			X509Certificate cert = StubKeys.cert(alias);
			if (cert == null) {
				throw new Failure(NO_CERT);
			}
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
		}
		String encAlg = text(req, "EncAlg");
		ASN1ObjectIdentifier alg = encAlg.isEmpty() ? CMSAlgorithm.AES128_CBC
				: (ASN1ObjectIdentifier) CMSAlgorithm.class.getField(encAlg).get(null);
		return gen.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(alg).build())
				.getEncoded();
	}

	/** Opens an envelope with the keystore key of its recipient. */
	private static byte[] open(byte[] envelope) throws Exception {
		for (RecipientInformation ri : new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients()) {
			KeyTransRecipientId id = (KeyTransRecipientId) ri.getRID();
			String alias = StubKeys.aliasOf(new X500Principal(id.getIssuer().getEncoded()), id.getSerialNumber());
			if (alias != null) {
				return ri.getContent(new JceKeyTransEnvelopedRecipient(StubKeys.key(alias)));
			}
		}
		throw new Failure(NO_CERT);
	}

	private static Document parseXml(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** An enveloped XML signature (RSA-SHA256) of the document, carrying the certificate. */
	private static byte[] xmlSign(String alias, byte[] xml) throws Exception {
		Document doc = parseXml(xml);
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null,
				null);
		SignedInfo si = f.newSignedInfo(
				f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(
				StubKeys.cert(alias)))));
		f.newXMLSignature(si, ki).sign(new DOMSignContext(StubKeys.key(alias), doc.getDocumentElement()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/** Validates an enveloped XML signature with the certificate it carries. */
	private static boolean xmlVerify(byte[] xml) throws Exception {
		NodeList nl = parseXml(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) {
			return false;
		}
		KeySelector keys = new KeySelector() {
			public javax.xml.crypto.KeySelectorResult select(KeyInfo ki, KeySelector.Purpose p,
					javax.xml.crypto.AlgorithmMethod m, javax.xml.crypto.XMLCryptoContext c)
					throws KeySelectorException {
				for (Object o : ki.getContent()) {
					if (o instanceof X509Data) {
						for (Object x : ((X509Data) o).getContent()) {
							if (x instanceof X509Certificate) {
								final PublicKey key = ((X509Certificate) x).getPublicKey();
								return () -> key;
							}
						}
					}
				}
				throw new KeySelectorException("no certificate");
			}
		};
		DOMValidateContext ctx = new DOMValidateContext(keys, nl.item(0));
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}

	/**
	 * A form request: one-shot SignDataReq / SignMessageReq (signerID, inData) and
	 * VerifySignedDataReq / VerifySignedMessageReq (signerID, signature, inData), or in chunks:
	 * ...Init and ...Update answer the running SHA-256 digest's encoded state as hashValue, ...Final
	 * signs the digest with the key keyIndex names, or verifies the signature against it with the
	 * certificate signerID names. Signatures are PKCS#1 SHA-256 with RSA, in hex.
	 */
	private static String form(String reqType, String body) {
		Map<String, String> f = new HashMap<String, String>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				f.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		String data = f.containsKey("inData") ? f.get("inData") : "";
		try {
			if (reqType.endsWith("Req")) {
				byte[] in = data.getBytes(StandardCharsets.UTF_8);
				if (reqType.startsWith("Sign")) {
					return "respValue=0&signature=" + Hex.toHexString(StubKeys.p1Sign(f.get("signerID"), null, in));
				}
				check(StubKeys.p1Verify(StubKeys.cert(f.get("signerID")), StubKeys.signatureAlg(null), in,
						Hex.decode(f.get("signature"))));
				return "respValue=0";
			}
			SHA256Digest digest = reqType.endsWith("Init") ? new SHA256Digest()
					: new SHA256Digest(Hex.decode(f.get("hashValue")));
			if (!reqType.endsWith("Final")) {
				byte[] in = data.getBytes(StandardCharsets.UTF_8);
				digest.update(in, 0, in.length);
				return "respValue=0&hashValue=" + Hex.toHexString(digest.getEncodedState());
			}
			byte[] hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);
			byte[] digestInfo = new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256"), hash)
					.getEncoded();
			Signature rsa = Signature.getInstance("NONEwithRSA");
			if (reqType.startsWith("Sign")) {
				rsa.initSign(StubKeys.key(f.get("keyIndex")));
				rsa.update(digestInfo);
				return "respValue=0&signature=" + Hex.toHexString(rsa.sign());
			}
			rsa.initVerify(StubKeys.cert(f.get("signerID")));
			rsa.update(digestInfo);
			check(rsa.verify(Hex.decode(f.get("signature"))));
			return "respValue=0";
		} catch (Exception e) {
			String code = e instanceof Failure ? ((Failure) e).code : BAD_REQUEST;
			return "respValue=1&errorMsg=" + code + ":"
					+ ErrorProcess.getInstance().getErrDesc(code, ErrorProcess.vDefServerInfo);
		}
	}
}
