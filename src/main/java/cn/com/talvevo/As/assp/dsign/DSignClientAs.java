/*
 * Acts as a client for a remote signing service: public calls base64-encode caller data, fill a
 * RequestSet or EnvelopRequestSet with a service id, mode codes and the item lists the server
 * should echo back, and hand it to a private sender that posts it to config.getServerUrl() and
 * turns the reply into DER bytes, a string or a ResultSet. The signing, verification and
 * random-number senders choose XML text or a serialized object by config.getSendMsgFormat(), while
 * the envelope and server-digest sender always posts XML. Quick and stream verification ask the
 * server for the digest algorithm and digest held in the signature and compare them with a digest
 * computed locally. Instance fields set through setters (the P1 flag with its issuer, digest and
 * encryption values, and the XML flag) change how later doSign and verifySign calls build
 * requests, so they must be set first, and requestSign keeps its last reply in rs. Static test
 * routines at the end drive these calls against a configured server.
 */
package cn.com.talvevo.As.assp.dsign;

import cn.com.talvevo.As.assp.css.client.communication.RequestClientAs;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.ResultSet;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.SecurityUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.EnvelopRequestSet;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;
import cn.com.talvevo.assp.css.util.RequestSet;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.EnvelopSimpResponseParser;
import cn.com.talvevo.assp.css.util.parser.ResponseParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 电子签名客户端接口实现类，对外提供与电子签名应用相关的API。
 * 同时该类提供了向服务器端发送请求消息、接收服务器端返回结果、解析结果帮助实现。
 *
 */
public class DSignClientAs {
	/**
	 * Receives the full stack trace for object-transport failures and Base64 decode failures; the
	 * optional request/reply tracing goes to standard output instead.
	 */
	private static final Log LOGGER = LogFactory.getLog(DSignClientAs.class);

    /**
	 * 类名
	 */
	public static final String CLASS_NAME = cn.com.talvevo.As.assp.dsign.DSignClientAs.class.getName();
	/**
	 * Read at call time, not just at construction, for the server URL, transport format, print-log
	 * flag, default output key lists, certificate aliases, envelope type and default digest
	 * algorithm, so changes made to the Config object between calls take effect on the next
	 * request.
	 */
	private Config config = null;
	/**
	 * Maps a server error code to a description; requestSign and requestGenRandom throw only when
	 * that description is non-empty.
	 */
	private ErrorProcess errprocess = null;
	// in P1 verify sign, this item must set before verify.
	private String issuerAndSn;
	// in P1 verify sign, this item must set before verify.
	private String digestAlg;

	// in P1 verify sign, this item must set before verify.
	private String encryptAlg;
	// 是否P1签名
	private boolean isP1;

	/**
	 * Last sign reply, replaced by every requestSign call that gets a reply, including
	 * unsuccessful ones that return without throwing; null until the first signing call, and
	 * shared by all calls on this instance.
	 */
	private ResultSet rs = null;

	/**
	 * 是否XML格式签名
	 */
	private boolean isXML = false;

	/**
	 * 构造函数
	 */
	public DSignClientAs() {
		// Both objects come from getInstance(), so the test routines below can set the server URL
		// and format on Config.getInstance() before constructing a client and the client will use
		// them.
		config = Config.getInstance();
		errprocess = ErrorProcess.getInstance();
	}

	/**
	 * 签名，返回PKCS#7格式的签名数据。在创建DSignClient对象后优先调用本方法，实现在客户端程序中配置的签名格式。<br>
	 * _isContainCert 和 _isContainSrc 允许配置四种数据格式的签名方式：不带证书不带原文的签名、带证书不带原文的签名、不带证书带原文的签名、带证书带原文的签名。 <br>
	 *
	 * @param _srcData
	 *            原文。<br>
	 * @param _isContainSrc
	 *            签名数据中是否带原文的标识。<br>
	 *            true: 签名结果包含原文。<br>
	 *            false：签名结果不包含原文；<br>
	 * @param _isContainCert
	 *            签名数据是否包含签名证书的标识。<br>
	 *            true：签名结果包含签名证书。<br>
	 *            false：签名结果不包含签名证书。<br>
	 * @return byte[] p7签名。即DER编码的字节数组
	 * @throws CSSException
	 *             签名异常
	 */
	public byte[] doSign(byte[] _srcData, boolean _isContainSrc, boolean _isContainCert, boolean isSubsequentVerify,
                         String _hashAlg, String _applyID) throws CSSException {
		// Used only to build the location string attached to each CSSException thrown here.
		final String METHOD_NAME = "doSign(byte[] _srcData, boolean _isContainSrc,"
				+ "boolean _isContainCert, String _hashAlg, String _applyID)";

		// 原文为空
		if (CommUtil.isNull(_srcData)) { throw new CSSException("-10701001", CLASS_NAME + "." + "" + METHOD_NAME,
				"参数不合法，原文输入为空！"); }

		// 前置处理
		String vStrSrcData = null;
		// Filled with the signing parameters below and handed to requestSign, which owns transport
		// and decoding.
		RequestSet vReqset = null;
		// Signing mode code sent as DSignMode; the branches below pick it from the two flags and
		// isSubsequentVerify may replace it.
		int vContentTypeID = 0;
		// Stays null when requestSign gets an unsuccessful reply whose error description is empty,
		// so callers must allow a null result.
		byte[] vDsData = null;

		// 待签名对象类型
		int plainDataType = 0;
		
		// 根据用户指定签名类型，设置请求参数-签名类型
		if (!_isContainSrc && !_isContainCert) {
			// Neither source nor certificate: mode 0. This is also the only branch where the P1
			// flag changes the plain data type (3 instead of 0); the other three combinations
			// leave plainDataType at 0 unless isXML is set.
			vContentTypeID = 0;
			// isP1 is instance state set through setP1, so it must be set before this call to take
			// effect.
			if(this.isP1){
				plainDataType = 3;
			}
			else{
				plainDataType = 0;
			}
		} else if (_isContainSrc && !_isContainCert) {
			// Source without certificate gives mode 2; for example (_isContainSrc=true,
			// _isContainCert=false) reaches this branch and sends DSignMode 2.
			vContentTypeID = 2;
		} else if (!_isContainSrc && _isContainCert) {
			// Certificate without source gives mode 1.
			vContentTypeID = 1;
		} else if (_isContainSrc && _isContainCert) {
			// Both flags true gives mode 3.
			vContentTypeID = 3;
		}
		
		// Runs after the four-way choice, so it overrides it: with (_isContainSrc=true,
		// _isContainCert=true, isSubsequentVerify=true) the request carries mode 4, not 3.
		// plainDataType is left as chosen above.
		if(isSubsequentVerify){
			vContentTypeID = 4;
		}
		
		// Also runs after the P1 choice, so when both isP1 and isXML are set with no source and no
		// certificate, plainDataType ends as 4 rather than 3.
		if(isXML){
			plainDataType=4;
		}

		// The raw bytes are sent Base64-encoded as text; the server receives the full source, not
		// a digest as in doQuickSign.
		try {
			// UTF-8 is a charset every Java runtime must support, so the catch below is not
			// reached in practice; if it were, vStrSrcData would stay null and the request would
			// carry no plain data.
			vStrSrcData = new String(Base64.encode(_srcData), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The four output key lists below come from config strings split on ';'; each named item
		// is what the server is asked to report back for the signature, the signer certificate,
		// its extensions and the timestamp certificate.
		vReqset = new RequestSet();

		// 设置返回请求DS输出项列表
		vReqset.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(config
				.getBaseInfo(), ";")));

		// 设置返回请求签名人证书属性输出项列表
		vReqset.setReqCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				config.getCertBaseInfo(), ";")));

		// 设置返回请求签名人证书扩展属性输出项列表
		vReqset.setReqCertExtKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(config
				.getCertExtendInfo(), ";")));
		// 设置返回请求时间戳证书属性输出项列表
		vReqset.setReqTsaCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(config
				.getTsaCertBaseInfo(), ";")));

		// 1-签名，2-验签
		vReqset.setSid(1);
		// The Base64 text of the whole source, matching plainDataType 0, 3 or 4 chosen above.
		vReqset.setPlainData(vStrSrcData);
		// 原文数据类型
		vReqset.setPlainDataType(plainDataType);
		// 签名类型：0-不带证书不带原文、1-带证书不带原文、2-不带证书带原文、3-带证书带原文、4-后续验证
		vReqset.setDSignMode(vContentTypeID);
		// A null or blank algorithm name leaves the request's digest algorithm unset, so the
		// choice falls to the server side.
		if (_hashAlg != null && _hashAlg.trim().length() > 0) {
			// 摘要算法名
			vReqset.setDigestAlg(_hashAlg);
		}

		// Passed through unchecked; null or "" are sent as given, as the test routines do with "".
		vReqset.setApplyID(_applyID);

		// requestSign also replaces rs with the reply, so getRs after this call reflects this
		// signing request.
		vDsData = requestSign(vReqset);
		// 签名结果供外部使用
		vReqset = null;
		// DER bytes decoded from the server's Base64 signed data, or null as described above.
		return vDsData;
	}

	/**
	 * 向服务器端发送请求消息并返回服务端的签名结果
	 *
	 * @param reqSet
	 *            RequestSet 请求对象实例
	 * @throws CSSException
	 *             签名异常
	 * @return byte[] DER编码的签名结果
	 */
	private byte[] requestSign(RequestSet reqSet) throws CSSException {
		// requestSign is shared by doSign, the stream doSign and doQuickSign; it never alters the
		// request, only sends it and interprets the reply.
		final String METHOD_NAME = "requestSign(RequestSet reqSet)";
		URL vUrl = null;
		ResponseParser vRespParser = null;
		ResponseSet vRespSet = null;
		byte[] vDsData = null;

		// 获取Web服务器地址
		vUrl = config.getServerUrl();
		// 消息的传递格式：0-xml格式，1-对象序列化方式
		switch (config.getSendMsgFormat()) {
		// XML transport: the request is serialized with toXMLString, posted as text, the reply
		// checked for emptiness and parsed by ResponseParser into the same ResponseSet type the
		// object transport returns.
		case 0: // xml格式
            String reqXmlStr = reqSet.toXMLString();
			// Tracing uses System.out and is switched by config.isPrintLog(), independent of the
			// commons-logging level.
			if (config.isPrintLog()) {
				System.out.println("客户端发送签名请求");
				System.out.println("签名请求报文：");
				System.out.println(reqXmlStr);
			}

			String vResponseXml = null;

			try {
				// Transport errors already arrive as CSSException and are rethrown unchanged with
				// the transport layer's own code.
				vResponseXml = RequestClientAs.sendMessage(vUrl, reqXmlStr, "");
				if (config.isPrintLog()) {
					System.out.println("客户端接收到服务器端返回的应答");
					System.out.println("签名应答报文：");
					System.out.println(vResponseXml);
				}
			} catch (CSSException e) {
				throw e;
			}

			// An empty or null reply body is reported as -10701006 before any parsing is
			// attempted.
			if (vResponseXml == null || vResponseXml.length() == 0) { throw new CSSException(
					"-10701006", CLASS_NAME + "." + METHOD_NAME, "返回报文为空"); }

			// 解析返回的结果
			vRespParser = new ResponseParser();

			try {
				// Parse failures also surface as CSSException from the parser and are passed
				// straight up.
				vRespSet = vRespParser.parserXML(vResponseXml);
				vResponseXml = null;
			} catch (CSSException e) {
				throw e;
			}
			break;
		// Object transport: the RequestSet itself is sent and the reply object is cast to
		// ResponseSet; a reply of any other type raises ClassCastException, which the generic
		// catch below turns into -10700000.
		case 1: // 对象序列化方式
            if (config.isPrintLog()) {
				System.out.print("签名请求报文：");
				System.out.println(reqSet.toXMLString());
			}

			try {
				Object _result = RequestClientAs.sendByObj(vUrl, reqSet);
				vRespSet = (ResponseSet) _result;
				if (config.isPrintLog()) {
					System.out.print("签名应答报文：");
				}
			} catch (CSSException csse) {
				throw csse;
			} catch (Exception e) {
				// Any non-CSSException failure in the object path is logged with its stack trace
				// and rethrown as -10700000 carrying only the original message.
				LOGGER.error("error code:-10700000, message:" + e.getMessage(), e);
				throw new CSSException("-10700000", CLASS_NAME + "." + METHOD_NAME, e.getMessage());
			}
			break;
		default:
			break;
		}

		// Built before the success check, so rs holds the reply even when signing failed and no
		// exception is thrown below.
		rs = new ResultSet(vRespSet);

		String errcode = vRespSet.getErrCode();
		boolean result = vRespSet.isSucceed();

		// On success the signed data string is decoded into DER bytes; nothing else from the reply
		// is returned here, but it remains reachable through getRs.
		if (result) {
			// 获得签名Base64结果
			String dsdata = vRespSet.getSignedData();

			// 设置返回结果
			try {
				if (dsdata == null) {
					dsdata = "";
				}
				// The UTF-8 bytes of the reply string go through UtilTool.convertBase64 before
				// Base64.decode; a missing signed-data field was replaced by "" just above so
				// getBytes has a value to work on.
				vDsData = Base64.decode(UtilTool.convertBase64(dsdata.getBytes("UTF-8")));
				vRespSet = null;
			} catch (Exception ex1) {
				LOGGER.error("errorCode: " + "-10701007"
						+ "errorMessage: " + "Base64解码时出现错误", ex1);
				// Decode failures keep the cause only as its toString text in the exception, not
				// as a chained cause.
				throw new CSSException("-10701007", CLASS_NAME + "."
						+ METHOD_NAME, "Base64解码时出现错误", ex1.toString());
			} finally {
				// Runs on both the normal and the exception path; the local reference is dropped,
				// while rs still holds the reply.
				vRespSet = null;
			}
		} else {
			// Failure path: the server error code is looked up with ErrorProcess.vDefServerInfo;
			// when the lookup gives an empty description no exception is raised and the method
			// falls through to return null.
			String errdic = errprocess.getErrDesc(errcode, ErrorProcess.vDefServerInfo);

			vRespSet = null;

			if (!errdic.equals("")) { throw new CSSException(errcode, CLASS_NAME + "."
					+ METHOD_NAME, errdic); }
		}
		// Either the decoded DER signature or null.
		return vDsData;
	}

	/**
	 * 向服务器端发送验签请求消息并返回服务端的验签结果
	 *
	 * @param reqSet
	 *            RequestSet 请求对象实例
	 * @return ResponseSet,调用ResponseSet的toXMLString方法转xml字符串后的结果为服务器端返回的验签结果
	 * @throws CSSException
	 *             验签异常
	 */
	private ResponseSet requestVerifySign(RequestSet reqSet) throws CSSException {
		// Same transport choice as requestSign but returns the ResponseSet without checking
		// isSucceed and without touching rs; callers decide what a failed reply means.
		final String METHOD_NAME = "requestVerifySign(RequestSet reqSet)";
		URL vUrl = null;
		String reqXmlStr = null;
		String vResponseXml = null;
		ResponseParser vRespParser = null;
		ResponseSet vRespSet = null;

		// 获取WebServer地址
		vUrl = config.getServerUrl();
		// 消息的传递格式：0-xml格式，1-对象序列化方式
		switch (config.getSendMsgFormat()) {
		// XML transport path, identical in steps to requestSign: serialize, post, reject an empty
		// reply with -10701006, parse.
		case 0: // xml格式
			reqXmlStr = reqSet.toXMLString();
			if (config.isPrintLog()) {
				System.out.println("客户端发送验签请求");
				System.out.println("签名验证请求报文：");
				System.out.println(reqXmlStr);
			}
			try {
				// Exceptions from the transport are rethrown as they are.
				vResponseXml = RequestClientAs.sendMessage(vUrl, reqXmlStr, "");
				if (config.isPrintLog()) {
					System.out.println("客户端接收到服务器返回验签应答");
					System.out.println("签名验证应答报文：");
					System.out.println(vResponseXml);
				}
			} catch (CSSException e) {
				throw e;
			}

			// A null or empty reply body is rejected before parsing.
			if (vResponseXml == null || vResponseXml.length() == 0) { throw new CSSException(
					"-10701006", CLASS_NAME + "." + METHOD_NAME, "返回报文为空"); }

			// 解析返回的结果
			vRespParser = new ResponseParser();

			try {
				// Unlike requestSign, the raw reply text is kept until the end of the method and
				// cleared just before return.
				vRespSet = vRespParser.parserXML(vResponseXml);
			} catch (CSSException e) {
				throw e;
			}
			break;
		// Object transport path; only CSSException is caught here, so other exceptions, including
		// a failed cast, propagate to the caller unwrapped.
		case 1: // 对象序列化方式
			if (config.isPrintLog()) {
				System.out.print("签名验证请求报文：");
				System.out.println(reqSet.toXMLString());
			}
			try {
				// The request object itself is sent and the reply object is cast to ResponseSet.
				Object _result = RequestClientAs.sendByObj(vUrl, reqSet);
				vRespSet = (ResponseSet) _result;
				if (config.isPrintLog()) {
					System.out.print("签名验证应答报文：");
					// Logs the reply re-serialized as XML, so the trace shows what the client
					// parsed rather than the bytes on the wire.
					System.out.println(vRespSet.toXMLString());
				}
			} catch (CSSException e) {
				throw e;
			}
			break;
		default:
			break;
		}

		// Clearing these locals has no effect on the returned reply.
		reqXmlStr = null;
		vRespParser = null;
		vResponseXml = null;
		// Callers read success, error code, digest algorithm and digest data from this object.
		return vRespSet;
	}

	/**
	 * 对文件流的签名接口实现.
	 *
	 * @param _in
	 *            输入流，读取原文来计算摘要，并用于发往服务端计算。<br>
	 * @param _isContainCert
	 *            签名数据是否包含签名证书的标识。。<br>
	 *            true：签名结果包含签名证书。<br>
	 *            false：签名结果不包含签名证书。<br>
	 *
	 * @param _hashAlg
	 *            摘要算法 <br>
	 * @return byte[] p7签名。即DER编码的字节数组
	 * @throws CSSException
	 *             签名异常
	 */
	public byte[] doSign(InputStream _in, boolean _isContainCert, boolean isSubsequentVerify,
                         String _hashAlg, String _applyID) throws CSSException {
		// Signs a stream by sending only its locally computed digest, so the resulting signature
		// can never carry the source; the stream is read here but not closed, which stays the
		// caller's job.
		final String METHOD_NAME = "doSign(InputStream _in, boolean _isContainCert,"
				+ "String _hashAlg,String _applyID)";

		// 原文为空
		if (_in == null) { throw new CSSException("-10701001", CLASS_NAME + "." + METHOD_NAME,
				"参数不合法，原文输入为空！"); }

		// 前置处理
		byte[] vDigestData = null;
		// Will hold the Base64 text of the digest, not of the stream content.
		String vStrSrcData = null;
		// Built after the digest is known so an unreadable stream or unknown algorithm fails
		// before any network call.
		RequestSet vReqset = null;
		// Only modes 0, 1 or 4 can result here, since the source cannot be embedded.
		int vContentTypeID = 0;
		// Null when requestSign gets a failed reply with an empty error description.
		byte[] vDsData = null;

		// IO errors become -10703002 and unknown algorithms -10703004 inside doLocalDigest; for
		// example "SHA-1" as used by inputTest.
		vDigestData = doLocalDigest(_in, _hashAlg);
		// Only the certificate flag matters; true gives mode 1, false gives mode 0.
		if (_isContainCert) {
			vContentTypeID = 1;
		} else {
			// No source and no certificate.
			vContentTypeID = 0;
		}
		
		// Overrides the certificate choice, as in the byte-array doSign.
		if(isSubsequentVerify){
			vContentTypeID = 4;
		}

		// Reuses -10703004 for an empty digest, so this code can mean either an unsupported
		// algorithm or no digest output.
		if (vDigestData == null || vDigestData.length == 0) { throw new CSSException(
				"-10703004", CLASS_NAME + "." + METHOD_NAME, "原文不合法，未获得摘要信息！"); }
		// Base64 output is ASCII, so decoding it with the platform default charset yields the same
		// text on any platform.
		vStrSrcData = new String(Base64.encode(vDigestData));
		// Output key lists below are taken from config, as in the byte-array doSign.
		vReqset = new RequestSet();

		// 设置返回请求DS输出项列表
		vReqset.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(config
				.getBaseInfo(), ";")));
		// 设置返回请求签名人证书属性输出项列表
		vReqset.setReqCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				config.getCertBaseInfo(), ";")));
		// 设置返回请求签名人证书扩展属性输出项列表
		vReqset.setReqCertExtKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(config
				.getCertExtendInfo(), ";")));
		// 设置返回请求时间戳证书属性输出项列表
		vReqset.setReqTsaCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(config
				.getTsaCertBaseInfo(), ";")));
		// 1-签名，2-验签
		vReqset.setSid(1);
		// Digest text stands in for the plain data; plainDataType 1 below tells the server it is a
		// digest.
		vReqset.setPlainData(vStrSrcData);
		// 原文数据类型：摘要数据
		vReqset.setPlainDataType(1);
		// 摘要算法
		vReqset.setDigestAlg(_hashAlg);
		// 签名类型：0-不带证书不带原文、1-带证书不带原文、4-后续验证
		vReqset.setDSignMode(vContentTypeID);

		if (_hashAlg != null && _hashAlg.trim().length() > 0) {
			// 摘要算法名
			vReqset.setDigestAlg(_hashAlg);
		}

		// Passed through unchecked.
		vReqset.setApplyID(_applyID);

		// 调用签名
		vDsData = requestSign(vReqset);

		// DER signature bytes or null.
		return vDsData;
	}

	/**
	 * 计算输入流的摘要结果。
	 *
	 * @param _in
	 *            InputStream 需要计算摘要的原文输入流
	 * @param _hashAlgID
	 *            String 指定计算摘要算法。指定的算法应该在客户端和服务器端都支持。
	 * @throws CSSException
	 *             摘要异常
	 * @return byte[] 摘要的数据字节数组
	 */
	public byte[] doLocalDigest(InputStream _in, String _hashAlgID) throws CSSException {
		// Computes the digest on the client with SecurityUtil; the chosen algorithm must also be
		// known to the server when the digest is later compared or signed there.
		final String METHOD_NAME = "doLocalDigest(InputStream _in, String _hashAlgID)";
		// A null stream is rejected with -10703001 before SecurityUtil is called.
		if (_in == null) { throw new CSSException("-10703001", CLASS_NAME + "." + METHOD_NAME,
				"参数不合法，要做摘要的原文数据为空！"); }

		// Assigned from SecurityUtil and returned directly; this method adds no length or
		// emptiness check of its own.
		byte[] vDigestData = null;

		// The two checked failures get distinct codes: IOException gives -10703002 with its
		// message, NoSuchAlgorithmException gives -10703004.
		try {
			vDigestData = SecurityUtil.doDigest(_in, _hashAlgID);
			return vDigestData;
		} catch (IOException ex) {
			// Only the IO error message is kept; the stack trace is not logged here.
			throw new CSSException("-10703002", CLASS_NAME + "." + METHOD_NAME, ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			throw new CSSException("-10703004", CLASS_NAME + "." + METHOD_NAME, "参数不合法，不支持此种摘要算法");
		}
	}

	/**
	 * 计算输入数据的摘要结果。
	 *
	 * @param _srcData
	 *            需要计算摘要的原文
	 * @param _hashAlgID
	 *            指定计算摘要算法。指定的算法应该在客户端和服务器端都支持。
	 * @throws CSSException
	 *             摘要异常
	 * @return byte[] 摘要的数据字节数组
	 */
	public byte[] doLocalDigest(byte[] _srcData, String _hashAlgID) throws CSSException {
		// Byte-array variant used by doQuickSign and the byte-based quick verification paths.
		final String METHOD_NAME = "doLocalDigest(byte[] _srcData, String _hashAlgID)";
		// Only null is rejected; an empty array is passed on to SecurityUtil.
		if (_srcData == null) { throw new CSSException("-10703001", CLASS_NAME + "." + METHOD_NAME,
				"参数不合法，要做摘要的原文数据为空！"); }

		// Returned straight from SecurityUtil.
		byte[] vDigestData = null;

		// No IOException can arise for an in-memory array, so only the unknown-algorithm case is
		// mapped, again to -10703004.
		try {
			vDigestData = SecurityUtil.doDigest(_srcData, _hashAlgID);
			return vDigestData;
		} catch (NoSuchAlgorithmException ex) {
			// Same code and text as the stream variant, so callers cannot tell the two overloads
			// apart by the error.
			throw new CSSException("-10703004", CLASS_NAME + "." + METHOD_NAME, "参数不合法，不支持此种摘要算法");
		}
	}

	/**
	 * 快速签名接口，本地计算摘要后将摘要发往服务端签名
	 *
	 * @param _srcData
	 *            byte[] 原文
	 * @param _isContainCert
	 *            boolean 结果中是否包含证书
	 * @return byte[] DER编码的签名结果
	 * @throws CSSException
	 *             签名异常
	 */
	public byte[] doQuickSign(byte[] _srcData, boolean _isContainCert, boolean isSubsequentVerify,
                              String _hashAlg, String _applyID) throws CSSException {
		// Signs by sending a local digest like the stream doSign, but it sets no output key lists
		// and ignores the P1 and XML flags, so the server receives fewer parameters than from
		// doSign.
		final String METHOD_NAME = "doQuickSign(byte[] _srcData, boolean _isContainCert,"
				+ "String _hashAlg, String _applyID)";

		// 原文为空
		if (CommUtil.isNull(_srcData)) { throw new CSSException("-10701001", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，原文输入为空！"); }

		// 前置处理
		byte[] vDigestData = null;
		// Base64 text of the digest.
		String vStrSrcData = null;
		// Receives only service id, digest, data type, mode, algorithm and apply id.
		RequestSet vReqSet = null;
		// Starts at 0, meaning no certificate, unless changed below.
		int vContentTypeID = 0;
		// DER bytes or null from requestSign.
		byte[] vDsData = null;

		// 计算摘要
		vDigestData = doLocalDigest(_srcData, _hashAlg);
		// 摘要后的数据作为原文传递
		if (_isContainCert) {
			// Certificate requested; there is no source option because only the digest is sent.
			vContentTypeID = 1;
		}
		
		// Overrides the certificate choice with mode 4.
		if(isSubsequentVerify){
			vContentTypeID = 4;
		}

		// The digest is encoded as ASCII Base64 text.
		vStrSrcData = new String(Base64.encode(vDigestData));
		// Fresh request per call; no request state carries over between calls.
		vReqSet = new RequestSet();
		// 1 marks a signing request.
		vReqSet.setSid(1);
		// Digest text sent as plain data, flagged by plainDataType 1 below.
		vReqSet.setPlainData(vStrSrcData);
		// 原文数据类型：摘要数据
		vReqSet.setPlainDataType(1);
		// 设置签名类型
		vReqSet.setDSignMode(vContentTypeID);
		// 设置摘要算法
		if (_hashAlg != null && _hashAlg.trim().length() > 0) {
			// Set only when non-blank, although the digest above was already computed with the
			// same value.
			vReqSet.setDigestAlg(_hashAlg);
		}

		// Passed through unchecked.
		vReqSet.setApplyID(_applyID);

		// Also updates rs.
		vDsData = requestSign(vReqSet);

		// 签名结果供外部使用
		return vDsData;
	}

	/**
	 * 验证签名
	 *
	 * @param _srcData
	 *            已签名的原文
	 * @param _signedData
	 *            签名结果
	 * @param _baseDsRtnKeyList
	 *            DS输出项基本信息指定返回
	 * @param _certBaseItemList
	 *            证书基本项输出指定
	 * @param _certExtItemList
	 *            证书扩展项输出指定
	 * @return ResultSet 签名结果
	 * @throws CSSException
	 *             验签异常
	 */
	public ResultSet verifySign(byte[] _srcData, byte[] _signedData, String _baseDsRtnKeyList,
                                String _certBaseItemList, String _certExtItemList, String _tsaCertBaseItemList) throws CSSException {
		// Full verification done by the server: the reply is wrapped into a ResultSet and returned
		// even when verification failed, so callers must check its success flag instead of
		// expecting an exception.
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData,"
				+ "String _baseDsRtnKeyList, String _certBaseItemList,"
				+ "String _certExtItemList)";
		// Filled from the arguments rather than from config, unlike doSign.
		RequestSet vReqSet = null;
		// Set only when a source is given; without it the server has to rely on the source inside
		// the signature.
		String vStrSrcData = null;
		// Base64 text of the signature bytes.
		String vStrSignedData = null;
		// Unchecked reply from requestVerifySign.
		ResponseSet vRespSet = null;

		// Only a null signature is rejected here; an empty array is sent as empty Base64 text.
		if (_signedData == null) { throw new CSSException("-10701102", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }
		// Built before the output lists so the optional source can be added first.
		vReqSet = new RequestSet();
		// 设置签名原文
		if (_srcData != null) {
			// Attached signatures can be verified with a null source, since this step is then
			// skipped.
			vStrSrcData = new String(Base64.encode(_srcData));
			vReqSet.setPlainData(vStrSrcData);
		}
		// 设置待返回基本项
		vReqSet.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_baseDsRtnKeyList, ";")));
		// 设置待返回证书基本项
		vReqSet.setReqCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certBaseItemList, ";")));
		// 设置待返回证书扩展项
		vReqSet.setReqCertExtKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certExtItemList, ";")));
		// 设置待返回时间戳证书基本项
		vReqSet.setReqTsaCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_tsaCertBaseItemList, ";")));
		// 签名数据
		vStrSignedData = new String(Base64.encode(_signedData));
		// 1-签名，2-验签
		vReqSet.setSid(2);

		// P1验签需设置的参数
		if(isP1){
			// The P1 values are read from instance fields that must be set through the setters
			// beforehand; verify mode 3 marks this kind of request.
			vReqSet.setDigestAlg(digestAlg);
			// Paired with the digest algorithm set just above.
			vReqSet.setEncryptAlg(encryptAlg);
			// Identifies the signer certificate for the P1 request.
			vReqSet.setIssuerAndSn(issuerAndSn);
			// Mode 3 is set only while the P1 flag is on.
			vReqSet.setVerifyMode(3);
		}

		// XML格式签名验证
		if(isXML){
			// Checked after the P1 block, so when both flags are on the request leaves with verify
			// mode 4.
			vReqSet.setVerifyMode(4);
		}

		// Set last; request field order does not affect the result.
		vReqSet.setSignedData(vStrSignedData);

		// Any transport or parse error surfaces here as CSSException.
		vRespSet = requestVerifySign(vReqSet);

		// The server's result, unmodified.
		return new ResultSet(vRespSet);
	}

	/**
	 * Verifies a signature made with signing mode 4 by sending verify mode 10; like verifySign it
	 * returns the server result unchanged and it ignores the P1 and XML flags.
	 */
	public ResultSet verify4Subsequent(byte[] _srcData, byte[] _signedData, String _baseDsRtnKeyList,
			String _certBaseItemList, String _certExtItemList, String _tsaCertBaseItemList) throws CSSException {
		// Location string used in the exceptions thrown by this method.
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData,"
				+ "String _baseDsRtnKeyList, String _certBaseItemList,"
				+ "String _certExtItemList)";
		// Request filled from the arguments.
		RequestSet vReqSet = null;
		// Set only when a source is given.
		String vStrSrcData = null;
		// Base64 text of the signature.
		String vStrSignedData = null;
		// Reply from requestVerifySign.
		ResponseSet vRespSet = null;

		// A null signature is rejected; an empty one is not.
		if (_signedData == null) { throw new CSSException("-10701102", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }
		// Fresh request per call.
		vReqSet = new RequestSet();
		// 设置签名原文
		if (_srcData != null) {
			// Without a source the server works from the signature alone.
			vStrSrcData = new String(Base64.encode(_srcData));
			vReqSet.setPlainData(vStrSrcData);
		}
		// 设置待返回基本项
		vReqSet.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_baseDsRtnKeyList, ";")));
		// 设置待返回证书基本项
		vReqSet.setReqCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certBaseItemList, ";")));
		// 设置待返回证书扩展项
		vReqSet.setReqCertExtKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certExtItemList, ";")));
		// 设置待返回时间戳证书基本项
		vReqSet.setReqTsaCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_tsaCertBaseItemList, ";")));
		// 签名数据
		vStrSignedData = new String(Base64.encode(_signedData));
		// 1-签名，2-验签
		vReqSet.setSid(2);
		// Mode 10 is the only difference from the non-P1, non-XML path of verifySign.
		vReqSet.setVerifyMode(10);
		// The Base64 signature text is attached last.
		vReqSet.setSignedData(vStrSignedData);

		// Transport and parse errors propagate as CSSException.
		vRespSet = requestVerifySign(vReqSet);

		// Success and failure are both returned in the ResultSet.
		return new ResultSet(vRespSet);
	}

	/**
	 * 快速验签接口。由服务端返回摘要，在本地与原文摘要进行比较。
	 *
	 * @param _srcData
	 *            待验证签名的原文
	 * @param _signedData
	 *            p7签名结果
	 * @param _baseDsRtnKeyList
	 *            DS输出项基本信息指定返回（可为空，此时默认返回digestAlg）
	 * @param _certBaseItemList
	 *            证书基本项输出指定
	 * @param _certExtItemList
	 *            证书扩展项输出指定
	 * @return ResultSet 验证结果，失败原因从返回的ResultSet对象中获取
	 * @throws CSSException
	 *             验签异常
	 */
	public ResultSet verifyQuickSign(byte[] _srcData, byte[] _signedData, String _baseDsRtnKeyList,
                                     String _certBaseItemList, String _certExtItemList) throws CSSException {
		// Quick verification: the server only reports the digest algorithm and digest held in the
		// signature, and the client hashes the source itself and compares; a mismatch is reported
		// in the returned ResultSet, not thrown.
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData,"
				+ "String _baseDsRtnKeyList, String _certBaseItemList,"
				+ "String _certExtItemList)";
		// Request filled from the arguments below.
		RequestSet vReqSet = null;
		// Base64 text of the signature.
		String vStrSignedData = null;
		// Local digest of _srcData, computed only when the server reports both an algorithm and a
		// digest.
		byte[] vLocalDigestData = null;
		// Server digest after Base64 decoding; stays null if decoding fails.
		byte[] vServerDigestData = null;
		// Stays false unless both digests are computed and byte-for-byte equal, so every skipped
		// branch counts as a failure.
		boolean vCompHashResult = false;
		// Server-side success flag; a failed reply is returned before any comparison.
		boolean vServerRtnResult = false;
		// Reply from requestVerifySign.
		ResponseSet vRespSet = null;
		// Wraps the reply; its success flag and error code may be overwritten below.
		ResultSet vResultSet = null;
		// Algorithm name from the reply, used for the local digest.
		String vHashAlg = null;

		// 判断传入的签名数据是否合法
		if (_signedData == null || _signedData.length == 0) { throw new CSSException("-10701102",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }

		// Created before the source check, which costs nothing if that check throws.
		vReqSet = new RequestSet();
		// 判断签名原文是否合法
		if (_srcData == null) { throw new CSSException("-10701101", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！"); }
		// 设置待返回基本项：至少输出digestAlg和digestData
		if (_baseDsRtnKeyList == null || _baseDsRtnKeyList.length() == 0) {
			// With no list given, only digestalg is requested before the two required keys are
			// ensured below.
			_baseDsRtnKeyList = "digestalg";
		}
		// Lowercasing makes the contains checks below case-insensitive: "DigestAlg;subject"
		// becomes "digestalg;subject", split into [digestalg, subject], and only digestdata is
		// appended.
		_baseDsRtnKeyList = _baseDsRtnKeyList.toLowerCase();
		// Raw ArrayList from UtilTool; it must accept add, since the two required keys are
		// appended.
		ArrayList al = null;
		// Split on ';' as for every other key list.
		al = UtilTool.convertStrArrayToList(UtilTool.splitStr(_baseDsRtnKeyList, ";"));

		// The algorithm is needed to compute the local digest.
		if (!al.contains("digestalg")) {
			al.add("digestalg");
		}
		// The digest is needed for the comparison; without either key the method could only fail.
		if (!al.contains("digestdata")) {
			al.add("digestdata");
		}
        // The adjusted list replaces the caller's list.
        vReqSet.setReqDSBaseKeys(al);

		// 设置待返回证书基本项
		vReqSet.setReqCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certBaseItemList, ";")));
		// 设置待返回证书扩展项
		vReqSet.setReqCertExtKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certExtItemList, ";")));
		// P7签名数据
		vStrSignedData = new String(Base64.encode(_signedData));
		// 指定请求为验签请求
		vReqSet.setSid(2);
		// Signature sent Base64-encoded; the source itself is never sent on this path.
		vReqSet.setSignedData(vStrSignedData);
		// 指定验签模式：2返回digestdata msg,本地进行摘要比较
		vReqSet.setVerifyMode(2);
		// 向服务器端发送请求消息
		vRespSet = requestVerifySign(vReqSet);
		// 如果服务器端能返回digestalg，获得摘要算法，计算签名原文的摘要，然后判断
		vHashAlg = vRespSet.getDigestAlg();
		// Built before the success check so a server failure is returned with its own error code
		// intact.
		vResultSet = new ResultSet(vRespSet);
		// Failed server replies skip the local comparison entirely.
		vServerRtnResult = vRespSet.isSucceed();
		// The caller receives the server's failure unchanged.
		if (!vServerRtnResult) { return vResultSet; }

		// Both fields must be non-empty; if the server omits either, vCompHashResult stays false
		// and the result is turned into a verification failure below.
		if ((vHashAlg != null && vHashAlg.length() > 0)
				&& (vRespSet.getDigestData() != null && vRespSet.getDigestData().length() > 0)) {
			// 计算签名原文的摘要
			vLocalDigestData = doLocalDigest(_srcData, vHashAlg);
			// Printed to standard output on every quick verification, regardless of
			// config.isPrintLog().
			System.out.println("localHash:"
					+ new String(Base64.encode(vLocalDigestData)));

			try {
				// A decode failure is only logged; the server digest stays null, Arrays.equals of
				// the local digest with null is false, and the verification is reported as failed.
				vServerDigestData = Base64.decode(vRespSet.getDigestData());
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
			// 判断签名原文的摘要是否和服务器返回的DigestData一致
			vCompHashResult = Arrays.equals(vLocalDigestData, vServerDigestData);
		}
		// Only the success flag and the error code are overwritten; all other reply fields
		// reported by the server stay in the result.
		if (!vCompHashResult) {
			// Success is cleared even though the server accepted the signature.
			vResultSet.setSucceed(false);
			// vVerifyFailErrNo marks a digest mismatch rather than a server-reported error.
			vResultSet.setErrcode(ErrorProcess.vVerifyFailErrNo);
		}
		// Either the server's result or the result marked as a mismatch.
		return vResultSet;
	}

	/**
	 * 使用输入流验证签名
	 *
	 * @param _in
	 *            待验证签名原文的输入流
	 * @param _signedData
	 *            P7签名结果
	 * @param _baseDsRtnKeyList
	 *            指定需要验签返回哪些DS基本项
	 * @param _certBaseItemList
	 *            证书基本项输出指定
	 * @param _certExtItemList
	 *            证书扩展项输出指定
	 * @param _tsaCertBaseItemList
	 *            时间戳baseKey结果返回值
	 * @return ResultSet 指定返回baseKey结果
	 * @throws CSSException
	 *             验签异常
	 */
	public ResultSet verifySign(InputStream _in, byte[] _signedData, String _baseDsRtnKeyList,
                                String _certBaseItemList, String _certExtItemList, String _tsaCertBaseItemList) throws CSSException {

		// Stream version of quick verification: the server reports digest algorithm and digest,
		// the stream is hashed locally and compared; unlike the byte version it also requests
		// timestamp certificate items.
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData,"
				+ "String _baseDsRtnKeyList, String _certBaseItemList,"
				+ "String _certExtItemList)";
		// Filled from the arguments below.
		RequestSet vReqSet = null;
		// Base64 text of the signature.
		String vStrSignedData = null;
		// Digest of the stream, computed only when the server reports both values.
		byte[] vLocalDigestData = null;
		// Decoded server digest, null if decoding fails.
		byte[] vServerDigestData = null;
		// False until a successful byte-for-byte match.
		boolean vCompHashResult = false;
		// Reply from requestVerifySign.
		ResponseSet vRespSet = null;
		// Returned to the caller, possibly marked as failed below.
		ResultSet vResultSet = null;
		// Algorithm reported by the server.
		String vHashAlg = null;

		// 判断传入的签名数据是否合法
		if (_signedData == null || _signedData.length == 0) { throw new CSSException("-10701102",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }
		// Fresh request per call.
		vReqSet = new RequestSet();
		// 判断签名原文是否合法
		if (_in == null) { throw new CSSException("-10701101", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！"); }
		// 设置待返回基本项：至少输出digestAlg和digestData
		if (_baseDsRtnKeyList == null || _baseDsRtnKeyList.length() == 0) {
			// Default names both required keys, unlike the byte version, which defaults to
			// digestalg alone; the checks below make the two end up the same.
			_baseDsRtnKeyList = "digestalg;digestdata";
		}
		// Lowercased so the required-key checks match regardless of case.
		_baseDsRtnKeyList = _baseDsRtnKeyList.toLowerCase();
		// Mutable list; the required keys may be appended.
		ArrayList al = null;
		// Split on ';'.
		al = UtilTool.convertStrArrayToList(UtilTool.splitStr(_baseDsRtnKeyList, ";"));
		// Needed for the local digest.
		if (!al.contains("digestalg")) {
			al.add("digestalg");
		}
		// Needed for the comparison.
		if (!al.contains("digestdata")) {
			al.add("digestdata");
		}
        // Sent in place of the caller's list.
        vReqSet.setReqDSBaseKeys(al);
		// 设置待返回证书基本项
		vReqSet.setReqCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certBaseItemList, ";")));
		// 设置待返回证书扩展项
		vReqSet.setReqCertExtKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_certExtItemList, ";")));

		// 设置待返回时间戳项
		vReqSet.setReqTsaCertBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				_tsaCertBaseItemList, ";")));

		// 设置P7签名数据
		vStrSignedData = new String(Base64.encode(_signedData));
		// 指定请求为验签请求
		vReqSet.setSid(2);
		// Only the signature is sent; the stream content stays local.
		vReqSet.setSignedData(vStrSignedData);
		// Mode 2 asks the server to return the digest instead of verifying against a source.
		vReqSet.setVerifyMode(2); // 指定验签模式：2返回digestdata msg,本地进行摘要比较
		// Transport errors propagate as CSSException.
		vRespSet = requestVerifySign(vReqSet);
		// Wrapped before the success check so server errors pass through intact.
		vResultSet = new ResultSet(vRespSet);

		// 异常交给上层处理
		if (!vRespSet.isSucceed()) {
			// A failed server reply is returned without reading the stream.
			return vResultSet;
		}
		// 如果服务器端能返回digestalg，获得摘要算法，计算签名原文的摘要，然后判断
		vHashAlg = vRespSet.getDigestAlg();
		// If the algorithm or digest is missing the stream is never read and the result is marked
		// as a mismatch.
		if ((vHashAlg != null && vHashAlg.length() > 0)
				&& (vRespSet.getDigestData() != null && vRespSet.getDigestData().length() > 0)) {
			// 计算签名原文的摘要
			vLocalDigestData = doLocalDigest(_in, vHashAlg);
			try {
				// Decoded directly, without the UtilTool.convertBase64 step that the private
				// stream variant applies.
				vServerDigestData = Base64.decode(vRespSet.getDigestData());
			} catch (Exception ex) {
				// Only logged; the null digest makes the comparison fail.
				LOGGER.error(ex.getMessage(), ex);
			}
			// 判断签名原文的摘要是否和服务器返回的DigestData一致
			vCompHashResult = Arrays.equals(vLocalDigestData, vServerDigestData);
		}
		// A match returns the server's result unchanged.
		if (vCompHashResult) { return vResultSet; }
		// 如果前面没有确定返回，则设置签名验证失败结果
		if (!vCompHashResult) {
			// Reached only on mismatch or missing data; just the success flag and error code
			// change.
			vResultSet.setSucceed(false);
			// Same mismatch code as the byte version.
			vResultSet.setErrcode(ErrorProcess.vVerifyFailErrNo);
		}
		// Failure result with server details kept.
		return vResultSet;
	}

	/**
	 * 验证签名
	 *
	 * @param _srcData
	 *            已签名的原文
	 * @param _signedData
	 *            签名结果
	 * @return boolean 验签结果
	 * @throws CSSException
	 *             验签异常
	 */
	public boolean verifySign(byte[] _srcData, byte[] _signedData) throws CSSException {
		// Boolean form of server-side verification: it returns true or throws a CSSException with
		// the server's code and description, and never returns false.
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData)";
		// Carries only source, signature and service id; no output lists or verify mode are set.
		RequestSet vReqSet = null;
		// Set only for a non-empty source.
		String vStrSrcData = null;
		// Base64 signature text.
		String vStrSignedData = null;
		// Reply from requestVerifySign.
		ResponseSet vRespSet = null;

		// Both null and empty signatures are rejected here.
		if (_signedData == null || _signedData.length == 0) { throw new CSSException("-10701102",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }
		// Fresh request per call.
		vReqSet = new RequestSet();
		// 原文如果为空则不置原文
		if (_srcData != null && _srcData.length > 0) {
			// Unlike the six-argument overload, an empty array is treated like null and no source
			// is sent.
			vStrSrcData = new String(Base64.encode(_srcData));
			// 设置签名原文
			vReqSet.setPlainData(vStrSrcData);
		}

		// ASCII Base64 text of the signature.
		vStrSignedData = new String(Base64.encode(_signedData));
		// 1-签名，2-验签
		vReqSet.setSid(2);
		// Signature attached after the service id.
		vReqSet.setSignedData(vStrSignedData);

		// Transport errors propagate as CSSException.
		vRespSet = requestVerifySign(vReqSet);
		// The server's verdict decides the outcome alone; no local digest is computed.
		boolean result = vRespSet.isSucceed();
		// Success is the only way to return.
		if (result) { return true; }
		throw new CSSException(vRespSet.getErrCode(), CLASS_NAME + "." + METHOD_NAME,
				errprocess.getErrDesc(vRespSet.getErrCode(), ErrorProcess.vDefServerInfo));
	}

	/**
	 * 使用输入流验证签名
	 *
	 * @param _in
	 *            待验证签名原文的输入流
	 * @param _signedData
	 *            P7签名结果
	 * @param _hashAlg
	 *            摘要算法
	 * @return boolean 验签结果
	 * @throws CSSException
	 *             验签异常
	 */
	private boolean verifySign(InputStream _in, byte[] _signedData, String _hashAlg)
			throws CSSException {
		// Verifies a stream by sending its local digest with verify mode 1, or, when no algorithm
		// is given, by delegating to the quick stream check, which asks the server for the
		// algorithm; both ways it returns true or throws.
		final String METHOD_NAME = "(InputStream _in, byte[] _signedData,String _hashAlg)";
		// Used only in the branch with an explicit algorithm.
		RequestSet vReqSet = null;
		// Base64 text of the local digest.
		String vStrSrcData = null;
		// Base64 text of the signature.
		String vStrSignedData = null;
		// Digest of the stream under _hashAlg.
		byte[] vDigestData = null;
		// Reply from requestVerifySign.
		ResponseSet vRespSet = null;

		// The signature is checked before the stream, so when both are null the error is
		// -10701102.
		if (_signedData == null || _signedData.length == 0) { throw new CSSException("-10701102",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }

		// Created before the stream check; unused if that check throws.
		vReqSet = new RequestSet();
		// A null stream is rejected with -10701101.
		if (_in == null) { throw new CSSException("-10701101", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！"); }
		// A null or blank algorithm reaches the two-argument stream variant, which reads the
		// algorithm from the server's reply.
		if (_hashAlg == null || _hashAlg.trim().length() == 0) { return verifySign(_in, _signedData); }
		// Unknown algorithm names fail here with -10703004 before any network call.
		vDigestData = doLocalDigest(_in, _hashAlg);
		// 摘要后的数据作为原文传递
		vStrSrcData = new String(Base64.encode(vDigestData));
		// The digest travels as plain data, which mode 1 tells the server to treat as already
		// hashed.
		vReqSet.setPlainData(vStrSrcData);
		// ASCII Base64 text of the signature.
		vStrSignedData = new String(Base64.encode(_signedData));
		// 2 marks a verification request.
		vReqSet.setSid(2); // 1-签名，2-验签
		// Mode 1 tells the server the plain data is a precomputed digest.
		vReqSet.setVerifyMode(1); // 指定验签模式：1-本地进行摘要计算
		// The signature travels alongside the digest.
		vReqSet.setSignedData(vStrSignedData);
		// Transport errors propagate as CSSException.
		vRespSet = requestVerifySign(vReqSet);
		// The server makes the decision on this path.
		boolean result = vRespSet.isSucceed();
		// Only a successful reply returns.
		if (result) { return true; }
		throw new CSSException(vRespSet.getErrCode(), CLASS_NAME + "." + METHOD_NAME,
				errprocess.getErrDesc(vRespSet.getErrCode(), ErrorProcess.vDefServerInfo));
	}

	/**
	 * 验证文件签名 <br>
	 * 将文件名和文件内容组织为XML格式的原文后进行快速验签。
	 *
	 * @param filecontent
	 *            byte[] 文件内容
	 * @param filename
	 *            String 文件名称
	 * @param signedData
	 *            byte[] 签名结果
	 * @return boolean 验签结果
	 * @throws CSSException
	 *             验签异常
	 */
	public boolean verifySign(byte[] filecontent, String filename, byte[] signedData)
			throws CSSException {
		// Rebuilds the XML wrapper that holds the Base64 file name and Base64 file content, then
		// runs the byte-based quick verification over its bytes; an empty or null content is
		// rejected first.
		if (filecontent == null || filecontent.length == 0) { throw new CSSException("-10700001",
				"cn.com.talvevo.assp.css.client.DSignClient.doFileSign", "参数不合法！"); }
		// The digest is computed over this exact text, so every character appended below,
		// including the "\r\n" and tab sequences, must match the text that was signed or the
		// comparison fails.
		StringBuffer srcbuffer = new StringBuffer();
		// Part of the hashed text, so it must stay byte-for-byte identical.
		srcbuffer.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");

		// Root element of the hashed text.
		srcbuffer.append("<DSign>");
		// Newline and one tab before the File element, as part of the hashed layout.
		srcbuffer.append("\r\n").append("\t").append("<File>");
		// Newline and two tabs before the name element.
		srcbuffer.append("\r\n").append("\t\t").append("<name>");
		// The file name is Base64-encoded from its bytes in the platform default charset, so the
		// same name can hash differently on platforms with different defaults.
		srcbuffer.append(new String(Base64.encode(filename.getBytes())));
		// Closes the name element on the same line as its value.
		srcbuffer.append("</name>");

		// Content element on its own indented line.
		srcbuffer.append("\r\n").append("\t\t").append("<content>");
		// The Base64 content is passed through UtilTool.processBase64Code before being appended;
		// its output, not the plain Base64, is what gets hashed.
		srcbuffer.append(UtilTool
				.processBase64Code(new String(Base64.encode(filecontent))));
		// Closing tag directly after the content.
		srcbuffer.append("</content>");

		// Closing tags, again part of the hashed layout.
		srcbuffer.append("\r\n").append("\t").append("</File>");
		// End of the hashed text.
		srcbuffer.append("\r\n").append("</DSign>");
		// Trace goes to standard output only when printing is enabled.
		if (config.isPrintLog()) {
			System.out.print("多文件签名原文组织格式:");
			System.out.println(srcbuffer.toString());
		}
		// Converted with the platform default charset, which therefore also affects the digest.
		byte[] srcbyte = srcbuffer.toString().getBytes();
		// Returns true on a digest match; any mismatch or server failure is thrown as
		// CSSException.
		return verifyQuickSign(srcbyte, signedData);
	}

	/**
	 * 使用输入流验证签名
	 *
	 * @param _in
	 *            待验证签名原文的输入流
	 * @param _signedData
	 *            P7签名结果
	 * @return boolean 验签结果
	 * @throws CSSException
	 *             验签异常
	 */
	private boolean verifySign(InputStream _in, byte[] _signedData) throws CSSException {
		// Asks the server for the digest algorithm and digest in the signature, hashes the stream
		// locally and compares; it returns true or throws, with a mismatch reported as
		// vVerifyFailErrNo.
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		// Carries only the two required output keys, the signature, the service id and the verify
		// mode.
		RequestSet vReqSet = null;
		// Base64 signature text.
		String vStrSignedData = null;
		// Digest of the stream.
		byte[] vLocalDigestData = null;
		// Decoded server digest, null if decoding fails.
		byte[] vServerDigestData = null;
		// False unless the digests match.
		boolean vCompHashResult = false;
		// Reply from requestVerifySign.
		ResponseSet vRespSet = null;
		// Algorithm reported by the server.
		String vHashAlg = null;

		// The signature is checked before the stream.
		if (_signedData == null || _signedData.length == 0) { throw new CSSException("-10701102",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }
		// Fresh request per call.
		vReqSet = new RequestSet();
		// A null stream is rejected with -10701101.
		if (_in == null) { throw new CSSException("-10701101", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！"); }
		// 设置返回结果项
		vReqSet.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				"digestalg;digestdata", ";")));

		// ASCII Base64 signature text.
		vStrSignedData = new String(Base64.encode(_signedData));
		// Verification request.
		vReqSet.setSid(2); // 1-签名，2-验签
		// Only the signature is sent; the stream stays local.
		vReqSet.setSignedData(vStrSignedData);
		// Mode 2 returns the digest for local comparison.
		vReqSet.setVerifyMode(2); // 指定验签模式：2返回digestdata msg,本地进行摘要比较
		// Transport errors propagate as CSSException.
		vRespSet = requestVerifySign(vReqSet);
		// Unlike the ResultSet stream variant, a server failure is thrown here rather than
		// returned.
		if (!vRespSet.isSucceed()) { throw new CSSException(vRespSet.getErrCode(),
				"cn.com.talvevo.assp.client.DSignClient.verifySign()", errprocess.getErrDesc(vRespSet.getErrCode(),
				ErrorProcess.vDefServerInfo)); }
		// 如果服务器端能返回digestalg，获得摘要算法，计算签名原文的摘要，然后判断
		vHashAlg = vRespSet.getDigestAlg();
		// A missing algorithm or digest leaves the comparison false and ends in the mismatch
		// exception below.
		if ((vHashAlg != null && vHashAlg.length() > 0)
				&& (vRespSet.getDigestData() != null && vRespSet.getDigestData().length() > 0)) {
			// 计算签名原文的摘要
			vLocalDigestData = doLocalDigest(_in, vHashAlg);
			// The server digest goes through UtilTool.convertBase64 before decoding on this path.
			try {
				vServerDigestData = Base64.decode(UtilTool.convertBase64(vRespSet.getDigestData()
						.getBytes()));
			} catch (Exception ex) {
				// A decode failure is only logged; the null digest then fails the comparison.
				LOGGER.error(ex.getMessage(), ex);
			}

			// 判断签名原文的摘要是否和服务器返回的DigestData一致
			vCompHashResult = Arrays.equals(vLocalDigestData, vServerDigestData);
		}
		// A byte-for-byte match is the only way to return true.
		if (vCompHashResult) { return true; }
		// 如果前面没有确定返回，则抛出签名验证失败结果
		throw new CSSException(ErrorProcess.vVerifyFailErrNo, CLASS_NAME + "." + METHOD_NAME,
				errprocess.getErrDesc(ErrorProcess.vVerifyFailErrNo,
						ErrorProcess.vDefServerInfo));
	}

	/**
	 * 使用快速验签接口验证签名。由服务端返回摘要，在本地与原文摘要进行比较
	 *
	 * @param _srcData
	 *            待验证签名的原文
	 * @param _signedData
	 *            P7签名结果
	 * @return boolean 验签结果
	 * @throws CSSException
	 *             验签异常
	 */
	private boolean verifyQuickSign(byte[] _srcData, byte[] _signedData) throws CSSException {
		// Byte-array counterpart of the private stream check above; wrapFile-based verifySign
		// relies on it and gets true or an exception.
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		// Carries only the required keys, signature, service id and verify mode.
		RequestSet vReqSet = null;
		// Base64 signature text.
		String vStrSignedData = null;
		// Digest of _srcData.
		byte[] vLocalDigestData = null;
		// Decoded server digest.
		byte[] vServerDigestData = null;
		// False unless both digests match.
		boolean vCompHashResult = false;
		// Reply from requestVerifySign.
		ResponseSet vRespSet = null;
		// Algorithm reported by the server.
		String vHashAlg = null;

		// Null and empty signatures are rejected first.
		if (_signedData == null || _signedData.length == 0) { throw new CSSException("-10701102",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！"); }
		// Fresh request per call.
		vReqSet = new RequestSet();
		// Unlike the public quick variant, an empty source is rejected as well as null.
		if (_srcData == null || _srcData.length == 0) { throw new CSSException("-10701101",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！"); }
		// 设置返回结果项
		vReqSet.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool.splitStr(
				"digestalg;digestdata", ";")));

		// Only the signature is sent.
		vStrSignedData = new String(Base64.encode(_signedData));
		// Verification request.
		vReqSet.setSid(2); // 1-签名，2-验签
		// Signature attached before the mode.
		vReqSet.setSignedData(vStrSignedData);
		// Mode 2 returns the digest for local comparison.
		vReqSet.setVerifyMode(2); // 指定验签模式：2返回digestdata msg,本地进行摘要比较
		// Transport errors propagate.
		vRespSet = requestVerifySign(vReqSet);
		// A server failure becomes an exception with the server's own code.
		if (!vRespSet.isSucceed()) { throw new CSSException(vRespSet.getErrCode(), CLASS_NAME + "."
				+ METHOD_NAME, errprocess.getErrDesc(vRespSet.getErrCode(),
				ErrorProcess.vDefServerInfo)); }
		// 如果服务器端能返回digestalg，获得摘要算法，计算签名原文的摘要，然后判断
		vHashAlg = vRespSet.getDigestAlg();
		// Both values are required; otherwise verification ends in the mismatch exception.
		if ((vHashAlg != null && vHashAlg.length() > 0)
				&& (vRespSet.getDigestData() != null && vRespSet.getDigestData().length() > 0)) {
			// 计算签名原文的摘要
			vLocalDigestData = doLocalDigest(_srcData, vHashAlg);
			// Decoded directly from the reply string.
			try {
				vServerDigestData = Base64.decode(vRespSet.getDigestData());
			} catch (Exception ex) {
				// Only logged; the null digest fails the comparison.
				LOGGER.error(ex.getMessage(), ex);
			}

			// 判断签名原文的摘要是否和服务器返回的DigestData一致
			vCompHashResult = Arrays.equals(vLocalDigestData, vServerDigestData);
		}
		// True only on an exact digest match.
		if (vCompHashResult) { return true; }
		// 如果前面没有确定返回，则抛出签名验证失败结果
		throw new CSSException(ErrorProcess.vVerifyFailErrNo, CLASS_NAME + "." + METHOD_NAME,
				errprocess.getErrDesc(ErrorProcess.vVerifyFailErrNo,
						ErrorProcess.vDefServerInfo));
	}

	/**
	 * 设置签名证书别名，如果为null，则使用配置文件中签名证书别名
	 *
	 * @param applyID
	 *            String 应用标识
	 * @param certAlias
	 *            String[] 证书别名
	 * @param plainData
	 *            byte[] 待签名的明文数据
	 * @param encAlg
	 *            String 加密算法OID
	 * @param digestALG
	 *            String 摘要算法OID
	 * @return String 信封处理结果的base64编码
	 * @throws CSSException
	 *             信封处理异常
	 */
	public String makeSignedEnvelop(String applyID, String[] certAlias, byte[] plainData,
                                    String encAlg, String digestALG) throws CSSException {
		// Builds a signed-envelope request (envelope service id 1) and returns the server's reply
		// text as received, without parsing or decoding it.
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		// Local copy so a config fallback does not alter the caller's array variable.
		String[] t_certAlias = certAlias;

		// 参数合法性检查
		if (CommUtil.isNull(plainData)) { throw new CSSException("-10703101", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，原文输入为空！"); }

		// With no aliases given, the ';'-separated config value is used: "a;b" becomes ["a", "b"];
		// a missing or empty config value fails with -10703102.
		if (t_certAlias == null || t_certAlias.length <= 0) {
			// Read only when the caller passes no aliases.
			String cas = config.getCertAlias();
			if (cas == null || cas.length() <= 0) { throw new CSSException("-10703102", CLASS_NAME
					+ "." + METHOD_NAME, "参数不合法，证书别名输入为空！"); }
			// Split on ';' into the alias array sent with the request.
			t_certAlias = cas.split(";");
		}

		// 前置处理
		String vplainData = null;
		// Envelope requests use their own request type and always travel as XML.
		EnvelopRequestSet vReqset = null;
		// Raw reply text from requestEnvelop.
		String vDsData = null;
		// The plain data is sent as ASCII Base64 text.
		vplainData = new String(Base64.encode(plainData));
		// Fresh request per call.
		vReqset = new EnvelopRequestSet();
		// 1 selects the signed-envelope operation in the envelope service.
		vReqset.setSid(1);
		// Base64 plain data.
		vReqset.setPlainData(vplainData);
		// 证书别名
		vReqset.setCertAlias(t_certAlias);
		// 加密算法
		vReqset.setEncAlg(encAlg);
		// 摘要算法
		vReqset.setDigestALG(digestALG);
		// Passed through unchecked.
		vReqset.setApplyID(applyID);
		// No success check is made; an error reply is returned as text like any other.
		vDsData = requestEnvelop(vReqset);
		// 签名结果供外部使用
		vReqset = null;
		// Server reply text, possibly an error document.
		return vDsData;

	}

	/**
	 * 解签名信封
	 *
	 * @param signedEnvelopData
	 *            byte[] signedEnvelopData
	 * @return ResultSet
	 * @throws CSSException
	 */
	public ResultSet unSignedEnvelop(byte[] signedEnvelopData) throws CSSException {
		// 方法名
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		// Null or empty envelope data fails with -10704201 before any request is built.
		if (signedEnvelopData == null || signedEnvelopData.length == 0) { throw new CSSException(
				"-10704201", CLASS_NAME + "." + METHOD_NAME, "参数不合法，签名结果的Base64编码为空！"); }

		// Envelope request type, sent as XML.
		EnvelopRequestSet envelopRequestSet = null;
		// Fresh request per call.
		envelopRequestSet = new EnvelopRequestSet();
		// 2 selects opening a signed envelope.
		envelopRequestSet.setSid(2);
		// The bytes are turned into text with the platform default charset, so callers pass the
		// Base64 envelope text as bytes, not the decoded binary.
		envelopRequestSet.setSignedEnvelopData(new String(signedEnvelopData));

		// Parsed envelope reply.
		EnvelopResponseSet envelopResponseSet = null;
		// Stays null when the server returns an empty reply, and that null is what the method
		// returns.
		ResultSet rs = null;
		// Filled from the envelope reply so the shared ResultSet type can present it.
		ResponseSet responseSet = null;

		// The try adds nothing beyond rethrowing CSSException unchanged.
		try {
			String serverResposeXml = null;
			// Unlike requestSign, an empty reply is not an error here; it simply yields a null
			// result.
			serverResposeXml = requestEnvelop(envelopRequestSet);
			// Parsing happens only for a non-empty reply.
			if (serverResposeXml != null && serverResposeXml.length() > 0) {
				if (config.isPrintLog()) {
					System.out.println("********************************************************");
					System.out.println(serverResposeXml);
				}
				// Envelope replies have their own parser.
				EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();
				// Parse errors propagate as CSSException.
				envelopResponseSet = esrp.parserXML(serverResposeXml);
				responseSet = new ResponseSet();
				// Only success, error code, certificate info, plain data and file name are copied;
				// nothing else from the envelope reply reaches the caller.
				responseSet.setSucceed(envelopResponseSet.isSucceed());
				responseSet.setErrCode(envelopResponseSet.getErrCode());
				responseSet.setDsCertInfo(envelopResponseSet.getCertInfo());
				responseSet.setPlainData(envelopResponseSet.getPlainData());
				responseSet.setFileName(envelopResponseSet.getFileName());
				// Failures are not thrown; callers read them from the ResultSet.
				rs = new ResultSet(responseSet);
			}
		} catch (CSSException e) {
			throw e;
		}
		// ResultSet or null.
		return rs;
	}

	/**
	 * 设置信封处理证书别名，如果为null，则使用配置文件中设置的证书别名
	 *
	 * @param certAlias
	 *            String 证书别名
	 * @param plainData
	 *            byte[] 待处理的明文数据
	 * @param encAlg
	 *            String 加密算法OID
	 * @return String 信封处理结果的base64编码
	 * @throws CSSException
	 *             信封处理异常
	 */
	public String makeEnvelop(String[] certAlias, byte[] plainData, String encAlg)
			throws CSSException {
		// 方法名
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";

		// Local copy so the config fallback does not alter the caller's array variable.
		String[] t_certAlias = certAlias;
		// Empty plain data fails with -10703101.
		if (CommUtil.isNull(plainData)) { throw new CSSException("-10703101", CLASS_NAME + "."
				+ METHOD_NAME, "参数不合法，原文输入为空！"); }
		// Fallback to the ';'-separated config aliases, as in makeSignedEnvelop.
		if (t_certAlias == null || t_certAlias.length <= 0) {
			// Read only when no aliases are passed.
			String cas = config.getCertAlias();
			// A blank config value is rejected with -10703102.
			if (CommUtil.isNull(cas)) { throw new CSSException("-10703102", CLASS_NAME + "."
					+ METHOD_NAME, "参数不合法，证书别名输入为空！"); }
			// Split on ';' into the alias array.
			t_certAlias = cas.split(";");
		}
		// 前置处理
		String vplainData = null;
		// Envelope request type, posted as XML.
		EnvelopRequestSet vReqset = null;
		// Raw reply text.
		String vDsData = null;
		// The plain data is sent as ASCII Base64 text.
		vplainData = new String(Base64.encode(plainData));
		// Fresh request per call.
		vReqset = new EnvelopRequestSet();
		// 4 selects plain enveloping.
		vReqset.setSid(4);
		// Base64 plain data.
		vReqset.setPlainData(vplainData);
		// 证书别名
		vReqset.setCertAlias(t_certAlias);
		// 加密算法
		vReqset.setEncAlg(encAlg);
		// The plain data type comes from config.getEnvelopType(), not from an argument.
		vReqset.setPlainDataType(config.getEnvelopType());
		// Reply returned as text without any success check.
		vDsData = requestEnvelop(vReqset);
		// 签名结果供外部使用
		vReqset = null;
		// Server reply text.
		return vDsData;
	}

	/**
	 * 解信封处理接口
	 *
	 * @param envelopData
	 *            byte[] 待解处理的数据
	 * @return ResultSet 信封处理结果
	 * @throws CSSException
	 *             信封处理逆过程异常
	 */
	public ResultSet unEnvelop(byte[] envelopData) throws CSSException {
		// 方法名
		final String METHOD_NAME = "unEnvelop(byte[] envelopData)";

		// Null or empty data fails with -10704202.
		if (envelopData == null || envelopData.length == 0) { throw new CSSException("-10704202",
				CLASS_NAME + "." + METHOD_NAME, "参数不合法，信封结果的Base64编码为空！"); }
		// Envelope request type.
		EnvelopRequestSet envelopRequestSet = null;
		// Fresh request per call.
		envelopRequestSet = new EnvelopRequestSet();
		// 5 selects opening a plain envelope.
		envelopRequestSet.setSid(5);
		// Bytes become text with the default charset, so the caller passes the Base64 text as
		// bytes.
		envelopRequestSet.setEnvelopData(new String(envelopData));
		// Parsed envelope reply.
		EnvelopResponseSet envelopResponseSet = null;
		// Null when the reply is empty.
		ResultSet rs = null;
		// Carries the copied envelope fields.
		ResponseSet responseSet = null;
		// Raw reply text.
		String serverResposeXml = null;

		// Transport errors propagate; an empty reply does not.
		serverResposeXml = requestEnvelop(envelopRequestSet);
		// Only a non-empty reply is parsed.
		if (serverResposeXml != null && serverResposeXml.length() > 0) {
			// Same parser as unSignedEnvelop.
			EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();
			// Parse errors propagate as CSSException.
			envelopResponseSet = esrp.parserXML(serverResposeXml);
			responseSet = new ResponseSet();
			// The same five fields are copied as in unSignedEnvelop.
			responseSet.setSucceed(envelopResponseSet.isSucceed());
			responseSet.setErrCode(envelopResponseSet.getErrCode());
			responseSet.setDsCertInfo(envelopResponseSet.getCertInfo());
			responseSet.setPlainData(envelopResponseSet.getPlainData());
			responseSet.setFileName(envelopResponseSet.getFileName());
			// Failures are carried in the ResultSet, not thrown.
			rs = new ResultSet(responseSet);
		}
		// ResultSet or null.
		return rs;
	}

	/**
	 * 摘要接口
	 *
	 * @param plainText
	 *            需要摘要的数据
	 * @param digestALG
	 *            摘要算法，如不清楚具体算法值，可输入空，系统会读取配置文件的值
	 * @return String 摘要结果
	 * @throws CSSException
	 *             摘要异常
	 */
	public String digest(String plainText, String digestALG) throws CSSException {
		// 方法名
		final String METHOD_NAME = "digest(String plainText, String digestALG)";
		// Server-side digest: the text is encoded, sent as envelope service 3, and the server's
		// reply text is returned as is.
		String vResponseData = "";
		// validate returns true for null or empty input, so this throws -10706102 for a missing
		// text.
		if (validate(plainText)) { throw new CSSException("-10706102", CLASS_NAME + "."
				+ METHOD_NAME, "摘要原文为空"); }

		// A null or empty algorithm is replaced by config.getDigestAlg().
		if (validate(digestALG)) {
			// Default algorithm from configuration.
			digestALG = config.getDigestAlg();
			validate(digestALG);
		}

		// 前置处理
		plainText = new String(Base64.encode(plainText.getBytes()));
		// Envelope request type, always posted as XML.
		EnvelopRequestSet vReqset = null;
		// Fresh request per call.
		vReqset = new EnvelopRequestSet();
		// 3 selects the digest operation.
		vReqset.setSid(3);
		// Base64 of the text's bytes in the platform default charset; the charSet overload below
		// avoids that dependency.
		vReqset.setPlainData(plainText);
		// 摘要算法
		vReqset.setDigestALG(digestALG);
		// Only CSSException is caught and it is rethrown unchanged.
		try {
			// Raw reply text, not parsed.
			vResponseData = requestEnvelop(vReqset);
			vReqset = null;
		} catch (CSSException e) {
			throw e;
		}

		// Server reply text, or "" never reached since requestEnvelop either returns or throws.
		return vResponseData;
	}

	/**
	 * 摘要接口
	 *
	 * @param plainText
	 *            String 需要摘要的数据
	 * @param digestALG
	 *            String 摘要算法，如不清楚具体算法值，可输入空，系统会读取配置文件的值
	 * @param charSet
	 *            String charSet 原文字符集
	 * @return String 摘要结果
	 * @throws CSSException
	 *             摘要异常
	 */
	public String digest(String plainText, String digestALG, String charSet) throws CSSException {
		// 方法名
		final String METHOD_NAME = "digest(String plainText, String digestALG, String charSet)";
		// Same as the two-argument digest except the text is encoded with the given charset.
		String vResponseData = "";
		// Null or empty text fails with -10706102.
		if (validate(plainText)) { throw new CSSException("-10706102", CLASS_NAME + "."
				+ METHOD_NAME, "摘要原文为空"); }

		// Null or empty algorithm falls back to config.
		if (validate(digestALG)) {
			// Default algorithm from configuration.
			digestALG = config.getDigestAlg();
			validate(digestALG);
		}
		// The caller's charset decides the bytes that get hashed, so the same text gives the same
		// digest on any platform.
		try {
			// For example "abc" in UTF-8 is three bytes, which are Base64-encoded before sending.
			plainText = new String(Base64.encode(plainText.getBytes(charSet)));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name fails with -10706103, keeping the cause as text.
			throw new CSSException("-10706103", CLASS_NAME + "." + METHOD_NAME, "不支持的原文字符集", e.toString());
		}
		// Envelope request type.
		EnvelopRequestSet vReqset = null;
		// Fresh request per call.
		vReqset = new EnvelopRequestSet();
		// Digest operation.
		vReqset.setSid(3);
		// Base64 of the charset-encoded bytes.
		vReqset.setPlainData(plainText);
		// Algorithm from the argument or config.
		vReqset.setDigestALG(digestALG);
		// CSSException is rethrown unchanged.
		try {
			// Raw reply text.
			vResponseData = requestEnvelop(vReqset);
			vReqset = null;
		} catch (CSSException e) {
			throw e;
		}
		// Server reply text.
		return vResponseData;
	}

	/**
	 * Shared sender for the envelope and digest calls: it always posts XML through sendMessage,
	 * whatever config.getSendMsgFormat() says, and returns the reply text without checking it for
	 * emptiness or success.
	 */
	private String requestEnvelop(EnvelopRequestSet reqSet) throws CSSException {
		// Read from config on each call.
		URL vUrl = null;
		// Returned unchanged, which may be null or empty.
		String vResponseXml = null;
		// 获取WebServer地址
		vUrl = config.getServerUrl();
		// 设置当前的XML格式报文
		String reqXmlStr = reqSet.toXMLString();
		// Tracing to standard output when enabled.
		if (config.isPrintLog()) {
			System.out.print("请求报文：");
			System.out.println(reqXmlStr);
		}
		// Transport errors arrive as CSSException and are rethrown.
		try {
			// The third argument is "" as in the other senders.
			vResponseXml = RequestClientAs.sendMessage(vUrl, reqXmlStr, "");
			// Reply tracing when enabled.
			if (config.isPrintLog()) {
				System.out.print("返回报文：");
				System.out.println(vResponseXml);
			}
		} catch (CSSException e) {
			throw e;
		}
		// Callers decide how to treat an empty or error reply.
		return vResponseXml;
	}

	/**
	 * Returns true for input that is missing (null or length 0) and false otherwise; whitespace
	 * counts as content, so " " returns false.
	 */
	private boolean validate(String data) {
		// The length test alone already excludes "", so the equals test never changes the result.
		if (data != null && data.length() >= 1 && !data.equals("")) { return false; }
		return true;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs only dsignModeTest.
		dsignModeTest();
	}

	/**
	 * 测试流方式原文的签名和验证。
	 */
	public static void inputTest() {
		// Signs a file through the digest-only stream path with object transport, then verifies it
		// with the private digest-sending stream check; every exception is swallowed, so failures
		// show only as missing output.
		OutputStream out = null;

		// Changes made here affect every client that reads this configuration afterwards.
		Config config = Config.getInstance();

		String a = "1e1519cfb41dbddb";

		// Opened twice below because the first stream is consumed by the digest and closed.
		String filename = "c:\\a.txt";

		// Config setter errors are only logged.
		try {
			config.setServerURLStr("http://localhost:8000/csshandler"); // 设置服务器地址
			// 1 selects serialized-object transport.
			config.setSendMsgFormat(1);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}

		// Created after configuration, though the values are read at call time anyway.
		DSignClientAs dsignclient = new DSignClientAs(); // 生成调用接口的实例

		// Reused for both passes.
		InputStream in = null;
		// Stays null if signing fails, and the later verification then fails on a null signature,
		// which is swallowed too.
		byte[] dsdata = null;
		byte[] srcdata = null;

		try {
			in = new FileInputStream(filename);
			// No certificate, not subsequent, SHA-1 digest and an empty apply id; the signature is
			// over the digest only.
			dsdata = dsignclient.doSign(in, false,false, "SHA-1","");
			// Printed only when signing returned bytes.
			System.out.println(dsdata.length);
		} catch (FileNotFoundException e) {
		} catch (CSSException e) {
		} catch (Throwable e) {
		} finally {
			// Closes the first stream whether signing succeeded or not.
			if (in != null) {
				try {
					// Reset to null so the second pass starts clean.
					in.close();
					in = null;
				} catch (IOException e) {
				}
			}

		}

		// Second pass re-reads the same file from the start.
		try {
			in = new FileInputStream(filename);
			// With "SHA-1" given, this sends the local digest with verify mode 1 instead of asking
			// the server for its algorithm.
			boolean result = dsignclient.verifySign(in, dsdata, "SHA-1");
			// Printed only when verification returned; a failure throws and is swallowed.
			System.out.println("result:" + result);
		} catch (FileNotFoundException e) {
		} catch (CSSException e) {
		} finally {
			// Closes the second stream.
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
				}

			}

		}

	}
	/**
	 * 设置签名方式测试方法。
	 */
	public static void dsignModeTest() {
		// Signs a text file's content with XML transport and then verifies it with the server
		// returning the signer subject; exceptions of type CSSException are swallowed and the
		// verification result is discarded.
		Config config = Config.getInstance();

		String a = "dksfksdfkjkjafkjdsff";

		// Config setter errors are ignored silently.
		try {
			config.setServerURLStr("http://192.168.9.222:8000/cssxmlhandler"); // 设置服务器地址
			// 0 selects XML text transport.
			config.setSendMsgFormat(0);
		} catch (Exception e1) {
		}

		// Reads the configuration set above at call time.
		DSignClientAs dsignclient = new DSignClientAs(); // 生成调用接口的实例

		// Not used by this routine.
		InputStream in = null;
		byte[] srcdata = null;

		// Only CSSException is caught.
		try {
			// Lines are joined without separators by getTextFileContext, then encoded with the
			// default charset, so the signed bytes differ from the file's bytes.
			srcdata = getTextFileContext("C:\\test2\\test2\\srctext1k.txt").getBytes();
			// Arguments map to _isContainSrc=false, _isContainCert=true, isSubsequentVerify=false,
			// giving signing mode 1 (certificate, no source), with SHA-1 and an empty apply id.
			byte[] dsdata1 = dsignclient.doSign(srcdata, false,true, false, "SHA-1","");
			// Length of the returned DER signature.
			System.out.println(dsdata1.length);
			// Base64 view of the signature for inspection.
			System.out.println("签名结果::"+new String(Base64.encode(dsdata1)));
			// Source is passed because the signature does not contain it; "subject" is requested
			// as a certificate item and the returned ResultSet is ignored.
			dsignclient.verifySign(srcdata, dsdata1, "", "subject","","");
		} catch (CSSException e) {
		} 
	}

	/**
	 * 创建测试输出文件并刷新输出流
	 */
	public static void printlog() {
		// Creates or truncates the output file and closes it without writing anything.
		OutputStream os = null;
		PrintWriter pw = null;
		// A missing directory is the only error caught and it is ignored.
		try {
			// Opening truncates any existing file.
			os = new FileOutputStream("c:\\test.txt");
			// Wraps the stream so closing the writer also closes it.
			pw = new PrintWriter(os);

			// Nothing has been written, so this flush sends no data.
			pw.flush();
		} catch (FileNotFoundException e) {
		} finally {
			// Closing the writer closes the underlying stream.
			if (pw != null) {
				pw.close();
			}
			// The stream is closed again; a second close on a FileOutputStream has no effect.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 测试验证签名：从c:\中读取签名和原文进行验证 <br>
	 * 在c:\下需要保存验证原文和签名结果文件 <br>
	 * C:\下的原文文件为srcdata.txt ,签名结果文件为tstrdata.txt <br>
	 */
	public static void testDSignVerify() {
		// Reads a source file and a Base64 signature file, decodes the signature, and verifies it
		// through the file-wrapping verifySign with a fixed file name; the name must equal the one
		// used at signing, since it is part of the hashed XML.
		Config config = Config.getInstance();
		// Config setter errors are ignored.
		try {
			config.setServerURLStr("http://192.168.9.107:8000/csshandler"); // 设置服务器地址
		} catch (Exception e) {
		}
		// Filled from the first file.
		byte[] srcbyte = null;
		// Raw Base64 text read from the second file.
		byte[] signedbyte = null;

		// Reused for both files.
		InputStream in = null;
		// Errors while reading are swallowed.
		try {
			in = new FileInputStream("c:\\srcdata.txt");
			// The buffer is sized by available() and filled with a single read call.
			srcbyte = new byte[in.available()];
			// The return value of read is not checked.
			in.read(srcbyte);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			// Closed in finally for the first file.
			try {
				in.close();
				in = null;
			} catch (IOException e) {
			}
		}

		// Binary DER signature after decoding.
		byte[] realSignedByte = null;

		// Second file holds the Base64 signature text.
		try {
			in = new FileInputStream("c:\\tstrdata.txt");
			// Sized by available(), read once.
			signedbyte = new byte[in.available()];
			// Raw Base64 text bytes.
			in.read(signedbyte);
			// convertBase64 runs before decoding, as requestSign does for server replies.
			realSignedByte = Base64.decode(UtilTool.convertBase64(signedbyte));
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		} finally {
			// Closed in finally for the second file.
			try {
				in.close();
				in = null;
			} catch (IOException e) {
			}

		}
		// Built after configuration.
		DSignClientAs dc = new DSignClientAs();
		// Only CSSException is caught.
		try {
			// srcbyte is the file content and the second argument is the file name placed into the
			// rebuilt XML.
			boolean result = dc.verifySign(srcbyte, "srcData.txt_50",
					realSignedByte);
			// Only reached on a true result, since failures throw.
			System.out.println(result);
		} catch (CSSException e) {
		}
	}

	/**
	 * Reads a text file and returns its lines joined with no separators: a file with "a" and "b"
	 * on two lines gives "ab"; returns "" for a blank file name and null when the file is missing
	 * or a read fails.
	 */
	private static String getTextFileContext(String filename) {
		// Holds the joined text.
		String message = "";
		// Whitespace-only names return "" without touching the disk.
		if (filename == null || filename.trim().length() == 0) { return ""; }
		// Closed in the finally block below.
		BufferedReader br = null;
		// Only the open is guarded here.
		try {
			// FileReader uses the platform default charset.
			br = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException ex1) {
			// A missing file is reported on standard output and gives null, not "".
			System.out.println("未找到文件：" + filename);
			// Callers must allow null here.
			return null;
		}
		// Accumulates the lines.
		StringBuffer sb = new StringBuffer();
		// Read errors give null.
		try {
			// ready() is true while buffered or unread characters remain, so the loop stops at end
			// of file.
			while (br.ready()) {
				// readLine drops the line terminator, which is why lines run together.
				sb.append(br.readLine());
			}
		} catch (IOException ex) {
			// Read failure reported on standard output.
			System.out.println("读取文件" + filename + "异常");
			// The finally block still closes the reader.
			return null;
		} finally {
			// Closed on every path after the open succeeded.
			if (br != null) {
				try {
					// Close errors are ignored.
					br.close();
				} catch (IOException ex) {
				}
			}
		}
		// Joined content.
		message = sb.toString();
		// The joined text.
		return message;
	}

	/**
	 * 获取发行者和证书序列号
	 */
	public String getIssuerAndSn() {
		// Returns the value last set; null until setIssuerAndSn is called.
		return issuerAndSn;
	}

	/**
	 * 设置发行者和证书序列号
	 */
	public void setIssuerAndSn(String issuerAndSn) {
		// Read by the six-argument verifySign only while the P1 flag is on.
		this.issuerAndSn = issuerAndSn;
	}

	/**
	 * 获取摘要算法
	 */
	public String getDigestAlg() {
		// Returns this instance's P1 digest algorithm, not the one passed to doSign.
		return digestAlg;
	}

	/**
	 * 设置摘要算法
	 */
	public void setDigestAlg(String digestAlg) {
		// Sent by the six-argument verifySign only while the P1 flag is on; doSign and doQuickSign
		// take their algorithm from their own arguments.
		this.digestAlg = digestAlg;
	}

	/**
	 * 获取加密算法
	 */
	public String getEncryptAlg() {
		// Returns the stored P1 encryption algorithm.
		return encryptAlg;
	}

	/**
	 * 设置加密算法
	 */
	public void setEncryptAlg(String encryptAlg) {
		// Sent with P1 verification only.
		this.encryptAlg = encryptAlg;
	}

	/**
	 * Current P1 flag.
	 */
	public boolean isP1() {
		return isP1;
	}

	/**
	 * Affects doSign, where no source and no certificate gives plain data type 3, and the
	 * six-argument verifySign, which sends the P1 values with verify mode 3.
	 */
	public void setP1(boolean isP1) {
		// Stays in force for all later calls on this instance.
		this.isP1 = isP1;
	}

	/**
	 * 设置是否是xml格式的签名请求
	 *
	 * @param isXML
	 *            是否是xml格式的签名请求
	 */
	public void setXML(boolean isXML)
	{
	   // Makes doSign send plain data type 4 and the six-argument verifySign send verify mode 4,
	   // overriding the P1 choices in both.
	   this.isXML= isXML;
	}
	
	/**
	 * 生成固定长度的随机数
	 *
	 * @param length --生成的随机数长度
	 * @return 服务端生成的随机数
	 */
	
	public String genRandom(int length) throws CSSException {
		// Carries only the service id and the requested length.
		RequestSet vReqset = null;
		// Random value text from the server, or null.
		String vDsData = null;
		// Fresh request per call.
		vReqset = new RequestSet();
		// 3 selects random generation on the signing request type.
		vReqset.setSid(3);
		// The length is passed through unchecked; zero or negative values go to the server as
		// given.
		vReqset.setRandomLength(length);
		// Transport, parse and server errors arrive as CSSException.
		vDsData = requestGenRandom(vReqset);
		// Clearing the local does not affect the returned value.
		vReqset = null;
		// Server-produced value as text.
		return vDsData;
	}
	
	/**
	 * 向服务器端发送请求消息并返回服务端生成的随机数
	 * @param reqSet
	 *            RequestSet 请求对象实例
	 * @throws CSSException
	 *             请求异常
	 * @return String 服务端返回的随机数
	 */
	private String requestGenRandom(RequestSet reqSet) throws CSSException {
		// Same transport choice and error handling as requestSign, but it returns the random data
		// string as is, without decoding, and leaves rs unchanged.
		final String METHOD_NAME = "requestGenRandom(RequestSet reqSet)";
		// Read from config on each call.
		URL vUrl = null;
		// Used only in the XML path.
		ResponseParser vRespParser = null;
		// Filled by one of the two transport paths.
		ResponseSet vRespSet = null;
		// Null unless the reply is successful.
		String vDsData = null;

		// 获取Web服务器地址
		vUrl = config.getServerUrl();
		// 消息的传递格式：0-xml格式，1-对象序列化方式
		switch (config.getSendMsgFormat()) {
		// XML path; the trace text is shared with the signing sender.
		case 0: // xml格式
            // Serialized request text.
            String reqXmlStr = reqSet.toXMLString();
			// Tracing when enabled.
			if (config.isPrintLog()) {
				System.out.println("客户端发送签名请求");
				System.out.println("签名请求报文：");
				System.out.println(reqXmlStr);
			}

			// Reply text.
			String vResponseXml = null;

			// Transport errors are rethrown.
			try {
				// Posted as text.
				vResponseXml = RequestClientAs.sendMessage(vUrl, reqXmlStr, "");
				// Reply tracing when enabled.
				if (config.isPrintLog()) {
					System.out.println("客户端接收到服务器端返回的应答");
					System.out.println("签名应答报文：");
					System.out.println(vResponseXml);
				}
			} catch (CSSException e) {
				// Rethrown unchanged.
				throw e;
			}

			// A null or empty reply fails with -10701006.
			if (vResponseXml == null || vResponseXml.length() == 0) { throw new CSSException(
					"-10701006", CLASS_NAME + "." + METHOD_NAME, "返回报文为空"); }

			// 解析返回的结果
			vRespParser = new ResponseParser();

			// Parse errors propagate.
			try {
				// Parsed into the common reply type.
				vRespSet = vRespParser.parserXML(vResponseXml);
				// Raw text released after parsing.
				vResponseXml = null;
			} catch (CSSException e) {
				// Rethrown unchanged.
				throw e;
			}
			break;
		// Object transport path.
		case 1: // 对象序列化方式
            // Tracing when enabled.
            if (config.isPrintLog()) {
				System.out.print("签名请求报文：");
				System.out.println(reqSet.toXMLString());
			}

			// Non-CSSException failures are wrapped as -10700000 without logging, unlike
			// requestSign.
			try {
				// The request object itself is sent.
				Object _result = RequestClientAs.sendByObj(vUrl, reqSet);
				// A reply of another type fails the cast and is wrapped below.
				vRespSet = (ResponseSet) _result;
				// Reply tracing when enabled.
				if (config.isPrintLog()) {
					System.out.print("签名应答报文：");
					System.out.println(vRespSet.toXMLString());
				}
			} catch (CSSException csse) {
				// Rethrown unchanged.
				throw csse;
			} catch (Exception e) {
				// Only the message of the original exception is kept.
				throw new CSSException("-10700000", CLASS_NAME + "." + METHOD_NAME, e.getMessage());
			}
			break;
		default:
			break;
		}

		// Server error code, used only on failure.
		String errcode = vRespSet.getErrCode();
		// Success flag from the reply.
		boolean result = vRespSet.isSucceed();

		// On success the random data is returned without any decoding.
		if (result) {
			// 获得随机数结果
			vDsData = vRespSet.getRandomData();
		} else {
			// Failure description lookup; an empty description means no exception and a null
			// return.
			String errdic = errprocess.getErrDesc(errcode, ErrorProcess.vDefServerInfo);

			// Local reference dropped.
			vRespSet = null;

			// Thrown only when the lookup produced text.
			if (!errdic.equals("")) { throw new CSSException(errcode, CLASS_NAME + "."
					+ METHOD_NAME, errdic); }
		}
		// Random text or null.
		return vDsData;
	}

	/**
	 * Last reply stored by requestSign; verification, envelope and random calls do not change it.
	 */
	public ResultSet getRs() {
		return rs;
	}

	/**
	 * Lets callers replace or clear the stored result; the next signing call overwrites it again.
	 */
	public void setRs(ResultSet rs) {
		this.rs = rs;
	}
}
