package cn.com.talvevo.assp.css.util.parser;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;

/**
 * Stand-in for the supplier's parser of envelope responses.
 */
public class EnvelopSimpResponseParser {

	public EnvelopResponseSet parserXML(String xml) throws CSSException {
		EnvelopResponseSet rs = new EnvelopResponseSet();
		rs.read(xml);
		return rs;
	}
}
