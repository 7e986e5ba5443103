/*
 * Checks both adapters the same way against the in-process server. A string signature verifies for
 * its text and fails for any other, and decode after encode gives the text back. ICAForObmImpl is
 * used through its ICAForObm interface and ICACertsImpl directly.
 */
package nc.itf.obm.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import dalritix.common.security.ICACertsImpl;
import stubs.TestServer;

/** The two adapters: detached signatures and envelopes of strings, through the signing server. */
public class AdaptersTest {

	private static final String TEXT = "付款单 No.2026-12 金额 100.00";

	@Before
	public void server() throws Exception {
		TestServer.use();
	}

	@Test
	public void icaForObmSignsVerifiesSealsAndOpens() throws Exception {
		ICAForObm ca = new ICAForObmImpl();
		String signed = ca.sign(TEXT);
		assertNotNull(signed);
		assertTrue(ca.verify(TEXT, signed));
		// Appending one character is enough to fail.
		assertFalse(ca.verify(TEXT + "0", signed));
		assertEquals(TEXT, ca.decode(ca.encode(TEXT)));
	}

	@Test
	public void icaCertsSignsVerifiesSealsAndOpens() throws Exception {
		ICACertsImpl ca = new ICACertsImpl();
		String signed = ca.sign(TEXT);
		assertTrue(ca.verify(TEXT, signed));
		assertFalse(ca.verify("另一段文字", signed));
		assertEquals(TEXT, ca.decode(ca.encode(TEXT)));
	}
}
