package cn.com.talvevo.assp.dsign.jni;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import stubs.StubKeys;

/**
 * Stand-in for the USB key's native library: a plain device stand-in in pure Java, no native code.
 * The key holds one certificate, the keystore entry "usbkey". The state (selected certificate,
 * last error code) is kept per instance; the handle is only a number.
 */
public class DSignJNI {

	public static final long OK = 0;
	public static final long ERR_CERT_NOT_FOUND = -10001;
	public static final long ERR_NO_CERT_SELECTED = -10002;
	public static final long ERR_INFO_TYPE = -10003;
	public static final long ERR_PIN = -10004;
	public static final long ERR_SIGN = -10005;

	private static final String KEY_ALIAS = "usbkey";
	private static final AtomicLong HANDLES = new AtomicLong();

	private X509Certificate selected;
	private long lastError;

	public long DoInit() {
		lastError = OK;
		return HANDLES.incrementAndGet();
	}

	public long SetCertChooseType(long handle, int type) {
		return lastError = OK;
	}

	public long SetCSP(long handle, String csp) {
		return lastError = OK;
	}

	/**
	 * Selects the key's certificate when every attribute of each non-empty criterion is one of its
	 * subject's (spaces ignored).
	 */
	public long SetCert(long handle, String store, String a, String b, String c, String d, String e) {
		selected = null;
		if (!"SC".equals(store)) {
			return lastError = ERR_CERT_NOT_FOUND;
		}
		X509Certificate cert;
		try {
			cert = StubKeys.cert(KEY_ALIAS);
		} catch (Exception ex) {
			return lastError = ERR_CERT_NOT_FOUND;
		}
		if (cert == null) {
			return lastError = ERR_CERT_NOT_FOUND;
		}
		List<String> subject = attributes(cert.getSubjectX500Principal().toString());
		for (String criterion : new String[] { a, b, c, d, e }) {
			if (criterion != null && !criterion.isEmpty() && !subject.containsAll(attributes(criterion))) {
				return lastError = ERR_CERT_NOT_FOUND;
			}
		}
		selected = cert;
		return lastError = OK;
	}

	/** The attributes of a DN such as "CN = a, T=b", spaces removed: [CN=a, T=b]. */
	private static List<String> attributes(String dn) {
		return Arrays.asList(dn.replace(" ", "").split(","));
	}

	public long SetPIN(long handle, String pin) {
		String right = System.getProperty("usbkey.pin", "111111");
		return lastError = right.equals(pin) ? OK : ERR_PIN;
	}

	/** Type 0: the subject DN, the title written as T; type 2: the serial number in uppercase hex. */
	public String GetCertInfo(long handle, String store, int type, String ext) {
		if (selected == null) {
			lastError = ERR_NO_CERT_SELECTED;
			return "";
		}
		if (type == 0) {
			lastError = OK;
			return selected.getSubjectX500Principal().toString();
		}
		if (type == 2) {
			lastError = OK;
			return selected.getSerialNumber().toString(16).toUpperCase();
		}
		lastError = ERR_INFO_TYPE;
		return "";
	}

	/** The Base64 text of a detached PKCS#7 signature of the plain text (default charset). */
	public String DetachSignStr(long handle, String ext, String plain) {
		if (selected == null) {
			lastError = ERR_NO_CERT_SELECTED;
			return "";
		}
		try {
			String result = Base64.getEncoder().encodeToString(StubKeys.cmsSignDetached(KEY_ALIAS, plain.getBytes()));
			lastError = OK;
			return result;
		} catch (Exception ex) {
			lastError = ERR_SIGN;
			return "";
		}
	}

	public long GetErrorCode(long handle) {
		return lastError;
	}

	public String GetErrorMessage(long handle, long code) {
		if (code == OK) {
			return "成功";
		} else if (code == ERR_CERT_NOT_FOUND) {
			return "未找到符合条件的证书";
		} else if (code == ERR_NO_CERT_SELECTED) {
			return "未选择证书";
		} else if (code == ERR_INFO_TYPE) {
			return "不支持的证书信息类型";
		} else if (code == ERR_PIN) {
			return "PIN码错误";
		} else if (code == ERR_SIGN) {
			return "签名失败";
		}
		return "未知错误：" + code;
	}
}
