package cn.com.talvevo.assp.css.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the supplier's digest helper, on the JDK's MessageDigest (names such as SHA-256).
 */
public class SecurityUtil {

	public static byte[] doDigest(InputStream in, String alg) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(alg);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			md.update(buf, 0, n);
		}
		return md.digest();
	}

	public static byte[] doDigest(byte[] data, String alg) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(alg).digest(data);
	}
}
