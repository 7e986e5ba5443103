package cn.com.talvevo.assp.css.client.util;

/**
 * Stand-in for the supplier's common checks.
 */
public class CommUtil {

	public static boolean isNull(byte[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isNull(String text) {
		return text == null || text.trim().length() == 0;
	}
}
