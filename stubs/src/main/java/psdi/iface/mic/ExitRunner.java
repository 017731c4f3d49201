// Stand-in for the asset-management server's part in running one exit, as a command:
//   ExitRunner in EXIT DATA.sql SAPMESSAGE.xml SKELETON.xml [USEREXIT]
//   ExitRunner out EXIT DATA.sql MESSAGE.xml
// starts the server on a new database (schema plus the data script), creates the exit (class name), hands
// it the SAP message and the message skeleton read from XML files (an element with child elements is a
// document, a text-only element a string, repeated siblings an array of documents) and calls its hooks in
// the server's order: setExtValueIn, mapMaximoData, setDataIn, then the user exit's setUserValueIn. It
// prints the resulting message, or the skip or error the exit raised; after a result or a skip the
// message's transaction is saved. Options: -Dextsys=NAME (external system, default SAP), -Dquery="SQL;..."
// (queries whose rows are printed after the run). Exit status 1 after an error, 2 for a wrong command line.
// Outbound (out), it hands the exit the message that the server publishes (read as above), calls
// setExtValueOut and prints the messages for SAP that it returns, or the skip or error. The event object
// of the message is the row of the table that the root tag names (up to a '_') whose attributes equal the
// message's KEYAREA; a message without KEYAREA has none.
package psdi.iface.mic;

import com.wm.util.Values;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import psdi.iface.util.IfaceException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class ExitRunner {

	public static void main(String[] args) throws Exception {
		boolean out = args.length == 4 && args[0].equals("out");
		if (!out && (args.length < 5 || !args[0].equals("in"))) {
			System.err.println("usage: ExitRunner in EXIT DATA.sql SAPMESSAGE.xml SKELETON.xml [USEREXIT]"
				+ "  |  ExitRunner out EXIT DATA.sql MESSAGE.xml  (-Dextsys=SAP, -Dquery=\"select ...;...\")");
			System.exit(2);
		}
		MXServer.start(args[2]);
		int status = 0;
		try {
			if (out) {
				for (Values result : out(args[1], read(args[3]), System.getProperty("extsys", "SAP"))) {
					System.out.print(toXml("message", result, ""));
				}
			} else {
				Values result = in(args[1], args.length > 5 ? args[5] : null, read(args[3]), read(args[4]),
					System.getProperty("extsys", "SAP"));
				System.out.print(toXml("message", result, ""));
			}
		} catch (Exception e) {
			System.out.println((isSkip(e) ? "skip: " : "error: ") + (e instanceof MXException ? e.getMessage() : e.toString()));
			status = isSkip(e) ? 0 : 1;
		}
		for (String key : ((MicService) MXServer.getMXServer().lookup("MIC")).getMbosIn().keySet()) {
			System.out.println("mbo in: " + key);
		}
		for (String sql : System.getProperty("query", "").split(";")) {
			if (!sql.trim().isEmpty()) {
				query(sql);
			}
		}
		System.exit(status);
	}

	/** Runs an inbound exit (and a user exit, or null) on a message; returns the resulting message. */
	public static Values in(String exitClass, String userExitClass, Values sap, Values skeleton, String extSystem) throws Exception {
		Object exit = create(exitClass);
		String name = skeleton.keyAt(0);
		MXTransaction transaction = new MXTransaction();
		call(exit, "setExtValueIn", new Class<?>[] {String.class, String.class, Values.class, MXTransaction.class},
			extSystem, name, sap, transaction);
		Values data = (Values) call(exit, "mapMaximoData", new Class<?>[] {String.class, Values.class, Values.class, String.class},
			extSystem, sap, skeleton, name);
		StructureData structure = new StructureData(data, true);
		try {
			call(exit, "setDataIn", new Class<?>[] {StructureData.class, StructureData.class}, null, structure);
			if (userExitClass != null) {
				Object userExit = create(userExitClass);
				call(userExit, "setUserValueIn", new Class<?>[] {String.class, StructureData.class}, extSystem, structure);
				call(userExit, "setUserValueIn", new Class<?>[] {String.class, StructureData.class, StructureData.class},
					extSystem, null, structure);
			}
		} catch (MXException e) {
			if (isSkip(e)) {
				transaction.save();
			}
			throw e;
		}
		transaction.save();
		return data;
	}

	/** Runs an outbound exit on a message that the server publishes; returns the messages for the external system. */
	public static Values[] out(String exitClass, Values message, String extSystem) throws Exception {
		Object exit = create(exitClass);
		MicSetRemote publisher = () -> event(message);
		return (Values[]) call(exit, "setExtValueOut", new Class<?>[] {MicSetRemote.class, Values.class, UserInfo.class, String.class},
			publisher, message, MXServer.getMXServer().getSystemUserInfo(), extSystem);
	}

	private static MboRemote event(Values message) throws MXException, RemoteException {
		Values key = ((Values) message.valueAt(0)).getValues("KEYAREA");
		if (key == null) {
			return null;
		}
		String where = "";
		for (int i = 0; i < key.size(); i++) {
			where += (i == 0 ? "" : " and ") + key.keyAt(i) + " = :" + (i + 1);
		}
		SqlFormat sql = new SqlFormat(where);
		for (int i = 0; i < key.size(); i++) {
			sql.setObject(i + 1, null, key.keyAt(i), key.getString(key.keyAt(i)));
		}
		MboSetRemote set = MXServer.getMXServer().getMboSet(message.keyAt(0).split("_")[0], MXServer.getMXServer().getSystemUserInfo());
		set.setWhere(sql.format());
		return set.moveFirst();
	}

	public static boolean isSkip(Exception e) {
		return e instanceof IfaceException && "SKIP_TRANSACTION".equals(((IfaceException) e).getErrorKey());
	}

	private static Object create(String className) throws Exception {
		try {
			return Class.forName(className).getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static Object call(Object target, String method, Class<?>[] types, Object... args) throws Exception {
		Method hook = target.getClass().getMethod(method, types);
		try {
			return hook.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	public static Values read(String file) throws Exception {
		return document(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement());
	}

	private static Values document(Element element) {
		Map<String, List<Element>> children = new LinkedHashMap<String, List<Element>>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.computeIfAbsent(node.getNodeName(), k -> new ArrayList<Element>()).add((Element) node);
			}
		}
		Values values = new Values();
		for (Map.Entry<String, List<Element>> child : children.entrySet()) {
			List<Element> same = child.getValue();
			if (same.size() == 1) {
				Element only = same.get(0);
				boolean leaf = only.getElementsByTagName("*").getLength() == 0;
				values.put(child.getKey(), leaf ? only.getTextContent() : document(only));
			} else {
				Values[] array = new Values[same.size()];
				for (int i = 0; i < array.length; i++) {
					array[i] = document(same.get(i));
				}
				values.put(child.getKey(), array);
			}
		}
		return values;
	}

	public static String toXml(String name, Object value, String indent) {
		if (value == null) {
			return indent + "<" + name + "/>\n";
		}
		if (value instanceof Object[]) {
			String xml = "";
			for (Object item : (Object[]) value) {
				xml += toXml(name, item, indent);
			}
			return xml;
		}
		if (!(value instanceof Values)) {
			return indent + "<" + name + ">" + value.toString().replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">\n";
		}
		Values values = (Values) value;
		String xml = indent + "<" + name + ">\n";
		for (int i = 0; i < values.size(); i++) {
			xml += toXml(values.keyAt(i), values.valueAt(i), indent + "  ");
		}
		return xml + indent + "</" + name + ">\n";
	}

	private static void query(String sql) throws Exception {
		System.out.println("query: " + sql.trim());
		try (Statement st = MXServer.getMXServer().getConnection().createStatement()) {
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				String row = "";
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row += (i == 1 ? "  " : ", ") + meta.getColumnLabel(i) + "=" + rs.getString(i);
				}
				System.out.println(row);
			}
		}
	}
}
