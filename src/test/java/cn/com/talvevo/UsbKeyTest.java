/*
 * Tests the USB key classes against the in-process server and the usbkey certificate from
 * StubKeys. JITAuthenticator covers the key session and local signing; JITSignerImpl signs and has
 * the server verify. Signatures from the key are Base64 CMS signed data, checked here separately
 * with Bouncy Castle over the detached plain text. The PIN 111111 logs in, while other values, the
 * empty one included, are refused and leave the session logged out.
 */
package cn.com.talvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Test;

import stubs.StubKeys;
import stubs.TestServer;

/** The USB key session (JITAuthenticator) and the USB key signer with server verification (JITSignerImpl). */
public class UsbKeyTest {

	private static final byte[] PLAIN = "pswQWD 审批通过".getBytes();

	@Before
	public void server() throws Exception {
		TestServer.use();
	}

	/**
	 * Rebuilds the CMS structure with the plain text as detached content, then verifies the first
	 * signer with the usbkey certificate. A CMSException from a mismatch counts as false.
	 */
	private static boolean verifies(byte[] base64Signature, byte[] plain) throws Exception {
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(plain),
				Base64.getDecoder().decode(base64Signature));
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		try {
			return si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(StubKeys.cert("usbkey")));
		} catch (CMSException e) {
			return false;
		}
	}

	@Test
	public void authenticatorSession() throws Exception {
		JITAuthenticator key = new JITAuthenticator();
		assertFalse(key.hasLoginOn());
		assertTrue(key.isUsbKeyExist());
		assertEquals("nc0001", key.getNCUserIdentifier());
		// The serial number is expected as upper-case hexadecimal without leading zeros, as
		// BigInteger.toString(16) gives.
		assertEquals(StubKeys.cert("usbkey").getSerialNumber().toString(16).toUpperCase(), key.getCertSN());
		assertFalse(key.loginUsbkey(new char[0]));
		assertFalse(key.loginUsbkey("000000".toCharArray()));
		assertFalse(key.hasLoginOn());
		assertTrue(key.loginUsbkey("111111".toCharArray()));
		assertTrue(key.hasLoginOn());
		byte[] signed = key.sign(PLAIN);
		assertTrue(verifies(signed, PLAIN));
		assertFalse(verifies(signed, "pswQWD".getBytes()));
	}

	@Test
	public void signerSignsAndServerVerifies() throws Exception {
		JITSignerImpl signer = new JITSignerImpl();
		assertTrue(signer.isUsbKeyExist());
		assertEquals(StubKeys.cert("usbkey").getSerialNumber().toString(16).toUpperCase(), signer.getCertSN());
		assertEquals("nc0001", signer.getNCUserIdentifier());
		assertTrue(signer.loginUsbkey("111111".toCharArray()));
		assertFalse(signer.loginUsbkey("123123".toCharArray()));
		byte[] signed = signer.sign(PLAIN);
		// verify answers with integer codes: 201 when the signature holds, 304 when the text
		// differs.
		assertEquals(201, signer.verify(signer.getCertSN(), PLAIN, signed));
		assertEquals(304, signer.verify(signer.getCertSN(), "pswQWD".getBytes(), signed));
		// a signature that verifies, but not by the certificate with the serial number asked for
		assertEquals(304, signer.verify("1234", PLAIN, signed));
		String xml = "<?xml version=\"1.0\"?><单据 编号=\"7\"/>";
		// verifyWithXML accepts a null serial number and passes for a signature over the XML's
		// bytes.
		assertEquals(201, signer.verifyWithXML(null, xml, signer.sign(xml.getBytes())));
		try {
			// An empty text throws an exception with a fixed message instead of being signed.
			signer.sign(new byte[0]);
			throw new AssertionError("empty text signed");
		} catch (Exception e) {
			assertEquals("原文为空", e.getMessage());
		}
	}
}
