/*
 * Runs the SAP installer as a child JVM and checks what it prints and what it writes to the H2
 * database. install builds the java command from the current class path plus the upgrade and
 * settings properties, waits for the exit status and returns the merged output. rows and control
 * query the database file afterwards. Each test starts with the database file deleted.
 */
package psdi.iface.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import psdi.util.SAPVersion;

/**
 * The installer runs as its command (it ends the JVM) with the shipped settings, whose H2 database lies in
 * target/ of the working directory (target/work); SAPVersion prints its release.
 */
class InstallerTest {

	static final String SETTINGS = "../../install/sapinstall.properties";
	/**
	 * NON_KEYWORDS=VALUE allows VALUE as a column name, and MAX_COMPACT_TIME=0 turns off
	 * compaction when the database closes.
	 */
	static final String URL = "jdbc:h2:./target/sapinstall;NON_KEYWORDS=VALUE;MAX_COMPACT_TIME=0";

	@BeforeEach
	void emptyDatabase() throws Exception {
		// With the file gone, the next connection creates an empty database.
		Files.deleteIfExists(Path.of("target/sapinstall.mv.db"));
	}

	/** Runs the installer (settings file or none, upgrade Y/N); returns what it printed. */
	static String install(String settings, String upgrade) throws Exception {
		return install(settings, upgrade, 0);
	}

	/** Runs the installer, which is to end with the exit status given; returns what it printed. */
	static String install(String settings, String upgrade, int status) throws Exception {
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "-Dupgrade=" + upgrade));
		if (settings != null) {
			command.add("-Dconfigfile=" + settings);
		}
		command.add("psdi.iface.install.EXTInstallSAP");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		// The output serves as the failure message, so a wrong exit status shows what the
		// installer printed.
		assertEquals(status, process.waitFor(), out);
		return out;
	}

	/** The shipped settings with one line replaced. */
	static String settings(String key, String line) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(Path.of(SETTINGS))) {
			// Any line starting with the key is replaced whole; passing an empty line drops the
			// setting.
			lines.add(l.startsWith(key) ? line : l);
		}
		Files.write(Path.of("changed.properties"), lines);
		return "changed.properties";
	}

	/** Runs a statement on the installed database; the rows of a query, columns joined by a space. */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			Statement st = c.createStatement();
			// execute returns true only for a query, so updates and scripts yield an empty list.
			ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
			while (rs != null && rs.next()) {
				String row = rs.getString(1);
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row += " " + rs.getString(i);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	static List<String> control(String name) throws Exception {
		// The left join keeps a control that has no definition; its siteorgtype then reads null.
		return rows("select c.value, d.siteorgtype from iface_control c left join iface_controldef d on d.list_name = c.list_name"
			+ " and d.control_name = c.control_name where c.list_name = 'SAP' and c.control_name = '" + name + "'");
	}

	@Test
	void installsThenUpgradesOrSetsAnew() throws Exception {
		assertTrue(install(SETTINGS, "N").endsWith("EXTInstallSAP program is done!\n"));
		assertEquals(List.of("EXTSYSTYPE SAP SAP N 2", "CATEGORY SRV SRV Y 4"),
			rows("select listname, value, maxvalue, defaults, type from valuelist order by type"));
		assertEquals(List.of("29"), rows("select count(*) from iface_control where list_name = 'SAP'"));
		assertEquals(List.of("01-JAN-1995 null"), control("CALSTART"));
		assertEquals(List.of("N SITE"), control("SAPSITEPREF"));
		assertEquals(List.of("N null"), control("APOUT"));
		assertEquals(List.of("psdi.iface.sap.extexit null"), control("EXITPATH"));
		assertEquals(List.of("psdi.iface.sap.extexit"), rows("select value from iface_control where list_name = 'EXTCTL' and control_name = 'SAP'"));
		assertEquals(List.of("20"), rows("select count(*) from maxsyscolumns"));
		assertEquals(List.of("ITEM ITEMNUM null 18", "POLINE PL4 ALN 3"),
			rows("select tbname, name, maxtype, length from maxsyscolumns where name in ('ITEMNUM', 'PL4')"));

		// Two controls are changed by hand to see which of them the upgrade and a fresh install
		// keep.
		rows("update iface_control set value = 'D' where control_name = 'SAPLANG' or control_name = 'POIN'");
		String upgrade = install(SETTINGS, "Y");
		assertTrue(upgrade.endsWith("EXTInstallSAP program is done!\n"), upgrade);
		assertEquals(List.of("D null"), control("SAPLANG"));
		// 30 rows are the 29 SAP controls plus the single EXTCTL control, so the upgrade added no
		// duplicates, and there are still 2 value lists.
		assertEquals(List.of("30 2"), rows("select count(*), (select count(*) from valuelist) from iface_control"));
		// A fresh install with upgrade N sets the SAP control SAPLANG back to its shipped value E.
		String anew = install(SETTINGS, "N");
		assertTrue(anew.endsWith("EXTInstallSAP program is done!\n"), anew);
		assertEquals(List.of("E null"), control("SAPLANG"));
		// the generic controls are only added where missing
		assertEquals(List.of("D null"), control("POIN"));
	}

	@Test
	void version() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SAPVersion.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("\n" + SAPVersion.productName + " Release 5.2. Build 058\n\n", printed.toString());
	}

	@Test
	void refusedSettingsAndFailures() throws Exception {
		// Without a settings file the installer prints its usage and still exits with status 0.
		assertTrue(install(null, "N").contains("Usage:\n\tjava -Dconfigfile=<configFile> -Dupgrade=<y/n> psdi.iface.install.EXTInstallSAP"));
		// An empty upgrade answer or a missing password is refused before any connection, so no
		// database file gets created.
		assertTrue(install(SETTINGS, "").startsWith("Parameter invalid or not provided."));
		assertTrue(install(settings("mxe.db.password", ""), "N").startsWith("Parameter invalid or not provided."));
		assertTrue(!Files.exists(Path.of("target/sapinstall.mv.db")));

		// A URL no driver accepts ends with status 1 and prints the connection settings with the
		// password masked.
		String out = install(settings("mxe.db.url", "mxe.db.url=jdbc:none:x"), "N", 1);
		assertTrue(out.contains("Attempt to connect to the database FAILED!\n\tDatabase Driver: org.h2.Driver\n\tDatabase URL: jdbc:none:x\n"
			+ "\tDatabase User: sa\n\tDatabase Password: ********\n"), out);
		assertTrue(out.endsWith("EXTInstallSAP program ended with ERROR/S.\nTo see the log file for errors, look for pattern 'Error' and 'IfaceError'.\n"));

		// a failure part-way commits nothing
		rows("runscript from 'classpath:/psdi-schema.sql'");
		rows("drop table maxsyscolumns");
		assertTrue(install(SETTINGS, "N", 1).contains("program ended with ERROR/S"));
		assertEquals(List.of("0 0"), rows("select count(*), (select count(*) from valuelist) from iface_control"));
	}
}
