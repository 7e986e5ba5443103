/*
 * Tests CustomClient, built from the configuration file. PBC_Encrypt seals a file into a P1
 * signature package, and PBC_Decrypt opens it into a DsignAs that carries the error code. The
 * round trip uses 5000 random bytes from a fixed seed, so the content is the same on every run.
 * Failures do not throw: PBC_Encrypt returns a SignResult with null sign data, and no output file
 * is written in the cases checked. updateInstitution returns null for an unknown certificate name.
 */
package cn.com.talvevo.custom.vstk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.talvevo.As.assp.dsign.DsignAs;
import cn.com.talvevo.new_vstk.Bean.SignResult;
import stubs.TestServer;

/** CustomClient: files sealed inside a P1 signature package and opened again; a certificate's institution. */
public class CustomClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void server() throws Exception {
		TestServer.use();
	}

	@Test
	public void sealsAndOpensAFile() throws Exception {
		byte[] content = new byte[5000];
		new Random(7).nextBytes(content);
		File in = tmp.newFile("in.bin");
		Files.write(in.toPath(), content);
		File sealed = new File(tmp.getRoot(), "sealed.p1");
		File out = new File(tmp.getRoot(), "out.bin");
		CustomClient client = new CustomClient("cssconfig.properties");
		// The last two arguments are certificate names. The failure test below shows the fourth
		// one is used for the envelope.
		SignResult sr = client.PBC_Encrypt(in.getPath(), sealed.getPath(), "usbkey", "usbkey");
		assertNotNull(sr.getSignData());
		DsignAs ds = client.PBC_Decrypt(sealed.getPath(), out.getPath(), "usbkey");
		assertEquals(0, ds.getErrorCode());
		assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		// a package checked against another certificate is not opened
		File other = new File(tmp.getRoot(), "other.bin");
		// The output file must not be created at all, so nothing partial is written when the check
		// fails.
		client.PBC_Decrypt(sealed.getPath(), other.getPath(), "server");
		assertFalse(other.exists());
	}

	@Test
	public void signingFailuresGiveErrorResults() throws Exception {
		File in = tmp.newFile("a.txt");
		Files.write(in.toPath(), "a".getBytes());
		CustomClient client = new CustomClient("cssconfig.properties");
		File out = new File(tmp.getRoot(), "b");
		// An unknown name in the third argument alone is enough for null sign data.
		assertNull(client.PBC_Encrypt(in.getPath(), out.getPath(), "nobody", "").getSignData());
		// no envelope for an unknown certificate, so no package and no file
		assertNull(client.PBC_Encrypt(in.getPath(), out.getPath(), "usbkey", "nobody").getSignData());
		assertFalse(out.exists());
		// a file that is not there
		assertNull(client.PBC_Encrypt(new File(tmp.getRoot(), "none").getPath(), out.getPath(), "usbkey", "usbkey")
				.getSignData());
	}

	@Test
	public void updatesInstitutionOfKnownCertificateOnly() {
		CustomClient client = new CustomClient("cssconfig.properties");
		assertNotNull(client.updateInstitution("usbkey", "示例单位财务部"));
		assertNull(client.updateInstitution("nobody", "示例单位财务部"));
	}
}
