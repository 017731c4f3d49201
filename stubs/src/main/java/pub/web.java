// Stand-in for the integration server's built-in services of folder pub.web: stringToDocument parses
// an XML string (a document or a fragment of several root elements; the prolog is dropped) into a node,
// documentToRecord turns a node into a record, recordToDocument turns a record into an XML string.
// Record shape: each element is a key; a text-only element is a String, any other a record whose
// attributes are "@name" and whose own text is "*body"; repeated siblings are an array (IData[] or
// String[]); comments and processing instructions are left out.
package pub;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class web {

	public static void stringToDocument(IData pipeline) throws Exception {
		Values in = (Values) pipeline;
		String xml = in.getString("xmldata").replaceFirst("^\\s*<\\?xml.*?\\?>", "");
		InputSource source = new InputSource(new StringReader("<node>" + xml + "</node>"));
		in.put("node", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement());
	}

	public static void documentToRecord(IData pipeline) {
		Values in = (Values) pipeline;
		in.put("boundNode", record((Element) in.get("node")));
	}

	public static void recordToDocument(IData pipeline) {
		Values in = (Values) pipeline;
		StringBuilder xml = new StringBuilder();
		children(xml, (IData) in.get("boundNode"), "true".equals(in.getString("encode")));
		in.put("xmldata", xml.toString());
	}

	private static Values record(Element element) {
		Values record = new Values();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			record.add("@" + ((Attr) attributes.item(i)).getName(), ((Attr) attributes.item(i)).getValue());
		}
		Map<String, List<Object>> children = new LinkedHashMap<String, List<Object>>();
		StringBuilder text = new StringBuilder();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element child = (Element) node;
				children.computeIfAbsent(child.getTagName(), k -> new ArrayList<Object>()).add(value(child));
			} else if (node instanceof Text) {
				text.append(node.getNodeValue());
			}
		}
		for (Map.Entry<String, List<Object>> child : children.entrySet()) {
			List<Object> items = child.getValue();
			Object value = items.get(0);
			if (items.size() > 1) {
				boolean records = items.stream().allMatch(item -> item instanceof IData);
				boolean strings = items.stream().allMatch(item -> item instanceof String);
				value = items.toArray(records ? new IData[0] : strings ? new String[0] : new Object[0]);
			}
			record.add(child.getKey(), value);
		}
		if (text.toString().trim().length() > 0) {
			record.add("*body", text.toString());
		}
		return record;
	}

	private static Object value(Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return record(element);
			}
		}
		return element.hasAttributes() ? record(element) : element.getTextContent();
	}

	private static void children(StringBuilder xml, IData record, boolean encode) {
		IDataCursor cursor = record.getCursor();
		while (cursor.next()) {
			if (!cursor.getKey().startsWith("@") && !cursor.getKey().equals("*body")) {
				element(xml, cursor.getKey(), cursor.getValue(), encode);
			}
		}
	}

	private static void element(StringBuilder xml, String name, Object value, boolean encode) {
		if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				element(xml, name, item, encode);
			}
			return;
		}
		xml.append('<').append(name);
		if (value instanceof IData) {
			Values record = (Values) value;
			for (int i = 0; i < record.size(); i++) {
				if (record.keyAt(i).startsWith("@")) {
					xml.append(' ').append(record.keyAt(i).substring(1)).append("=\"")
						.append(text(record.valueAt(i), encode)).append('"');
				}
			}
			xml.append('>').append(text(record.get("*body"), encode));
			children(xml, record, encode);
		} else {
			xml.append('>').append(text(value, encode));
		}
		xml.append("</").append(name).append('>');
	}

	private static String text(Object value, boolean encode) {
		String text = value == null ? "" : value.toString();
		return encode ? text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") : text;
	}
}
