/*
 * Posts a request string to a signing server with the Apache Commons HttpClient and returns the
 * whole response body as one string. Before any network call, a signMethod value found in the
 * first &-separated field is checked, and any value other than the accepted one gets back a
 * failure reply in the server's own respValue/errorMsg form. The headers carry a version, a
 * yyyyMMddHHmmss timestamp, the content type, the UTF-8 byte length of the body and the reqType
 * given by the caller.
 */
package cn.com.talvevo.As.assp.dsign;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class DSignHttpClientAs {

	public String SendRequest(String urlStr,String ms,String requestsvcid) throws IOException {

		// The check applies only when the first field contains signMethod= with a value after it;
		// a request without one is sent unchanged.
		String[] str = ms.split("&");
		if (str[0].split("signMethod=").length > 1) {
			if ("0x00020101".equals(str[0].split("signMethod=")[1])) {

			} else {
				return "respValue=1&errorMsg=0x0400000L:签名算法不正确";
			}
		}
		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod(urlStr);

		method.addRequestHeader("SVS-Request-Version", "v1");

		Date date = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		method.addRequestHeader("SVS-Request-Time", f.format(date));
		method.addRequestHeader("Content-Type", "text/xml;charset=UTF-8");
		// The length counts the UTF-8 bytes of the body.
		method.addRequestHeader("content-length", String.valueOf(ms.getBytes("UTF-8").length));
		
		method.addRequestHeader("reqType", requestsvcid);
		
		method.setRequestBody(ms);

		client.executeMethod(method);
		System.out.println(method.getStatusLine());
		System.out.println(method.getPath());
		System.out.println();

		InputStream stream = method.getResponseBodyAsStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
		StringBuffer buf = new StringBuffer();
		String line;
		// readLine drops the line breaks, so a multi-line reply comes back joined into one line.
		while (null != (line = br.readLine())) {
			buf.append(line);
		}
		System.out.println(buf.toString());
		method.releaseConnection();
		return buf.toString();
	}
}
