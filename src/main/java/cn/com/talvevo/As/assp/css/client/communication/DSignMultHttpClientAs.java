/*
 * Posts a message with commons-httpclient as one step of a multi-step sign or verify exchange and
 * returns the reply body as text. The step name travels in the reqType header. A message whose
 * first field names a signMethod other than the one accepted value is refused locally with an
 * error string, before any connection is made. The connection is released only when the step name
 * is one of the four final steps, so earlier steps leave it held.
 */
package cn.com.talvevo.As.assp.css.client.communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class DSignMultHttpClientAs {
    /**
     * 发送http请求
     * 
     * @param urlStr
     *            请求路径
     * @param ms
     *            待发送的报文
     * @param requestsvcid
     *            未使用
     * @param multTransferStatus
     *            reqType
     * @return String 服务器返回内容
     * @throws IOException
     */

    public String SendRequest(String urlStr, String ms,
	    String requestsvcid, String multTransferStatus) throws IOException {
	String[] paramsms = ms.split("&");
	// Only the first &-separated field is checked. For "signMethod=X&data=..." the split gives
	// ["", "X"], so X is compared. A first field without "signMethod=" splits into one part, and
	// the check is skipped.
	if (paramsms[0].split("signMethod=").length > 1) {
	    if (!"0x00020101".equals(paramsms[0].split("signMethod=")[1])) {
		return "respValue=1&errorMsg=0x0400000L:签名算法不正确";
	    }
	}

	HttpClient httpclient = new HttpClient();

	PostMethod httppost = new PostMethod(urlStr);
	// 设置HTTP请求的Header
	// SVS服务的版本号
	httppost.addRequestHeader("SVS-Request-Version", "v1");
	// 设置请求时间
	Date date = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	httppost.addRequestHeader("SVS-Request-Time", sdf.format(date));
	httppost.addRequestHeader("Content-Type", "text/xml;charset=UTF-8");
	// The length is counted in UTF-8 bytes, so each Chinese character counts as 3.
	httppost.addRequestHeader("content-length", String.valueOf(ms.getBytes("UTF-8").length));
	httppost.addRequestHeader("reqType", multTransferStatus);
	httppost.setRequestBody(ms);

	httpclient.executeMethod(httppost);
	System.out.println(httppost.getStatusLine());
	System.out.println(httppost.getPath());
	System.out.println();

	// 读取内容
	InputStream response = httppost.getResponseBodyAsStream();
	BufferedReader br = new BufferedReader(
		new InputStreamReader(response, "UTF-8"));
	String intput;

	StringBuffer buf = new StringBuffer();
	// readLine drops line terminators, so a multi-line reply comes back joined into one line.
	while ((intput = br.readLine()) != null) {
	    buf.append(intput);
	}
	System.out.println(buf.toString());
	if ("SignDataFinal".equals(multTransferStatus)
		|| "VerifySignedDataFinal".equals(multTransferStatus)
		|| "SignMessageFinal".equals(multTransferStatus)
		|| "VerifySignedMessageFinal".equals(multTransferStatus)) {
	    // 仅在最后一步释放连接
	    httppost.releaseConnection();
	}

	return buf.toString();

    }
}
