// Stand-in for the integration server's XML document coder. Its format: <IDataXMLCoder> holding a <record>
// whose entries are <value name=..>text</value>, <record name=..>, <null name=..> and
// <array name=.. type="record|value"> of unnamed records or values.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder extends IDataCoder {

	public void encode(OutputStream out, IData data) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n");
		write(xml, null, data);
		out.write(xml.append("</IDataXMLCoder>\n").toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void write(StringBuilder xml, String name, Object value) {
		String attr = name == null ? "" : " name=\"" + escape(name) + "\"";
		if (value == null) {
			xml.append("<null").append(attr).append("/>\n");
		} else if (value instanceof IData) {
			xml.append("<record").append(attr).append(">\n");
			IDataCursor cursor = ((IData) value).getCursor();
			while (cursor.next()) {
				write(xml, cursor.getKey(), cursor.getValue());
			}
			xml.append("</record>\n");
		} else if (value instanceof Object[]) {
			String type = value instanceof IData[] ? "record" : "value";
			xml.append("<array").append(attr).append(" type=\"").append(type).append("\" depth=\"1\">\n");
			for (Object item : (Object[]) value) {
				write(xml, null, item);
			}
			xml.append("</array>\n");
		} else {
			xml.append("<value").append(attr).append(">").append(escape(value.toString())).append("</value>\n");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public IData decode(InputStream in) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					return (IData) read((Element) node);
				}
			}
			return new Values();
		} catch (Exception e) {
			throw new IOException("Not an IData XML document: " + e.getMessage(), e);
		}
	}

	private static Object read(Element element) {
		String tag = element.getTagName();
		if (tag.equals("value")) {
			return element.getTextContent();
		}
		if (tag.equals("null")) {
			return null;
		}
		java.util.List<Object> items = new java.util.ArrayList<Object>();
		Values record = new Values();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Object item = read((Element) node);
				items.add(item);
				record.add(((Element) node).getAttribute("name"), item);
			}
		}
		if (tag.equals("record")) {
			return record;
		}
		return items.toArray(element.getAttribute("type").equals("record") ? new IData[0] : new String[0]);
	}
}
