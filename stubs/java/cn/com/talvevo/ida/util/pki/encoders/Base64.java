package cn.com.talvevo.ida.util.pki.encoders;

/**
 * Stand-in for the supplier's Base64 encoder, on java.util.Base64.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
