package cn.com.talvevo.As.assp.css.client.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.com.talvevo.As.assp.dsign.DSignClientAs;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import stubs.SignServer;
import stubs.TestServer;

/** The transports: argument errors, and a signing round trip over https. */
public class RequestClientAsTest {

	private static void assertCode(String code, URL url, String xml) {
		try {
			RequestClientAs.sendMessage(url, xml, "");
			fail("sent");
		} catch (CSSException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void refusesMissingUrlMessageAndUnknownProtocol() throws Exception {
		assertCode("-10702201", null, "<a/>");
		assertCode("-10702202", new URL("http://127.0.0.1:1/"), " ");
		assertCode("-10702203", new URL("ftp://127.0.0.1/"), "<a/>");
		assertCode("-10702003", new URL("http://127.0.0.1:1/"), "<a/>");
		try {
			RequestClientAs.sendByObj(new URL("http://127.0.0.1:1/"), null);
			fail("sent");
		} catch (CSSException e) {
			assertEquals("-10702005", e.getCode());
		}
	}

	@Test
	public void signsAndVerifiesOverHttps() throws Exception {
		TestServer.use();
		HttpServer https = SignServer.start(0, true);
		try {
			Config.getInstance().setServerURLStr("https://127.0.0.1:" + https.getAddress().getPort() + "/cssxmlhandler");
			DSignClientAs client = new DSignClientAs();
			byte[] src = "https 原文".getBytes();
			assertTrue(client.verifySign(src, client.doSign(src, false, true, false, "SHA-256", "")));
		} finally {
			https.stop(0);
		}
	}
}
