package cn.com.talvevo.assp.css.client.log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the supplier's error table: the description of an error code.
 */
public class ErrorProcess {

	/** The description of a server error that the table does not know. */
	public static final String vDefServerInfo = "服务器处理失败";
	/** The code of a signature that does not verify. */
	public static final String vVerifyFailErrNo = "-10701103";

	private static final ErrorProcess INSTANCE = new ErrorProcess();

	private final Map<String, String> table = new HashMap<String, String>();

	private ErrorProcess() {
		table.put(vVerifyFailErrNo, "验证签名失败");
		table.put("-10709001", "请求报文不合法");
		table.put("-10709002", "证书不存在");
		table.put("-10709003", "签名失败");
		table.put("-10709004", "制作信封失败");
		table.put("-10709005", "解信封失败");
	}

	public static ErrorProcess getInstance() {
		return INSTANCE;
	}

	/** The description of the code, or the given default when the table does not know it. */
	public String getErrDesc(String code, String defaultDesc) {
		String desc = code == null ? null : table.get(code);
		return desc == null ? defaultDesc : desc;
	}
}
