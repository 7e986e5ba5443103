/*
 * Tests RequestClientAs.sendMessage and sendByObj through their error codes, then makes one
 * signing round trip over https. Each failure must arrive as a CSSException, and only its code is
 * compared. The argument cases need no server: a null URL, a blank message, an ftp URL, port 1
 * where nothing is expected to listen, and a null object each give their own code. A hand-written
 * socket server returns a cut-off chunked reply, showing that a broken body is reported apart from
 * a refused connection. The https case starts SignServer with its https flag and points the shared
 * Config at it.
 */
package cn.com.talvevo.As.assp.css.client.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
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

	/**
	 * Fails the test if sendMessage returns at all; every call here passes the same empty third
	 * argument.
	 */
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
		// A well-formed request to a closed port gets a code apart from the argument errors above.
		// The blank message on the same port gave -10702202 instead, so the arguments are checked
		// before any connection is tried.
		assertCode("-10702003", new URL("http://127.0.0.1:1/"), "<a/>");
		try {
			RequestClientAs.sendByObj(new URL("http://127.0.0.1:1/"), null);
			fail("sent");
		} catch (CSSException e) {
			assertEquals("-10702005", e.getCode());
		}
	}

	@Test
	public void reportsABrokenReplyAndUsesTheHttpsDefaultPort() throws Exception {
		// https without a port goes to 443, where nothing listens here
		assertCode("-10702011", new URL("https://127.0.0.1/cssxmlhandler"), "<a/>");
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					byte[] buf = new byte[8192];
					// Keeps reading until the request body's closing tag has arrived, because one
					// read may return only part of the request.
					for (String req = ""; !req.endsWith("<a/>");) {
						req += new String(buf, 0, s.getInputStream().read(buf), "UTF-8");
					}
					// the reply breaks off after its first chunk
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n<ok>\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// The chunk header promises a body that never comes. The code differs from the
			// -10702011 of the refused https connection above.
			assertCode("-10702020", new URL("http://127.0.0.1:" + server.getLocalPort() + "/"), "<a/>");
		}
	}

	@Test
	public void signsAndVerifiesOverHttps() throws Exception {
		TestServer.use();
		HttpServer https = SignServer.start(0, true);
		try {
			// Config is a shared singleton, so this https URL stays set until the next
			// TestServer.use resets it.
			Config.getInstance().setServerURLStr("https://127.0.0.1:" + https.getAddress().getPort() + "/cssxmlhandler");
			DSignClientAs client = new DSignClientAs();
			byte[] src = "https 原文".getBytes();
			assertTrue(client.verifySign(src, client.doSign(src, false, true, false, "SHA-256", "")));
		} finally {
			https.stop(0);
		}
	}
}
