/*
 * Tests DsignAs, whose calls report failure through return values and getErrorCode instead of
 * exceptions. It covers init and its fallbacks, envelopes over bytes, detached signatures, and the
 * form-encoded requests that sign or verify in one shot or in packages. Each test starts with
 * TestServer.use, which re-runs init and resets the shared Config, so a test may point the URL at
 * a closed port without affecting the next one. Replies from the form methods are key=value pairs
 * joined by &, read through field. The package tests show that the package size does not change
 * the signature, and that a signature made in packages verifies in one shot.
 */
package cn.com.talvevo.As.assp.dsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import cn.com.talvevo.assp.css.client.Config;
import stubs.TestServer;

/** DsignAs: envelopes of bytes, detached signatures, and the form requests, one-shot and in chunks. */
public class DsignAsTest {

	private static final byte[] DATA = "凭证 0001：借 100 贷 100".getBytes();

	@Before
	public void server() throws Exception {
		TestServer.use();
	}

	@Test
	public void initFailsOnMissingFileRetriesAndFallsBackFromLocal() throws Exception {
		// Clears the static flag so init really reads the file; a missing file then gives false.
		DsignAs.setIS_INITED(false);
		assertFalse(DsignAs.init("no/such/cssconfig.properties"));
		assertTrue(DsignAs.init("cssconfig.properties"));
		// once initialised, a later call keeps the loaded configuration
		assertTrue(DsignAs.init("no/such/cssconfig.properties"));
		// a local init class that is not there leaves the network mode
		File local = File.createTempFile("cssconfig", ".properties");
		local.deleteOnExit();
		Files.write(local.toPath(), "State=local\nLocalInitClass=no.such.LocalInit\n".getBytes());
		DsignAs.setIS_INITED(false);
		try {
			assertTrue(DsignAs.init(local.getPath()));
			assertEquals("", Config.getInstance().getState());
		} finally {
			// Restores the flag and reloads the normal file, so the temporary file's settings do
			// not leak into later tests.
			DsignAs.setIS_INITED(false);
			DsignAs.init("cssconfig.properties");
		}
	}

	@Test
	public void sealsAndOpensBytes() {
		DsignAs ds = new DsignAs();
		// An error code of 0 means the envelope was made.
		String envelope = ds.encryptEnvelop(new String[] { "usbkey" }, DATA);
		assertEquals(0, ds.getErrorCode());
		// A separate instance opens the envelope, so nothing kept by the sealing instance is
		// needed. Afterwards the plain data can be read three ways.
		DsignAs opener = new DsignAs();
		assertEquals(0, opener.decryptEnvelop(envelope.getBytes()));
		assertArrayEquals(DATA, opener.getFilePlainData());
		assertArrayEquals(DATA, opener.getPlainByteData());
		assertEquals(new String(DATA), opener.getData());
		// Overwrites four Base64 characters in the middle, which keeps the length but changes the
		// content; any nonzero code passes.
		String damaged = envelope.substring(0, envelope.length() / 2) + "AAAA" + envelope.substring(envelope.length() / 2 + 4);
		assertNotEquals(0, opener.decryptEnvelop(damaged.getBytes()));
		assertEquals(-10709372, opener.decryptEnvelop(new byte[0]));
	}

	@Test
	public void refusesEmptyDataAndUnknownCertificate() {
		DsignAs ds = new DsignAs();
		// Each refusal returns an empty string and leaves its cause in getErrorCode. Empty data,
		// an unknown certificate name and a null recipient list each give a different code.
		assertEquals("", ds.encryptEnvelop(new String[] { "" }, new byte[0]));
		assertEquals(-10709370, ds.getErrorCode());
		assertEquals("", ds.encryptEnvelop(new String[] { "nobody" }, DATA));
		assertEquals(-10709002, ds.getErrorCode());
		assertEquals("", ds.encryptEnvelop(null, DATA));
		assertEquals(-10703102, ds.getErrorCode());
	}

	@Test
	public void detachedSignatureWithAndWithoutServer() {
		DsignAs ds = new DsignAs();
		String signed = ds.detachSign("", DATA);
		// The data is passed separately from the detached signature; other data gives -10701103,
		// which also stays in getErrorCode.
		assertEquals(0, ds.verifyDetachedSign(signed.getBytes(), DATA));
		assertEquals(-10701103, ds.verifyDetachedSign(signed.getBytes(), "凭证".getBytes()));
		assertEquals(-10701103, ds.getErrorCode());
		// With the URL on a closed port, detachSign returns null rather than the empty string
		// encryptEnvelop gives, and records the connection code.
		Config.getInstance().setServerURLStr("http://127.0.0.1:1/cssxmlhandler");
		assertNull(ds.detachSign("", DATA));
		assertEquals(-10702003, ds.getErrorCode());
	}

	/**
	 * Returns the text after name= in an &-separated reply, without URL-decoding, or null when the
	 * key is absent.
	 */
	private static String field(String reply, String name) {
		for (String kv : reply.split("&")) {
			if (kv.startsWith(name + "=")) {
				return kv.substring(name.length() + 1);
			}
		}
		return null;
	}

	@Test
	public void oneShotFormSigning() {
		DsignAs ds = new DsignAs();
		// The second argument names the request type; the same fields with a signature added are
		// then sent as verify requests.
		String signed = ds.httpclientattachSign("signMethod=0x00020101&signerID=usbkey&inData=abc", "SignDataReq");
		assertEquals("0", field(signed, "respValue"));
		String sig = field(signed, "signature");
		// A successful verify reply is exactly respValue=0, with no other fields. Changing inData
		// to abd gives respValue 1.
		assertEquals("respValue=0", ds.httpclientattachSign(
				"signMethod=0x00020101&signerID=usbkey&signature=" + sig + "&inData=abc", "VerifySignedDataReq"));
		assertEquals("1", field(ds.httpclientattachSign(
				"signMethod=0x00020101&signerID=usbkey&signature=" + sig + "&inData=abd", "VerifySignedMessageReq"),
				"respValue"));
	}

	/**
	 * Builds a digit string of exactly length characters in which the character at index i is i %
	 * 10. For example, index 2000 holds 0.
	 */
	private static String source(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; sb.length() < length; i++) {
			sb.append(i % 10);
		}
		return sb.toString();
	}

	/**
	 * The signer ID length is sent alongside the ID, and usbkey has six characters.
	 */
	private static final String SIGN_MS = "signMethod=0x00020101&signerPublicKey=&signerIDLen=6&signerID=usbkey";

	@Test
	public void chunkedSigningAnyPackageSize() {
		DsignAs ds = new DsignAs();
		String src = source(2500);
		// The package size is passed as text. Signing the 2500 characters with SignDataReq in
		// packages of 1 and with SignMessageReq in packages of 4 is compared below.
		String signed = ds.multHttpClientP1Sign(SIGN_MS, src, "1", "SignDataReq");
		assertEquals("0", field(signed, "respValue"));
		String sig = field(signed, "signature");
		// the same digest state whatever the package size: one package gives the same signature
		assertEquals(sig, field(ds.multHttpClientP1Sign(SIGN_MS, src, "4", "SignMessageReq"), "signature"));
		String ms = "signerID=usbkey&signature=" + sig;
		// The signature is passed twice, once inside the ms fields and once as its own argument.
		assertEquals("respValue=0", ds.multHttpClientP1VSign(ms, src, "1", sig, "VerifySignedDataReq"));
		assertEquals("respValue=0", ds.multHttpClientP1VSign(ms, src, "8", sig, "VerifySignedMessageReq"));
		// Replaces the character at index 2000, late in the text, so the change falls outside the
		// first 2000 characters.
		String changed = src.substring(0, 2000) + "x" + src.substring(2001);
		assertEquals("1", field(ds.multHttpClientP1VSign(ms, changed, "1", sig, "VerifySignedDataReq"), "respValue"));
		// the one-shot form verifies the same signature
		assertEquals("respValue=0", ds.httpclientattachSign(
				"signMethod=0x00020101&signerID=usbkey&signature=" + sig + "&inData=" + src, "VerifySignedDataReq"));
	}

	@Test
	public void chunkedSigningOfChineseText() {
		DsignAs ds = new DsignAs();
		// Maps digits 0-4 and 5-9 to two Chinese characters, so every character takes more than
		// one byte in the usual encodings.
		String src = source(1500).replaceAll("[0-4]", "凭").replaceAll("[5-9]", "证");
		String sig = field(ds.multHttpClientP1Sign(SIGN_MS, src, "1", "SignDataReq"), "signature");
		assertEquals("respValue=0", ds.multHttpClientP1VSign("signerID=usbkey&signature=" + sig, src, "1", sig,
				"VerifySignedDataReq"));
		// the one-shot form verifies the signature over all of the text
		assertEquals("respValue=0", ds.httpclientattachSign(
				"signMethod=0x00020101&signerID=usbkey&signature=" + sig + "&inData=" + src, "VerifySignedDataReq"));
	}

	@Test
	public void otherSignMethodAndUnreachableServerRefused() {
		// The URL points at a closed port, yet the other signMethod still gets its fixed refusal,
		// so that check is made without a request.
		Config.getInstance().setServerURLStr("http://127.0.0.1:1/cssxmlhandler");
		DsignAs ds = new DsignAs();
		String refused = "respValue=1&errorMsg=0x0400000L:签名算法不正确";
		assertEquals(refused, ds.httpclientattachSign("signMethod=0x00010001&signerID=&inData=a", "SignDataReq"));
		assertEquals(refused, ds.multHttpClientP1Sign("signMethod=0x00010001&signerPublicKey=&signerIDLen=0&signerID=",
				"a", "1", "SignDataReq"));
		String failed = "respValue=1&errorMsg=-10702011:发送请求失败！";
		// The supported method over 2500 characters does try the server. The send failure comes
		// back as respValue=1 with the code in errorMsg, and the same code goes to getErrorCode.
		assertEquals(failed, ds.multHttpClientP1Sign(SIGN_MS, source(2500), "1", "SignDataReq"));
		assertEquals(-10702011, ds.getErrorCode());
		assertEquals(failed, ds.multHttpClientP1VSign("signerID=usbkey&signature=00", source(2500), "1", "00",
				"VerifySignedDataReq"));
	}
}
