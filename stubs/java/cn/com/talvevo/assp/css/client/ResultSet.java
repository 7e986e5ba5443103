package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

/**
 * Stand-in for the supplier's result of a request: success, error code and description, and the
 * plain data.
 */
public class ResultSet {

	private boolean succeed;
	private String errcode;
	private String errDesc;
	private String base64PlainData;

	public ResultSet() {
		clear();
	}

	public ResultSet(ResponseSet resp) {
		succeed = resp.isSucceed();
		errcode = resp.getErrCode();
		errDesc = succeed ? "" : ErrorProcess.getInstance().getErrDesc(errcode, ErrorProcess.vDefServerInfo);
		base64PlainData = resp.getPlainData();
	}

	public void clear() {
		succeed = false;
		errcode = null;
		errDesc = null;
		base64PlainData = null;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getErrDesc() {
		return errDesc;
	}

	public byte[] getPlainData() {
		return base64PlainData == null ? null : Base64.decode(base64PlainData);
	}

	public String getBase64PlainData() {
		return base64PlainData;
	}
}
