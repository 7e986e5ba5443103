package stubs;

import cn.com.talvevo.As.assp.dsign.DsignAs;
import cn.com.talvevo.assp.css.client.Config;

/** Test helper: the signing server stand-in in-process on a free port, and Config pointed at it. */
public final class TestServer {

	private static String url;

	private TestServer() {
	}

	/** Starts the server once, initialises DsignAs with cssconfig.properties and points it at the server. */
	public static synchronized String use() throws Exception {
		if (url == null) {
			url = "http://127.0.0.1:" + SignServer.start(0, false).getAddress().getPort() + "/cssxmlhandler";
		}
		DsignAs.init("cssconfig.properties");
		Config.getInstance().setServerURLStr(url);
		Config.getInstance().setSendMsgFormat(0);
		return url;
	}
}
