package cn.com.talvevo.assp.css.util;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * Stand-in only, shared by the stand-ins of the supplier's request and response sets: named text
 * fields, written as and read from XML of the shape of DsignAs.VERSION_REQ_XML:
 * {@code <DSignContext Version="2.0"><Request svcid="..."><ParaInfo><Name>value</Name>...}.
 */
public class FieldSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String kind;
	private String svcid = "";
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	/** kind: the element under DSignContext, Request or Response. */
	public FieldSet(String kind) {
		this.kind = kind;
	}

	public String getSvcid() {
		return svcid;
	}

	public void setSvcid(String svcid) {
		this.svcid = svcid;
	}

	/** Sets a field; null removes it. */
	public void set(String name, Object value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, String.valueOf(value));
		}
	}

	/** A field, null when unset. */
	public String get(String name) {
		return fields.get(name);
	}

	/** A numeric field, 0 when unset. */
	public int getInt(String name) {
		String v = get(name);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	public String toXMLString() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		sb.append("<DSignContext Version=\"2.0\"><").append(kind).append(" svcid=\"").append(escape(svcid))
				.append("\"><ParaInfo>");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</")
					.append(e.getKey()).append('>');
		}
		return sb.append("</ParaInfo></").append(kind).append("></DSignContext>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads the svcid and the fields of XML that toXMLString wrote. */
	public void read(String xml) throws CSSException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
					.getDocumentElement();
			Element body = (Element) root.getElementsByTagName(kind).item(0);
			svcid = body.getAttribute("svcid");
			Node para = body.getElementsByTagName("ParaInfo").item(0);
			for (Node n = para.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					fields.put(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			throw new CSSException("-10701008", getClass().getName() + ".read", "解析报文失败", e.toString());
		}
	}
}
