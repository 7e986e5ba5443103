/*
 * Client-side entry point for a signing service; each instance keeps an error code and message,
 * which most operations reset at the start and getErrorCode and getErrorMessage read back. The
 * configuration is static and shared by all instances, so it must be set by init, setConfig or
 * DSignAs before any operation that reads it. init loads it once and, when the state is local,
 * loads and starts a local module by reflection. The envelope calls use the same state to choose
 * between reflective local classes and the DSignClientAs network client, while detached signing
 * always goes through the network client. The large-packet sign and verify methods split the
 * source text into chunks and send an Init, Update and Final sequence through
 * DSignMultHttpClientAs, passing the hashValue from each reply into the next request.
 */
package cn.com.talvevo.As.assp.dsign;

import cn.com.talvevo.As.assp.css.client.communication.DSignMultHttpClientAs;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.Constants;
import cn.com.talvevo.assp.css.client.ResultSet;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;
import cn.com.talvevo.assp.css.util.parser.EnvelopSimpResponseParser;
import cn.com.talvevo.assp.dsign.ProjectExte;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DsignAs {

	private static final Log LOGGER = LogFactory.getLog(DsignAs.class);

	// 配置信息
	private static Config config = null;

	// CSS是否已经被初始化标志
	private static boolean IS_INITED = false;

	// 错误信息
	private long longErrCode = 0;// 错误码
	private String strErrMsg = null;

	// 接口基本信息
	private ResultSet rs = new ResultSet();
	/**
	 * Network client used for signing, verification and the network-mode envelope calls; only
	 * DSignAs replaces it.
	 */
	private DSignClientAs dsclient = new DSignClientAs();

	private String digestAlgID = null;// 摘要算法ID

	private String plainData = ""; // 拼接后的签名结果
	private byte[] plainByteData = null;
	public byte[] bigPlainData = null;

	private String rndigestAlgID = "";
	private byte[] filePlainData = null;
	private String fileName = "";

	private static final String VERSION_REQ_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><DSignContext Version =\"2.0\"><Request svcid=\"doDigest\"><ParaInfo><PlainText>cGxhaW5UZXh0VGVzdA==</PlainText><DigestALG>MD5</DigestALG></ParaInfo></Request></DSignContext>";

	public byte[] getPlainByteData() {
		return plainByteData;
	}

	public void setPlainByteData(byte[] plainByteData) {
		this.plainByteData = plainByteData;
	}

	/**
	 * Setting false lets the next init reload the configuration; setting true makes init skip
	 * loading and simply return true.
	 */
	public static void setIS_INITED(boolean is_inited) {
		IS_INITED = is_inited;
	}

	public void setFilePlainData(byte[] filePlainData) {
		this.filePlainData = filePlainData;
	}

	public byte[] getFilePlainData() {
		return this.filePlainData;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getPlainData() {
		return plainData;
	}

	public void setPlainData(String plainData) {
		this.plainData = plainData;
	}

	public static Config getConfig() {
		return config;
	}

	/**
	 * Replaces the configuration shared by every instance; init creates one only while it is still
	 * null.
	 */
	public static void setConfig(Config config) {
		DsignAs.config = config;
	}

	/**
	 * Declared void, this is an ordinary method rather than a constructor, so it runs only when
	 * called. It then rebuilds the client and result set, points the shared config at the Config
	 * singleton without loading a file, and sets Constants.BUSINESS_TYPE.
	 */
	public void DSignAs() {
		this.dsclient = new DSignClientAs();
		this.config = Config.getInstance();
		this.rs = new ResultSet();
		Constants.BUSINESS_TYPE = ProjectExte.updateBigDateType();
	}

	/**
	 * 初始化方法
	 * 
	 * @param configFile
	 *            字符串的初始化文件路径
	 * @return 成功返回true,失败返回false
	 */
	public static boolean init(String configFile) {
		// 同步
		synchronized (DsignAs.class) {
			// Once IS_INITED is true, later calls return true without reloading, whatever file is
			// passed; a failed call returns false and leaves the flag unset, so the next call
			// tries again.
			if (!IS_INITED) {
				try {
					if (config == null) {
						config = Config.getInstance();
					}
					config.loadConfig(configFile, false); // 加载配置文件
					// 获取运行模式，当state=local时，进行本地安全模块的初始化。
					String state = config.getState();

					// Any state other than local, including null or empty, skips local setup and
					// leaves network mode in effect.
					if (state != null && !state.equals("")) {
						// 本地模式
						if (state.equals("local")) {// 本地版的初始化
							String localInitClass = config.getLocalInitClass();
							String filePash = config.getLocalFilePath();
							String classPath = config.getLocalClassFilePath();
							Object o = null;
							try {
								// If loading the class fails, o stays null, the state is cleared and
								// the network mode is used.
								o = Class.forName(localInitClass).newInstance();
							} catch (InstantiationException e) {
								config.setState("");
								LOGGER.error("errorMessageNumber: -10709970 errorMessage: 类加载失败", e);
							} catch (ClassNotFoundException e) {
								LOGGER.error("errorMessageNumber: -10709972 errorMessage: 没有找到class类路径", e);
								config.setState("");
							} catch (IllegalAccessException e) {
								config.setState("");
								LOGGER.error("errorMessageNumber: -10709970 errorMessage: 类加载失败", e);
							}
							// The loaded class must have a public init(String, String), which is
							// called with the local file path and then the class file path; lookup
							// or invoke failures reach the outer catches and return false.
							if (o != null) {
								Class[] argTypes = new Class[] { String.class, String.class };
								Method method = o.getClass().getMethod("init", argTypes);
								Object[] argsOne = new Object[] { filePash, classPath };
								method.invoke(o, argsOne);
							}
						}

					}
				} catch (CSSException e) {
					LOGGER.error("errorMessageNumber: -10709975 errorMessage: 加载配置文件失败", e);
					return false;
				} catch (SecurityException e) {
					LOGGER.error("errorMessageNumber: -10709973 errorMessage: 初始化方法时，方法名或参数错误", e);
					return false;
				} catch (NoSuchMethodException e) {
					LOGGER.error("errorMessageNumber: -10709973 errorMessage: 初始化方法时，方法名或参数错误", e);
					return false;
				} catch (IllegalArgumentException e) {
					LOGGER.error("errorMessageNumber: -10709974 errorMessage: 执行初始化方法时出现异常", e);
					return false;
				} catch (InvocationTargetException e) {
					LOGGER.error("errorMessageNumber: -10709974 errorMessage: 执行初始化方法时出现异常", e);
					return false;
				} catch (IllegalAccessException e) {
					LOGGER.error("errorMessageNumber: -10709970 errorMessage: 类加载失败", e);
					return false;
				}

				// Also reached when the local class could not be loaded, because that case only
				// clears the state to network mode.
				IS_INITED = true;
			}
		}

		return IS_INITED;
	}

	/**
	 * 以给定的配置文件初始化，同init
	 * 
	 * @param configFile
	 *            字符串的初始化文件路径
	 * @return 成功返回true,失败返回false
	 */
	public boolean initConfig(String configFile) {
		return init(configFile);
	}

	/**
	 * 分离式签名（PKCS#7，带证书不带原文）
	 * 
	 * @param certAlias
	 *            签名证书别名（应用标识），空串为服务器默认证书
	 * @param plain
	 *            原文
	 * @return 成功返回Base64格式的签名结果，失败返回null
	 */
	public String detachSign(String certAlias, byte[] plain) {
		this.longErrCode = 0;
		this.strErrMsg = null;
		try {
			// The sign flags are fixed and the digest algorithm comes from the shared config;
			// Base64 text is built with the platform default charset.
			byte[] signedData = dsclient.doSign(plain, false, true, false, config.getDigestAlg(), certAlias);
			return new String(Base64.encode(signedData));
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			strErrMsg = e.getDescription();
			return null;
		}
	}

	/**
	 * 验证分离式签名
	 * 
	 * @param signedBase64Text
	 *            Base64格式的签名结果
	 * @param plain
	 *            原文
	 * @return 验证通过返回0，失败返回错误码
	 */
	public long verifyDetachedSign(byte[] signedBase64Text, byte[] plain) {
		this.longErrCode = 0;
		this.strErrMsg = null;
		try {
			// The signature bytes become a String and are Base64-decoded first; success is just
			// the absence of a CSSException, which leaves longErrCode at 0.
			dsclient.verifySign(plain, Base64.decode(new String(signedBase64Text)));
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			strErrMsg = e.getDescription();
		}
		return longErrCode;
	}

	/**
	 * 获取错误码
	 * 
	 * @return 长整型的错误码
	 */
	public long getErrorCode() {
		return longErrCode;
	}

	/**
	 * 获取错误信息
	 * 
	 * @return 错误信息
	 */
	public String getErrorMessage() {
		return strErrMsg;
	}

	/**
	 * 设定算法（不做任何处理）
	 * 
	 * @param strSignType
	 *            签名时所使用的摘要算法，示例："MD5","SHA1","SHA256",...
	 * @param strEncType
	 *            签名时所使用的签名算法，示例："RSA","DSA",...
	 * @return 始终返回 0
	 */
	public long setAlgorithm(String strSignType, String strEncType) {
		return 0;
	}

	/**
	 * 获取字符串格式的签名结果
	 * 
	 * @return 成功返回字符串格式签名结果，失败返回空
	 */
	public String getData() {
		// Only decryptEnvelop and setPlainData assign plainData, so none of the signing methods
		// here fill it.
		return this.plainData;
	}

	/**
	 * 获取byte[]格式的签名结果
	 * 
	 * @return 成功返回byte格式签名结果，失败返回空
	 */
	public byte[] getByteData() {
		return this.plainByteData;
	}

	public String getRndigestAlgID() {
		return this.rndigestAlgID;
	}

	/**
	 * SendRequest 报文流转
	 * 
	 * @param ms
	 *            输入报文流
	 * 
	 * @param requestsvcid
	 *            请求业务名称
	 * @return 输出报文流
	 */

	public String httpclientattachSign(String ms, String requestsvcid) {
		// Each call clears the error state first; an IOException sets it and comes back as a
		// failure reply.
		this.longErrCode = 0;
		this.strErrMsg = null;
		String strRtnValue = "";
		// The URL is read from the shared config on each call; the sender can also return its own
		// failure reply for a signMethod it does not accept, without contacting the server.
		String urlStr = config.getServerURLStr();
		DSignHttpClientAs dshc = new DSignHttpClientAs();
		try {
			strRtnValue = dshc.SendRequest(urlStr, ms, requestsvcid);

		} catch (IOException e) {
			e.printStackTrace();
			strRtnValue = sendFailure();
		}
		return strRtnValue;
	}

	/**
	 * 记录发送请求失败的错误码和错误信息
	 * 
	 * @return 服务端失败应答格式的报文
	 */
	private String sendFailure() {
		// The reply begins with respValue=1, the same failure marker that the multi-packet loops
		// test for, so callers can treat it like a failure reply from the server.
		this.longErrCode = UtilTool.convertStr2Long("-10702011", -10700000L);
		this.strErrMsg = "发送请求失败！";
		return "respValue=1&errorMsg=" + this.longErrCode + ":" + this.strErrMsg;
	}

	/**
	 * 制作信封功能
	 * 
	 * @param strCertAlias
	 *            为字符串格式的证书别名数组，示例：{ "RSACEProtect", "RSASignProtect", }
	 * @param bOrgData
	 *            为byte格式的待加密数据，示例："iwuchngkj"
	 * @return 字符串格式的信封结果
	 */
	public String encryptEnvelop(String[] strCertAlias, byte[] bOrgData) {
		String envelopData = null; // 字符串格式的信封结果
		byte[] envelopConet = null; // byte格式的信封结果
		this.longErrCode = 0;
		this.strErrMsg = null;
		EnvelopResponseSet eResSet = new EnvelopResponseSet();
		String serverResponseXml = null;// 服务器响应XML

		// Empty data stops here, before any alias or algorithm lookup.
		if (CommUtil.isNull(bOrgData)) {
			longErrCode = UtilTool.convertStr2Long("-10709370", -10700000L);
			strErrMsg = "制作信封业务失败，原文为空";
			return "";
		}

		if (strCertAlias == null || strCertAlias.length <= 0) // 如果输入的为空，则采用配置文件中列出的证书别名，可以是多份
		{
			String cas = config.getCertAlias();
			if (CommUtil.isNull(cas)) // 判断证书别名是否为空
			{
				longErrCode = UtilTool.convertStr2Long("-10703102", -10700000L);
				strErrMsg = "参数不合法，证书别名输入为空！";
				return "";
			}
			// Example: a configured value of a;b gives two aliases, so one envelope is made for
			// several certificates.
			strCertAlias = cas.split(";"); // 解析存在配置文件中的证书别名
		}

		// encAlg is null at this point, so the configured encryption algorithm is always used.
		String encAlg = null;
		if (CommUtil.isNull(encAlg)) // 如果没有传入加密算法则采用默认算法
		{
			encAlg = config.getEncAlg(); // 获取配置中的加密算法名
		}

		String state = config.getState();
		// Null or empty state, and any value other than local, go straight to the network path.
		if (state != null && !state.equals("")) {
			// 本地模式
			if (state.equals("local")) {
				// In local mode every outcome returns from this block, so the network path below
				// is never reached.
				try {
					String methodName = "encryptEnvelop";
					String localSignProtoClass = "cn.com.talvevo.assp.local.envelop.EnvelopSign";
					Object o = null;
					o = Class.forName(localSignProtoClass).newInstance();
					// A lookup or invoke failure ends in the generic -10709371 error.
					Class[] argTypes2 = new Class[] { String[].class, byte[].class, String.class };
					Method method = o.getClass().getMethod(methodName, argTypes2);
					Object[] argsOne = new Object[] { strCertAlias, bOrgData, encAlg };
					rs = (ResultSet) (method.invoke(o, argsOne));
					// A failed local result returns null, while the other failure paths return the
					// empty string.
					if (!rs.isSucceed()) // 根据ResultSet是否成功完成解析制作信封数据以及错误码
					{
						longErrCode = UtilTool.convertStr2Long(rs.getErrcode(), -10700000L);
						strErrMsg = rs.getErrDesc();
						return envelopData;
					}
					envelopConet = rs.getPlainData(); // 读取返回结果中的数据，并把它转为字符串格式
					envelopData = new String(Base64.encode(envelopConet));
					return envelopData;
				} catch (Exception e) {
					longErrCode = UtilTool.convertStr2Long("-10709371",
							-10700000L);
					strErrMsg = "制作信封业务失败";
					return "";

				}
			}

		}

		// 网络模式
		try {
			// Aliases, data and algorithm go to the server, and its reply XML is parsed for the
			// envelope text or an error code.
			serverResponseXml = dsclient.makeEnvelop(strCertAlias, bOrgData, encAlg); // 调用DSignClient中的makeEnvelop方法
			// A null or empty server reply is a failure.
			if (serverResponseXml != null && serverResponseXml.length() > 0) // 如果相应XML不为空，则对其进行解析
			{
				EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();
				eResSet = esrp.parserXML(serverResponseXml);
				// On success envelopData holds the parsed text and falls through to the final
				// return.
				if (eResSet.isSucceed()) {
					envelopData = eResSet.getEnvelopData();
				} else {
					longErrCode = UtilTool.convertStr2Long(
							eResSet.getErrCode(), -10700000L);
					strErrMsg = eResSet.getErrDisc();
					return "";
				}
			} else {
				// This is caught just below, which stores its code and description and returns the
				// empty string.
				throw new CSSException("-10709371", "DsignAs.encryptEnvelop", "制作信封业务失败");
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			strErrMsg = e.getDescription();
			return "";
		} catch (Exception e) {
			// Any other exception, including runtime errors from parsing, is logged and reported
			// as -10709371.
			LOGGER.error(e.getMessage(), e);
			longErrCode = UtilTool.convertStr2Long("-10709371", -10700000L);
			strErrMsg = "制作信封业务失败";
			return "";
		}

		return envelopData;
	}

	/**
	 * 
	 * 解开信封，并将解出的原文存入filePlainData、plainByteData和plainData（getData）。
	 * 
	 * @param bEnvelop
	 *            要解开的信封,byte格式，
	 * @return 成功，返回0; 失败，返回错误码
	 */
	public long decryptEnvelop(byte[] bEnvelop) {
		// This method does not reset longErrCode and strErrMsg at the start, so after a success
		// they still hold the previous call's values; only a zero return shows success.
		long lRtnValue = 0;

		this.rs.clear(); // 清空ResultSet

		try {
			// An empty envelope is rejected before any mode is chosen.
			if (CommUtil.isNull(bEnvelop)) {
				this.longErrCode = UtilTool.convertStr2Long("-10709372",
						-10700000L);
				this.strErrMsg = "解信封业务失败，信封结果为空";
				return this.longErrCode;
			}
			String state = config.getState();
			if (state != null && !state.equals("")) {
				// 本地模式
				if (state.equals("local")) {
					// A failure to load, find or invoke the local decrypt class returns -10709373
					// straight away.
					try {
						String methodName = "decryptEnvelop";
						String localSignProtoClass = "cn.com.talvevo.assp.local.envelop.VerifyEnvelopSign";
						Object o = null;
						o = Class.forName(localSignProtoClass).newInstance();
						Class[] argTypes2 = new Class[] { byte[].class };
						Method method = o.getClass().getMethod(methodName, argTypes2);
						Object[] argsOne = new Object[] { bEnvelop };
						rs = (ResultSet) (method.invoke(o, argsOne));
					} catch (Exception e) {
						longErrCode = UtilTool.convertStr2Long("-10709373",
								-10700000L);
						strErrMsg = "解信封业务失败";
						return longErrCode;
					}
				}

			}
			// 网络模式
			if (!"local".equals(state)) {
				// Runs for every state except local, including null, so both modes reach the
				// shared result check below with rs set.
				this.rs = this.dsclient.unEnvelop(bEnvelop); // 调用DSClient中的unEnvelop方法来解析信封，并将结果储存在ResultSet中
			}
			if (!this.rs.isSucceed()) // 根据ResultSet中的相应码判断是否处理正确。
			{
				this.longErrCode = UtilTool.convertStr2Long(rs.getErrcode(),
						10700000L);
				this.strErrMsg = this.rs.getErrDesc();
				return this.longErrCode;
			}

			// On success the plaintext goes to filePlainData, plainByteData and plainData (getData).
			byte[] plaindata = Base64.decode(this.rs.getBase64PlainData());
			this.setFilePlainData(plaindata);
			this.setPlainByteData(plaindata);
			this.setPlainData(new String(plaindata));
		} catch (Exception e) {
			this.longErrCode = UtilTool.convertStr2Long("-10709373",
					-10700000L);
			this.strErrMsg = "解信封业务失败";
			return this.longErrCode;
		}

		// Reached only after the three fields are filled, so 0 means the plaintext is available
		// from the getters.
		return lRtnValue;
	}

	/**
	 * 大包生成数字签名和对消息进行签名
	 * 
	 * @param ms
	 *            ms为p7签名串
	 * @param sourceData
	 *            原始数据
	 * @param package_size
	 *            每次传输的包大小，KB为单位
	 * @param requestsvcid
	 *            业务名称
	 */
	public String multHttpClientP1Sign(String ms, String sourceData, String package_size, String requestsvcid) {
		// ms must be &-separated, with signerPublicKey in its second field and signerID in its
		// fourth; fewer than four fields throws ArrayIndexOutOfBoundsException, which is not
		// caught here.
		this.longErrCode = 0;
		this.strErrMsg = null;
		// Only SignDataReq selects the SignData step names; any other requestsvcid, including
		// null, uses the SignMessage names.
		String[] multTransferStatus = new String[3];
		// 大包流程开始
		if ("SignDataReq".equals(requestsvcid)) {
			multTransferStatus[0] = "SignDataInit";
			multTransferStatus[1] = "SignDataUpdate";
			multTransferStatus[2] = "SignDataFinal";
		} else {
			multTransferStatus[0] = "SignMessageInit";
			multTransferStatus[1] = "SignMessageUpdate";
			multTransferStatus[2] = "SignMessageFinal";
		}
		String rtnValue = "";
		String respValue = "";
		String hashValue = "";
		String certId = "";
		// The signerID value from the fourth field, later sent in Final as keyIndex; it stays
		// empty when no value follows.
		if ((ms.split("&")[3].split("signerID=")).length > 1) {
			certId = ms.split("&")[3].split("signerID=")[1];
		}
		// The signerPublicKey value from the second field, sent later as keyValue.
		String signerPublicKey = "";
		if ((ms.split("&")[1].split("signerPublicKey=")).length > 1) {
			signerPublicKey = ms.split("&")[1].split("signerPublicKey=")[1];
		}
		// 这里取每包长度
		int size = (Integer.parseInt(package_size)) * 1024;
		// Example: a 2500-character source with package_size "1" gives size 1024 and count 3.
		// Exact multiples add one more chunk, so 2048 characters also give count 3, and the last
		// chunk is empty.
		int count = (sourceData.length() / size) + 1;
		// size is package_size times 1024, counted in characters, not bytes. A non-numeric
		// package_size throws NumberFormatException and 0 makes the division throw
		// ArithmeticException; neither is caught.
		String[] dataArray = new String[count];
		// Every chunk except the last is exactly size characters, and the last takes whatever
		// remains.
		if (count != 1) {
			for (int i = 0; i < count; i++) {
				if (i == (count - 1)) {
					dataArray[i] = sourceData.substring(i * size, sourceData.length());
				} else {
					dataArray[i] = sourceData.substring(i * size, (i * size) + size);
				}			
			}
		} else {
			// A source shorter than size goes whole in a single Init.
			dataArray[0] = sourceData;
		}
		// 大包流程
		DSignMultHttpClientAs dc = new DSignMultHttpClientAs();
		String urlStr = config.getServerURLStr();
		try {

			// Multi-chunk path: one request per chunk, Init for the first and Update for the rest,
			// before Final.
			if (count != 1) {
				for (int i = 0; i < count; i++) {
					// Init carries all of ms plus the first chunk and the total source length.
					if (i == 0) {
						rtnValue = dc.SendRequest(urlStr, ms + "&inData=" + dataArray[i] + "&inDataLen="
								+ sourceData.length(), requestsvcid, multTransferStatus[0]);
					} else {
						// Each Update carries only the first field of ms, the hash from the
						// previous reply, the total length and its chunk.
						rtnValue = dc.SendRequest(urlStr, ms.split("&")[0] + "&hashValueLen=" + hashValue.length()
								+ "&hashValue=" + hashValue + "&inDataLen=" + sourceData.length() + "&inData="
								+ dataArray[i], requestsvcid, multTransferStatus[1]);
					}
					// The reply must have at least two &-separated fields that each contain =; the
					// value of the first is respValue and the value of the second is the new hash.
					// Example: respValue=0&hashValue=AB gives 0 and AB.
					respValue = rtnValue.split("&")[0].split("=")[1];
					hashValue = rtnValue.split("&")[1].split("=")[1];
					// A respValue of 1 stops the sequence and returns that reply unchanged; any
					// other value goes on to the next step.
					if ("1".equals(respValue)) {

						return rtnValue;
					}
				}
			} else {
				rtnValue = dc.SendRequest(urlStr,
						ms + "&inData=" + dataArray[0] + "&inDataLen=" + sourceData.length(), requestsvcid,
						multTransferStatus[0]);
				respValue = rtnValue.split("&")[0].split("=")[1];
				hashValue = rtnValue.split("&")[1].split("=")[1];
				if ("1".equals(respValue)) {
					return rtnValue;
				}
			}

			// Final always follows a successful Init or Update and carries the last hashValue. An
			// IOException sets the error state and gives a failure reply.
			rtnValue = dc.SendRequest(urlStr,
					ms.split("&")[0] + "&keyIndex=" + certId + "&keyValue=" + signerPublicKey + "&hashValueLen="
							+ hashValue.length() + "&hashValue=" + hashValue,
					requestsvcid, multTransferStatus[2]);
		} catch (IOException e) {
			// The error state is set and a failure reply is returned in place of a server reply.
			e.printStackTrace();
			rtnValue = sendFailure();
		}
		// 大包流程结束
		return rtnValue;
	}

	/**
	 * 大包验证签名和对消息进行验签
	 * 
	 * @param ms
	 *            签名结果串
	 * @param sourceData
	 *            原始待签数据
	 * @param package_size
	 *            每次传输数据大小，KB为单位
	 * @param signResult
	 *            签名结果
	 * @param requestsvcid
	 *            业务名称
	 * @return 服务端返回报文
	 */
	public String multHttpClientP1VSign(String ms, String sourceData, String package_size, String signResult,
			String requestsvcid) {
		this.longErrCode = 0;
		this.strErrMsg = null;
		// 大包流程开始
		String[] multTransferStatus = new String[3];
		// Only VerifySignedDataReq selects the VerifySignedData step names; anything else uses the
		// VerifySignedMessage names.
		if ("VerifySignedDataReq".equals(requestsvcid)) {
			multTransferStatus[0] = "VerifySignedDataInit";
			multTransferStatus[1] = "VerifySignedDataUpdate";
			multTransferStatus[2] = "VerifySignedDataFinal";
		} else {
			multTransferStatus[0] = "VerifySignedMessageInit";
			multTransferStatus[1] = "VerifySignedMessageUpdate";
			multTransferStatus[2] = "VerifySignedMessageFinal";
		}

		// The signMethod is fixed here instead of being taken from ms, and Init sends empty
		// signerPublicKey, signerIDLen and signerID values.
		String signMethod = "0x00020101";
		String rtnValue = "";
		String respValue = "";
		String hashValue = "";
		int size = (Integer.parseInt(package_size)) * 1024;
		int count = 0;
		// sourceData为空时为分离式:P7Detach，只发一包。
		if ("".equals(sourceData)) {
			// The single packet then has empty inData and inDataLen 0.
			count = 1;
		} else {
			// Example: size 1024 with 3000 characters gives count 3 and chunks of 1024, 1024 and
			// 952 characters.
			count = (sourceData.length() / size) + 1;
		}
		String[] dataArray = new String[count];
		if (count != 1) {
			for (int i = 0; i < count; i++) {
				if (i == (count - 1)) {
					dataArray[i] = sourceData.substring(i * size, sourceData.length());
				} else {
					dataArray[i] = sourceData.substring(i * size, (i * size) + size);
				}				
			}
		} else {
			dataArray[0] = sourceData;
		}

		// 大包流程
		DSignMultHttpClientAs dc = new DSignMultHttpClientAs();
		String urlStr = config.getServerURLStr();
		try {
			// 根据inputdata的长度决定是否循环
			if (count != 1) {
				// Steps are sent in the same order as in signing; any reply with respValue 1 ends
				// the sequence early.
				for (int i = 0; i < count; i++) {
					if (i == 0) {
						// Init sends the first chunk and the total source length along with the
						// fixed signMethod.
						rtnValue = dc.SendRequest(urlStr, "signMethod=" + signMethod + "&signerPublicKey=" + ""
								+ "&signerIDLen=" + "" + "&signerID=" + "" + "&inData=" + dataArray[i] + "&inDataLen="
								+ sourceData.length(), requestsvcid, multTransferStatus[0]);
					} else {
						// Each Update sends the previous hash together with the next chunk.
						rtnValue = dc.SendRequest(urlStr,
								"signMethod=" + signMethod + "&hashValueLen=" + hashValue.length() + "&hashValue="
										+ hashValue + "&inDataLen=" + sourceData.length() + "&inData=" + dataArray[i],
								requestsvcid, multTransferStatus[1]);
					}
					// Replies are parsed the same way as in signing: the first field's value is
					// respValue and the second field's value is the hash.
					respValue = rtnValue.split("&")[0].split("=")[1];
					hashValue = rtnValue.split("&")[1].split("=")[1];
					if ("1".equals(respValue)) {
						return rtnValue;
					}
				}
			} else {
				// Single-packet path, used for the detached case and for sources shorter than
				// size.
				rtnValue = dc.SendRequest(urlStr,
						"signMethod=" + signMethod + "&signerPublicKey=" + "" + "&signerIDLen=" + "" + "&signerID="
								+ "" + "&inData=" + dataArray[0] + "&inDataLen=" + sourceData.length(),
						requestsvcid, multTransferStatus[0]);
				respValue = rtnValue.split("&")[0].split("=")[1];
				hashValue = rtnValue.split("&")[1].split("=")[1];
				if ("1".equals(respValue)) {
					return rtnValue;
				}
			}
			// Final puts the fixed signMethod before the caller's ms, which carries the signature
			// fields, and adds the last hash.
			rtnValue = dc.SendRequest(urlStr, "signMethod=" + signMethod + "&" + ms + "&hashValueLen="
					+ hashValue.length() + "&hashValue=" + hashValue, requestsvcid, multTransferStatus[2]);
		} catch (IOException e) {
			e.printStackTrace();
			rtnValue = sendFailure();
		}
		// 大包流程结束
		return rtnValue;
	}

	/**
	 * init is static, so the instance only serves to reach it; the configuration is loaded from a
	 * fixed Windows path.
	 */
	public static void main(String[] args) {
		DsignAs dsa = new DsignAs();
		dsa.init("C:\\cssconfig.properties");
	}

}
