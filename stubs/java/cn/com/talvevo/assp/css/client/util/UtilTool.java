package cn.com.talvevo.assp.css.client.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the supplier's conversion helpers.
 */
public class UtilTool {

	/** The decimal number in the text, or the default when there is none. */
	public static long convertStr2Long(String text, long defaultValue) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/** The non-empty parts of the text between separators; none for a null or empty text. */
	public static String[] splitStr(String text, String separator) {
		ArrayList<String> parts = new ArrayList<String>();
		if (text != null) {
			for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
				if (part.trim().length() > 0) {
					parts.add(part.trim());
				}
			}
		}
		return parts.toArray(new String[0]);
	}

	public static ArrayList convertStrArrayToList(String[] items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	/** Base64 text from its bytes, without the line breaks and spaces it may carry. */
	public static String convertBase64(byte[] base64) {
		return processBase64Code(new String(base64));
	}

	/** Base64 text without line breaks and spaces. */
	public static String processBase64Code(String base64) {
		return base64.replaceAll("\\s", "");
	}
}
