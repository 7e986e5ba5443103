/*
 * Sends a request message to a service URL and returns the reply. sendMessage validates the URL
 * and the text, then routes http to send and https to secureSend. send uses HttpURLConnection with
 * configured timeouts, secureSend uses commons-httpclient over SSL, and sendByObj posts a
 * serialized Java object and reads a serialized object back. Each step's failure becomes a
 * CSSException with its own numeric code. The private close helpers release streams and
 * connections on every exit path; they log their own errors and never rethrow them.
 */
package cn.com.talvevo.As.assp.css.client.communication;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @ClassName: RequestClientAs
 * @Description: 服务请求器 负责Message：URL -> String -> URL
 */
public class RequestClientAs{
    private static final Log LOGGER = LogFactory.getLog(RequestClientAs.class);

    /**
     * 
     * @param url
     * @param xmlStr
     * @param certpath
     * @return String @Exception
     */
    public static String sendMessage(URL url, String xmlStr, String certpath)
	    throws CSSException {
	final String METHOD_NAME = ".sendMessage(URL url, String xmlStr, String certpath)";
	// The URL is checked before the text, so a call with both missing reports -10702201. send and
	// secureSend check the text first and use their own codes.
	if (url == null) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Url is null!");
	    }
	    throw new CSSException("-10702201", METHOD_NAME, "参数不合法，url输入为空，请输入url");
	}
	if (xmlStr == null || xmlStr.trim().length() == 0) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Message is null!");
	    }
	    throw new CSSException("-10702202", METHOD_NAME, "参数不合法，发送报文输入为空！");
	}
	// The protocol match ignores case, so "HTTPS" goes to secureSend, and any other scheme ends in
	// -10702203. certpath is used only on the https route.
	String prot = url.getProtocol();
	if (prot.equalsIgnoreCase("http")) {
	    return send(url, xmlStr);
	} else if (prot.equalsIgnoreCase("https")) {
	    return secureSend(url, xmlStr, certpath);
	} else {
	    throw new CSSException("-10702203", METHOD_NAME, "发送报文出现未知错误！");
	}
    }

    /**
     * 
     * @param url
     * @param xmlStr
     * @return String @Exception
     */
    public static String send(URL url, String xmlStr) throws CSSException {
	final String METHOD_NAME = ".send(URL url, String xmlStr)";
	if (xmlStr == null || xmlStr.trim().length() == 0) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Message is null!");
	    }
	    throw new CSSException("-10702001", METHOD_NAME, "参数不合法，xml报文输入为空！");
	}
	if (url == null) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Url is null!");
	    }
	    throw new CSSException("-10702002", METHOD_NAME, "参数不合法，url输入为空！");
	}

	HttpURLConnection httpurlconnection = null;
	OutputStream outputstream = null;
	long beginTime = System.currentTimeMillis();
	try {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Begin to get httpurlconnection object, open connection.");
	    }
	    httpurlconnection = (HttpURLConnection) url.openConnection();
	    // set request header, force close connection
	    httpurlconnection.setRequestProperty("Connection", "Close");

	    // timeout
	    String timeout = Config.getInstance().getTimeout();
	    // An unset or empty timeout falls back to 10000 ms. A non-numeric value makes parseInt
	    // throw, and the catch turns that into -10702003 like any other send failure.
	    if (timeout == null || "".equals(timeout)) {
		if (LOGGER.isInfoEnabled()) {
		    LOGGER.info("The timeout value is null , set the timeout with default value is 10000 ms");
		}
		timeout = "10000";
	    } else {
		if (LOGGER.isInfoEnabled()) {
		    LOGGER.info("From the configuration for reading in timeout, set the timeout value is "
			    + timeout + " ms");
		}
	    }

	    // set read timeout
	    httpurlconnection.setReadTimeout(Integer.parseInt(timeout));

	    // connect timeout
	    String connectTimeOut = Config.getInstance().getConnectTimeOut();
	    // The connect timeout gets the same fallback. It is read from Config on its own, so
	    // setting only one timeout leaves the other at 10000 ms.
	    if (connectTimeOut == null || "".equals(connectTimeOut)) {
		if (LOGGER.isInfoEnabled()) {
		    LOGGER.info("The connectTimeOut value is null , set the connectTimeout with default value is 10000 ms");
		}
		connectTimeOut = "10000";
	    } else {
		if (LOGGER.isInfoEnabled()) {
		    LOGGER.info("From the configuration for reading in connectTimeout, set the connectTimeout value is "
			    + connectTimeOut + " ms");
		}
	    }

	    // set connect time out
	    httpurlconnection.setConnectTimeout(Integer
		    .parseInt(connectTimeOut));

	    // 设置是否向httpURLConnection输出
	    httpurlconnection.setDoOutput(true);
	    // 设置是否使用缓存
	    httpurlconnection.setUseCaches(false);
	    // 设置请求方法
	    httpurlconnection.setRequestMethod("POST");
	    // 设置其他参数
	    httpurlconnection.setRequestProperty("Content-Type",
		    "text/xml;charset=UTF-8");
	    // Calculate the request xml length
	    int contentLength = xmlStr.getBytes("UTF-8").length;
	    // The length is counted in UTF-8 bytes: 10 ASCII characters plus 2 Chinese ones give 10 +
	    // 2×3 = 16.
	    httpurlconnection.setRequestProperty("Content-Length",
		    Integer.toString(contentLength));

	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Begin to send request....");
	    }
	    // 建立输出流，向指向的URL传入参数
	    outputstream = httpurlconnection.getOutputStream();
	    // send XML request message
	    outputstream.write(xmlStr.getBytes("UTF-8"));
	    outputstream.flush();
	    if (LOGGER.isInfoEnabled()) {
		long endTime = System.currentTimeMillis() - beginTime;
		LOGGER.info("Send request complete, total time is " + endTime
			+ " ms.");
	    }
	} catch (Exception e) {
	    // Any failure up to here, including a connect timeout, is reported as -10702003 with the
	    // cause text. Only the output stream and the connection exist yet, so only those are
	    // closed.
	    if (LOGGER.isErrorEnabled()) {
		LOGGER.error("Send request is failed.", e);
		LOGGER.error("errorCode: -10702003, errorMessage: 发送请求超时！",
			e);
	    }
	    closeOutputStream(outputstream);
	    closeHttpUrlConnection(httpurlconnection);
	    throw new CSSException("-10702003", METHOD_NAME, "发送请求超时！", e.toString());
	}

	InputStream in = null;
	long beginTime1 = System.currentTimeMillis();
	// getInputStream is where the reply is awaited. It throws for HTTP statuses of 400 and above
	// as well as for read timeouts, and both become -10702020 without the cause text.
	try {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Begin to Receive response....");
	    }
	    in = httpurlconnection.getInputStream();
	} catch (Exception e) {
	    if (LOGGER.isErrorEnabled()) {
		LOGGER.error("Receive response is failed.");
		LOGGER.error("errorCode: -10702020, errorMessage: 获取返回报文超时！",
			e);
	    }
	    closeOutputStream(outputstream);
	    closeInputStream(in);
	    closeHttpUrlConnection(httpurlconnection);
	    throw new CSSException("-10702020", METHOD_NAME, "获取返回报文超时！");
	}

	ByteArrayOutputStream bout = null;
	String m_RtnString = "";
	try {
	    // Read the returned message and conversion to String type
	    bout = new ByteArrayOutputStream();
	    // The body is copied in 1024-byte chunks until read returns -1. It is then decoded as
	    // UTF-8 all at once, so multi-byte characters split across chunks stay whole.
	    byte[] content = new byte[1024];
	    int length = -1;
	    while ((length = in.read(content)) > 0) {
		bout.write(content, 0, length);
	    }

	    content = bout.toByteArray();
	    m_RtnString = new String(content, "UTF-8");
	    if (LOGGER.isInfoEnabled()) {
		long endTime1 = System.currentTimeMillis() - beginTime1;
		LOGGER.info("Receive response complete, total time is "
			+ endTime1 + " ms.");
	    }
	    // Returning inside the try still runs the finally, which closes everything. A read or
	    // decode failure is rethrown as -10702020 with its cause.
	    return m_RtnString;

	} catch (Exception e) {
	    throw new CSSException("-10702020", METHOD_NAME, "获取返回报文超时！", e.toString());
	} finally {
	    // Close all the Stream
	    closeOutputStream(bout);
	    closeInputStream(in);
	    closeOutputStream(outputstream);
	    closeHttpUrlConnection(httpurlconnection);

	}
    }

    /**
     * @param inputstream
     */
    private static void closeInputStream(InputStream inputstream) {
	// A null input is a no-op, and an IOException on close is only logged. This keeps cleanup
	// inside a catch or finally from replacing the exception already in flight.
	try {
	    if (inputstream != null) {
		inputstream.close();
	    }
	} catch (IOException e) {
	    if (LOGGER.isErrorEnabled()) {
		LOGGER.error("Close inputstream is exception.", e);
	    }
	}
    }

    /**
     * @param outputstream
     */
    private static void closeOutputStream(OutputStream outputstream) {
	try {
	    if (outputstream != null) {
		outputstream.close();
	    }
	} catch (IOException e) {
	    if (LOGGER.isErrorEnabled()) {
		LOGGER.error("Close outputstream is exception.", e);
	    }
	}

    }

    /**
     * @param httpurlconnection
     */
    private static void closeHttpUrlConnection(
	    HttpURLConnection httpurlconnection) {
	// This helper catches any Exception, because disconnect declares no checked exception.
	try {
	    if (httpurlconnection != null) {
		httpurlconnection.disconnect();
	    }
	} catch (Exception e) {
	    if (LOGGER.isErrorEnabled()) {
		LOGGER.error("Disconnect http url connection is exception.", e);
	    }
	}

    }

    /**
     * 
     * @param url
     * @param object
     * @return Object @Exception
     */
    public static Object sendByObj(URL url, Object object)
	    throws CSSException {
	// Unlike send, no timeouts are set here, so HttpURLConnection defaults apply. The body is
	// Java-serialized, and a non-Serializable object lands in the catch as -10702007.
	final String METHOD_NAME = ".sendByObj(URL url, Object object)";
	if (object == null) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Object is null!");
	    }
	    throw new CSSException("-10702005", METHOD_NAME, "参数不合法，object报文输入为空！");
	}
	if (url == null) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Url is null!");
	    }
	    throw new CSSException("-10702006", METHOD_NAME, "参数不合法，url输入为空！");
	}
	HttpURLConnection httpurlconnection = null;
	OutputStream outputstream = null;
	ObjectOutputStream out = null;
	try {
	    httpurlconnection = (HttpURLConnection) url.openConnection();
	    // 设置是否向httpURLConnection输出
	    httpurlconnection.setDoOutput(true);
	    // 设置是否使用缓存
	    httpurlconnection.setUseCaches(false);
	    // 设置请求方法
	    httpurlconnection.setRequestMethod("POST");
	    // 设置其他参数
	    httpurlconnection.setRequestProperty("Content-Type",
		    "text/xml;charset=UTF-8");
	    // 建立输出流，向指向的URL传入参数
	    outputstream = httpurlconnection.getOutputStream();
	    out = new ObjectOutputStream(outputstream);
	    out.writeObject(object);
	    out.flush();
	} catch (Exception e) {
	    if (LOGGER.isErrorEnabled()) {
		LOGGER.error("Send request is failed.", e);
		LOGGER.error("errorCode: -10702007, errorMessage: 发送请求失败！", e);
	    }
	    closeOutputStream(outputstream);
	    closeHttpUrlConnection(httpurlconnection);
	    throw new CSSException("-10702007", METHOD_NAME, "发送请求失败！");
	} finally {
	    // Closing the ObjectOutputStream also closes the connection's output stream beneath it,
	    // which ends the request body before the reply is read. Errors at this close are ignored.
	    try {
		if (out != null) {
		    out.close();
		}
		out = null;
	    } catch (IOException e) {
	    }
	}

	InputStream in = null;
	ObjectInputStream ois = null;
	try {
	    in = httpurlconnection.getInputStream();
	    // only the response set's classes, with java.lang and java.util classes and arrays, are read
	    ois = new ObjectInputStream(in) {
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		    // The pattern accepts cn.com.talvevo.assp.css.X and its nested $ classes,
		    // java.util.HashMap, [Ljava.lang.String; and [B or [[I. It rejects
		    // java.util.concurrent.ConcurrentHashMap, because \w does not match a dot. It also
		    // rejects cn.com.talvevo.As classes, because the pattern expects assp right after
		    // talvevo. A rejected class surfaces as -10702008.
		    if (!desc.getName().matches("(\\[+L)?(cn\\.com\\.talvevo\\.assp\\.css\\.[\\w.$]+|java\\.(lang|util)\\.\\w+);?|\\[+[BCDFIJSZ]")) {
			throw new InvalidClassException(desc.getName(), "not a response class");
		    }
		    return super.resolveClass(desc);
		}
	    };
	    // The server's object is returned uncast. Any class, stream or I/O error becomes -10702008
	    // with the cause text.
	    return ois.readObject();
	} catch (Exception e) {
	    throw new CSSException("-10702008", METHOD_NAME, "获取返回报文失败！", e.toString());
	} finally {
	    // Close all the Stream
	    closeInputStream(ois);
	    closeInputStream(in);
	    closeOutputStream(outputstream);
	    closeHttpUrlConnection(httpurlconnection);
	}
    }

    public static String secureSend(URL url, String xmlStr, String certPathStr)
	    throws CSSException {
	final String METHOD_NAME = ".secureSend(URL url, String xmlStr, String certPathStr)";
	if (xmlStr == null || xmlStr.trim().length() == 0) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Message is null!");
	    }
	    throw new CSSException("-10702009", METHOD_NAME, "参数输入不合法，xml报文输入为空！");
	}
	if (url == null) {
	    if (LOGGER.isInfoEnabled()) {
		LOGGER.info("Url is null!");
	    }
	    throw new CSSException("-10702010", METHOD_NAME, "参数不合法，url输入为空！");
	}

	SecureProtocolSocketFactory factory = new SSLProtocolSocketFactory();
	Protocol myhttps = new Protocol("https", factory, url.getPort() == -1 ? url.getDefaultPort() : url.getPort());

	// This changes a process-wide system property, not a per-call option. A blank certPathStr
	// leaves any existing value in place.
	if (certPathStr != null && certPathStr.trim().length() > 0) {
	    System.setProperty("javax.net.ssl.trustStore", certPathStr);
	}
	PostMethod httppost = null;
	HttpClient httpclient = new HttpClient();
	try {
	    httpclient.getHostConfiguration().setHost(url.getHost(),
		    url.getPort(), myhttps);
	    String uristr = url.getPath();
	    if (url.getQuery() != null && url.getQuery().length() > 0) {
		uristr += "?" + url.getQuery();
	    }
	    httppost = new PostMethod(uristr);
	    httppost.setRequestContentLength(xmlStr.getBytes("UTF-8").length);
	    httppost.addRequestHeader("Content-Type",
		    "text/html; charset=UTF-8");
	    ByteArrayInputStream binputs = new ByteArrayInputStream(
		    xmlStr.getBytes("UTF-8"));
	    httppost.setRequestBody(binputs);
	    // A send failure maps to -10702011. An IOException while building the body or reading the
	    // reply maps to -10702012.
	    try {
		httpclient.executeMethod(httppost);
	    } catch (IOException ex1) {
		throw new CSSException("-10702011", METHOD_NAME, "发送请求失败！");
	    }

	    // commons-httpclient does not throw on HTTP error statuses, so an error page body is
	    // decoded and returned like a normal reply.
	    byte[] certsAsbyte = httppost.getResponseBody();
	    return new String(certsAsbyte, "UTF-8");
	} catch (IOException e) {
	    throw new CSSException("-10702012", METHOD_NAME, "获取返回报文失败！", e.toString());
	} finally {
	    // Releasing in finally frees the connection on every path, including the CSSException
	    // thrown for a failed send.
	    if (httppost != null) {
		httppost.releaseConnection();
		httppost = null;
	    }
	}
    }
}

 // end class
