package cn.com.talvevo.assp.css.util.parser;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.util.ResponseSet;

/**
 * Stand-in for the supplier's parser of signing responses.
 */
public class ResponseParser {

	public ResponseSet parserXML(String xml) throws CSSException {
		ResponseSet rs = new ResponseSet();
		rs.read(xml);
		return rs;
	}
}
