/*
 * Drives DSignClientAs through each kind of signature against the in-process signing server:
 * PKCS#7 in four modes, digest-based and streamed signing, file signatures over an XML wrapper, P1
 * and XML signatures, envelopes, signed envelopes and digests. Before each test, TestServer.use
 * re-initialises DsignAs and resets the shared Config to the test URL and XML messages, because
 * some tests change those singletons. Verification is checked in two forms. The ResultSet form
 * must report ErrorProcess.vVerifyFailErrNo on failure, and the boolean form throws a CSSException
 * with that code instead. SRC and OTHER differ in one character, so a failed verify over OTHER
 * shows the signature binds the exact bytes.
 */
package cn.com.talvevo.As.assp.dsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Before;
import org.junit.Test;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.ResultSet;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.util.parser.EnvelopSimpResponseParser;
import stubs.StubKeys;
import stubs.TestServer;

/** DSignClientAs against the signing server stand-in: PKCS#7, digest-based, P1 and XML signatures, envelopes. */
public class DSignClientAsTest {

	private static final byte[] SRC = "合同正文：甲方、乙方".getBytes();
	private static final byte[] OTHER = "合同正文：甲方、丙方".getBytes();

	private DSignClientAs client;

	@Before
	public void server() throws Exception {
		TestServer.use();
		client = new DSignClientAs();
	}

	private static void assertFailed(ResultSet rs) {
		assertFalse(rs.isSucceed());
		assertEquals(ErrorProcess.vVerifyFailErrNo, rs.getErrcode());
	}

	/**
	 * Expects an IllegalStateException wrapping a CSSException, which is the shape wrap produces,
	 * since a checked CSSException cannot pass through Runnable.run.
	 */
	private static void assertThrowsVerifyFail(Runnable call) {
		try {
			call.run();
			fail("verified");
		} catch (IllegalStateException e) {
			assertEquals(ErrorProcess.vVerifyFailErrNo, ((CSSException) e.getCause()).getCode());
		}
	}

	interface Call {
		void run() throws CSSException;
	}

	/**
	 * Turns a call that throws the checked CSSException into a Runnable by rethrowing it
	 * unchecked; assertThrowsVerifyFail unwraps it again.
	 */
	private static Runnable wrap(Call c) {
		return () -> {
			try {
				c.run();
			} catch (CSSException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	@Test
	public void pkcs7InEachMode() throws Exception {
		// The loop counter's two bits set the flags: 0 sets neither, 1 the certificate only, 2 the
		// source only, and 3 both. A signer ID is passed only together with the certificate, so an
		// empty ID is tried both with and without the source.
		for (int mode = 0; mode < 4; mode++) {
			boolean withSrc = mode >= 2, withCert = mode % 2 == 1;
			byte[] sig = client.doSign(SRC, withSrc, withCert, false, "SHA-256", withCert ? "usbkey" : "");
			assertTrue(client.verifySign(SRC, sig, "", "", "", "").isSucceed());
			assertTrue(client.verifySign(SRC, sig));
			assertFailed(client.verifySign(OTHER, sig, "", "", "", ""));
			assertThrowsVerifyFail(wrap(() -> client.verifySign(OTHER, sig)));
			// a signature that carries its source verifies without the source sent
			assertEquals(withSrc, client.verifySign((byte[]) null, sig, null, null, null, null).isSucceed());
		}
		// With the fourth flag set and SHA-1, the signature verifies through verify4Subsequent
		// even with a null source. The mode-0 signature in the loop above needed its source.
		byte[] sig = client.doSign(SRC, false, false, true, "SHA-1", "");
		assertTrue(client.verify4Subsequent(SRC, sig, "", "", "", "").isSucceed());
		assertTrue(client.verify4Subsequent(null, sig, "", "", "", "").isSucceed());
		assertFailed(client.verify4Subsequent(OTHER, sig, "", "", "", ""));
		try {
			// An empty source is refused with a CSSException instead of yielding a signature.
			client.doSign(new byte[0], false, false, false, "SHA-256", "");
			fail("empty source signed");
		} catch (CSSException e) {
			assertEquals("-10701001", e.getCode());
		}
	}

	@Test
	public void digestBasedSigning() throws Exception {
		byte[] quick = client.doQuickSign(SRC, true, false, "SHA-256", "usbkey");
		assertTrue(client.verifyQuickSign(SRC, quick, null, null, null).isSucceed());
		assertFailed(client.verifyQuickSign(OTHER, quick, null, null, null));
		// a signature of the digest verifies like one of the data
		assertTrue(client.verifySign(SRC, quick));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(SRC),
				client.doLocalDigest(new ByteArrayInputStream(SRC), "SHA-256"));

		// Signing consumes the stream, so each verify below is given a fresh ByteArrayInputStream
		// over the same bytes.
		byte[] streamed = client.doSign(new ByteArrayInputStream(SRC), false, false, "SHA-512", "");
		assertTrue(client.verifySign(new ByteArrayInputStream(SRC), streamed, null, null, null, null).isSucceed());
		assertFailed(client.verifySign(new ByteArrayInputStream(OTHER), streamed, null, null, null, null));
		try {
			// An unknown algorithm name surfaces as a CSSException with code -10703004, not as a
			// NoSuchAlgorithmException.
			client.doLocalDigest(SRC, "NO-SUCH");
			fail("unknown digest");
		} catch (CSSException e) {
			assertEquals("-10703004", e.getCode());
		}
	}

	@Test
	public void fileSignatureOverItsXml() throws Exception {
		byte[] content = "文件内容".getBytes();
		// The signed bytes are an XML document carrying the Base64 of the file name and content.
		// verifySign with content and name passes for a.txt and fails for b.txt, so the name is
		// part of what is checked.
		String xml = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n<DSign>\r\n\t<File>\r\n\t\t<name>"
				+ Base64.getEncoder().encodeToString("a.txt".getBytes()) + "</name>\r\n\t\t<content>"
				+ Base64.getEncoder().encodeToString(content) + "</content>\r\n\t</File>\r\n</DSign>";
		byte[] sig = client.doSign(xml.getBytes(), false, true, false, "SHA-256", "");
		assertTrue(client.verifySign(content, "a.txt", sig));
		assertThrowsVerifyFail(wrap(() -> client.verifySign(content, "b.txt", sig)));
	}

	@Test
	public void randomAndObjectTransport() throws Exception {
		// genRandom returns Base64 text whose decoded length equals the byte count asked for.
		assertEquals(16, Base64.getDecoder().decode(client.genRandom(16)).length);
		// Switches the shared Config to message format 1 for the rest of this test; the @Before
		// method sets it back to 0.
		cn.com.talvevo.assp.css.client.Config.getInstance().setSendMsgFormat(1);
		byte[] sig = client.doSign(SRC, false, true, false, "SHA-256", "");
		assertTrue(client.verifySign(SRC, sig));
		assertFailed(client.verifySign(OTHER, sig, "", "", "", ""));
		assertEquals(8, Base64.getDecoder().decode(client.genRandom(8)).length);
	}

	@Test
	public void p1Signature() throws Exception {
		// A P1 signature is verified here only after the client has been given, through setters,
		// the signer's issuer and serial number, the digest algorithm and the encryption
		// algorithm.
		client.setP1(true);
		byte[] sig = client.doSign(SRC, false, false, false, "SHA-256", "usbkey");
		X509Certificate cert = StubKeys.cert("usbkey");
		// The issuer and serial come from the same usbkey certificate that signed, DER-encoded by
		// Bouncy Castle and passed as Base64.
		client.setIssuerAndSn(Base64.getEncoder().encodeToString(new IssuerAndSerialNumber(
				X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber()).getEncoded()));
		client.setDigestAlg("SHA-256");
		client.setEncryptAlg("RSA");
		assertTrue(client.verifySign(SRC, sig, "", "", "", "").isSucceed());
		assertFailed(client.verifySign(OTHER, sig, "", "", "", ""));
	}

	@Test
	public void xmlSignature() throws Exception {
		// With XML mode on, a null digest algorithm is accepted, and the verify is given only the
		// signed output, with a null source.
		client.setXML(true);
		byte[] doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><订单><金额>100</金额></订单>".getBytes("UTF-8");
		byte[] signed = client.doSign(doc, false, false, false, null, "");
		assertTrue(client.verifySign((byte[]) null, signed, "", "", "", "").isSucceed());
		// Changing the amount inside the signed document makes the verify fail, so the signature
		// covers the element text and not only the markup.
		byte[] changed = new String(signed, "UTF-8").replace(">100<", ">900<").getBytes("UTF-8");
		assertFailed(client.verifySign((byte[]) null, changed, "", "", "", ""));
	}

	/**
	 * The envelope calls return the server's XML reply; this extracts only the envelope data that
	 * unEnvelop and unSignedEnvelop take.
	 */
	private static String envelopData(String reply) throws CSSException {
		return new EnvelopSimpResponseParser().parserXML(reply).getEnvelopData();
	}

	@Test
	public void envelopesSignedEnvelopesAndDigest() throws Exception {
		// The recipient list is usbkey plus an empty entry, which is accepted without error.
		String env = envelopData(client.makeEnvelop(new String[] { "usbkey", "" }, SRC, "AES256_CBC"));
		ResultSet rs = client.unEnvelop(env.getBytes());
		assertTrue(rs.isSucceed());
		assertArrayEquals(SRC, rs.getPlainData());

		String signedEnv = envelopData(client.makeSignedEnvelop("usbkey", new String[] { "" }, SRC, "", null));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is replaced for the one call and restored in finally, so output from later
		// tests is not swallowed.
		System.setOut(new PrintStream(printed));
		try {
			rs = client.unSignedEnvelop(signedEnv.getBytes());
		} finally {
			System.setOut(out);
		}
		// with PrintLog=false the opened data is not printed
		assertFalse(printed.toString().contains(rs.getBase64PlainData()));
		assertTrue(rs.isSucceed());
		assertArrayEquals(SRC, rs.getPlainData());
		// A plain envelope given to unSignedEnvelop yields a failed ResultSet rather than an
		// exception.
		assertFalse(client.unSignedEnvelop(env.getBytes()).isSucceed());

		String text = "摘要原文";
		String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes()));
		// digest returns the whole reply XML, so the expected Base64 SHA-1 of the default-charset
		// bytes is searched for inside it.
		assertTrue(client.digest(text, "SHA-1").contains("<DigestData>" + sha1 + "</DigestData>"));
		// no algorithm given: the configuration's DigestAlg (SHA-256)
		String sha256 = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(text.getBytes("GBK")));
		assertTrue(client.digest(text, "", "GBK").contains("<DigestData>" + sha256 + "</DigestData>"));
	}

	private static void assertCode(String code, Call call) {
		try {
			call.run();
			fail("succeeded");
		} catch (CSSException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void envelopeAndDigestFailuresReachTheCaller() throws Exception {
		String signedEnv = envelopData(client.makeSignedEnvelop("usbkey", new String[] { "" }, SRC, "", null));
		// A charset the platform does not know gives -10706103 while the server is still
		// reachable.
		assertCode("-10706103", () -> client.digest("摘要原文", "SHA-1", "NO-SUCH-CHARSET"));
		// From here Config points at a closed port. Each call must then raise the connection code
		// -10702003 as an exception, not return a failed ResultSet; signedEnv was built before the
		// switch.
		cn.com.talvevo.assp.css.client.Config.getInstance().setServerURLStr("http://127.0.0.1:1/cssxmlhandler");
		assertCode("-10702003", () -> client.unSignedEnvelop(signedEnv.getBytes()));
		assertCode("-10702003", () -> client.digest("摘要原文", "SHA-1"));
		assertCode("-10702003", () -> client.digest("摘要原文", "SHA-1", "GBK"));
	}
}
