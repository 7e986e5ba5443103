package cn.com.talvevo.assp.css.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Stand-in for the supplier's client configuration: a singleton that loads a properties file
 * whose keys are named after the getters (ServerURL, Timeout, ConnectTimeOut, State, ...).
 */
public class Config {

	private static final Config INSTANCE = new Config();

	private final Properties props = new Properties();

	private Config() {
	}

	public static Config getInstance() {
		return INSTANCE;
	}

	/** Loads the properties file (UTF-8); the flag is accepted and not used. */
	public synchronized void loadConfig(String file, boolean reload) throws CSSException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException | RuntimeException e) {
			throw new CSSException("-10700101", Config.class.getName() + ".loadConfig", "读取配置文件失败："
					+ file, e.toString());
		}
		props.clear();
		props.putAll(p);
	}

	private String get(String key) {
		return props.getProperty(key, "").trim();
	}

	private int getInt(String key) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getServerURLStr() {
		return get("ServerURL");
	}

	public void setServerURLStr(String url) {
		props.setProperty("ServerURL", url);
	}

	/** The ServerURL as a URL; null when it is empty or malformed. */
	public URL getServerUrl() {
		try {
			return new URL(getServerURLStr());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getTimeout() {
		return get("Timeout");
	}

	public String getConnectTimeOut() {
		return get("ConnectTimeOut");
	}

	public String getState() {
		return get("State");
	}

	public void setState(String state) {
		props.setProperty("State", state);
	}

	public String getLocalInitClass() {
		return get("LocalInitClass");
	}

	public String getLocalFilePath() {
		return get("LocalFilePath");
	}

	public String getLocalClassFilePath() {
		return get("LocalClassFilePath");
	}

	public String getCertAlias() {
		return get("CertAlias");
	}

	public String getEncAlg() {
		return get("EncAlg");
	}

	public String getDigestAlg() {
		return get("DigestAlg");
	}

	public String getBaseInfo() {
		return get("BaseInfo");
	}

	public String getCertBaseInfo() {
		return get("CertBaseInfo");
	}

	public String getCertExtendInfo() {
		return get("CertExtendInfo");
	}

	public String getTsaCertBaseInfo() {
		return get("TsaCertBaseInfo");
	}

	/** 0: XML messages, 1: serialized objects. */
	public int getSendMsgFormat() {
		return getInt("SendMsgFormat");
	}

	public void setSendMsgFormat(int format) {
		props.setProperty("SendMsgFormat", String.valueOf(format));
	}

	public boolean isPrintLog() {
		return Boolean.parseBoolean(get("PrintLog"));
	}

	public int getEnvelopType() {
		return getInt("EnvelopType");
	}
}
