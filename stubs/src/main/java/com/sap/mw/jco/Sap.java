// Stand-in for the SAP system itself, which the connector stand-in (JCO, JCoIDoc) talks to. SAP is not
// rebuilt: it answers from the files of the folder named by the setting sap.dir (default "sap" in the
// working directory), which a run supplies:
//   functions/<FUNCTION>.xml  the answers of a function module: <FUNCTION><answer><INPUT>import values
//                             </INPUT><OUTPUT>export values</OUTPUT><TABLES><TABLE><item><FIELD>value</FIELD>
//                             ..</item>..</TABLE>..</TABLES></answer>..</FUNCTION>; the first answer whose
//                             INPUT values all equal the call's imports (blanks at the ends aside) is given
//   received/<time>_<n>_<FUNCTION>.xml  each call that sent table rows, written as Function.writeXML writes
//   outbound/<progid>/*.xml   calls that SAP sends to the server with that program id, in file name order:
//                             a function call as Function.writeXML writes it, or an IDoc list
//                             <TYPE><IDOC>..</IDOC>..</TYPE>; each goes to done/ (answered) or failed/
// SAP runs on this machine: a host other than localhost, or a missing folder, cannot be reached.
package com.sap.mw.jco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Sap {

	private static int calls;

	static File dir() {
		return new File(System.getProperty("sap.dir", "sap"));
	}

	static void connect(String host) {
		if (!"localhost".equals(host) && !"127.0.0.1".equals(host)) {
			throw new JCO.Exception("Connect to SAP failed: host " + host + " cannot be reached");
		}
		if (!dir().isDirectory()) {
			throw new JCO.Exception("Connect to SAP failed: no SAP folder " + dir().getAbsolutePath());
		}
	}

	/** The file of a function module: SAP knows the function modules that have one. */
	static File function(String name) {
		return new File(dir(), "functions" + File.separator + name + ".xml");
	}

	static void execute(JCO.Function function) {
		File file = function(function.name);
		if (!file.isFile()) {
			throw new JCO.Exception("Function module " + function.name + " not found in " + file.getParent());
		}
		for (Object table : function.tables.current().values()) {
			if (((JCO.Table) table).getNumRows() > 0) {
				File received = new File(dir(), "received");
				received.mkdirs();
				String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				synchronized (Sap.class) {
					function.writeXML(new File(received, time + "_" + (++calls) + "_" + function.name + ".xml").getPath());
				}
				break;
			}
		}
		for (Element answer : children(read(file))) {
			if (matches(child(answer, "INPUT"), function.imports)) {
				load(function.exports, child(answer, "OUTPUT"));
				loadTables(function.tables, child(answer, "TABLES"));
				return;
			}
		}
		throw new JCO.Exception("Function module " + function.name + " has no answer for " + function.imports.current());
	}

	private static boolean matches(Element input, JCO.Record imports) {
		for (Element field : children(input)) {
			Object value = imports.current().get(field.getTagName());
			if (!String.valueOf(value == null ? "" : value).trim().equals(field.getTextContent().trim())) {
				return false;
			}
		}
		return true;
	}

	/** Hands the calls waiting for the server's program id to it, one by one, as one transaction each. */
	static void deliver(JCO.Server server) {
		File in = new File(dir(), "outbound" + File.separator + server.getProperties().getProperty("jco.server.progid"));
		File[] files = in.listFiles((folder, name) -> name.endsWith(".xml"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			String tid = file.getName().substring(0, file.getName().length() - 4);
			try {
				Element call = read(file);
				if (server.onCheckTID(tid)) {
					new File(in, "done").mkdirs();
					server.dispatch(call, new File(in, "done" + File.separator + file.getName()));
					server.onCommit(tid);
				}
				server.onConfirmTID(tid);
				file.delete();
			} catch (Exception e) {
				server.onRollback(tid);
				JCO.fireServerException(server, e);
				new File(in, "failed").mkdirs();
				file.renameTo(new File(in, "failed" + File.separator + file.getName()));
			}
		}
	}

	/** Fields of a record from the child elements: text is a value, <item> children a table, others a structure. */
	static void load(JCO.Record record, Element element) {
		for (Element field : children(element)) {
			List<Element> content = children(field);
			if (content.isEmpty()) {
				record.setValue(field.getTextContent(), field.getTagName());
			} else if (content.get(0).getTagName().equals("item")) {
				loadTable(record.getTable(field.getTagName()), field);
			} else {
				JCO.Record structure = new JCO.Record();
				load(structure, field);
				record.current().put(field.getTagName(), structure);
			}
		}
	}

	static void loadTables(JCO.Record tables, Element element) {
		for (Element table : children(element)) {
			loadTable(tables.getTable(table.getTagName()), table);
		}
	}

	private static void loadTable(JCO.Table table, Element element) {
		table.rows.clear();
		for (Element item : children(element)) {
			table.appendRow();
			load(table, item);
		}
		table.row = 0;
	}

	static Document toXML(JCO.Function function) {
		Document document = newDocument();
		Element root = add(document, function.name);
		document.appendChild(root);
		if (!function.imports.current().isEmpty()) {
			save(function.imports, (Element) root.appendChild(add(document, "INPUT")));
		}
		if (!function.exports.current().isEmpty()) {
			save(function.exports, (Element) root.appendChild(add(document, "OUTPUT")));
		}
		if (!function.tables.current().isEmpty()) {
			save(function.tables, (Element) root.appendChild(add(document, "TABLES")));
		}
		return document;
	}

	private static void save(JCO.Record record, Element element) {
		for (Map.Entry<String, Object> field : record.current().entrySet()) {
			Element child = (Element) element.appendChild(add(element.getOwnerDocument(), field.getKey()));
			if (field.getValue() instanceof JCO.Table) {
				JCO.Table table = (JCO.Table) field.getValue();
				int row = table.row;
				for (table.row = 0; table.row < table.rows.size(); table.row++) {
					save(table, (Element) child.appendChild(add(element.getOwnerDocument(), "item")));
				}
				table.row = row;
			} else if (field.getValue() instanceof JCO.Record) {
				save((JCO.Record) field.getValue(), child);
			} else {
				child.setTextContent(field.getValue() == null ? "" : field.getValue().toString());
			}
		}
	}

	private static Element add(Document document, String name) {
		return document.createElement(name);
	}

	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new JCO.Exception(e.toString());
		}
	}

	/** The root element of an XML file, without the blanks that only lay out its elements. */
	public static Element read(File file) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			strip(root);
			return root;
		} catch (Exception e) {
			throw new JCO.Exception("Unreadable " + file + ": " + e);
		}
	}

	private static void strip(Element element) {
		if (children(element).isEmpty()) {
			return;
		}
		for (Node node = element.getFirstChild(); node != null;) {
			Node next = node.getNextSibling();
			if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0) {
				element.removeChild(node);
			} else if (node instanceof Element) {
				strip((Element) node);
			}
			node = next;
		}
	}

	public static void write(Document document, String file) {
		try (OutputStream out = new FileOutputStream(file)) {
			document.setXmlStandalone(true);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			throw new JCO.Exception("Cannot write " + file + ": " + e);
		}
	}

	public static Element child(Element element, String name) {
		for (Element child : children(element)) {
			if (child.getTagName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
