/*
 * Tests CIni on temporary files: section order, values with trailing remarks removed, enumerations
 * that stop at the first gap, lines before any section ignored, and refusal of duplicate keys and
 * missing files.
 */
package ini;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CIniTest {

	static String write(String text) throws Exception {
		File file = File.createTempFile("ini", ".config");
		// The file is removed when the JVM exits.
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	@Test
	void readsSectionsInFileOrderWithValuesRemarksAndEnumerations() throws Exception {
		CIni ini = new CIni(write("before=ignored\n; comment\n[Zeta]\nPath = /data/in // input folder\nitem1=a\nitem2=b\nitem4=d\n"
			+ "\n[Alpha]\nurl=http://host/x\n[Empty]\n"));
		assertArrayEquals(new String[] {"Zeta", "Alpha", "Empty"}, ini.getSectionNames());
		CIniSection zeta = ini.getSection("Zeta");
		assertEquals("/data/in", zeta.getValue("Path"));
		assertNull(zeta.getValue("before"));
		// item4 is not returned because item3 is missing, so the enumeration stops after item2.
		assertArrayEquals(new String[] {"a", "b"}, zeta.getEnumerations("item"));
		String[] keys = zeta.getAllKeys();
		Arrays.sort(keys);
		assertArrayEquals(new String[] {"Path", "item1", "item2", "item4"}, keys);
		assertEquals("http://host/x", ini.getSection("Alpha").getValue("url"));
		assertEquals(0, ini.getSection("Empty").getAllKeys().length);
		assertNull(ini.getSection("Missing"));
	}

	@Test
	void refusesADuplicateKeyAndAMissingFile() throws Exception {
		// Keys are trimmed, so " key " counts as a second key.
		Exception e = assertThrows(Exception.class, () -> new CIni(write("[S]\nkey=1\n key =2\n")));
		assertTrue(e.getMessage().contains("Double key name 'key'"));
		assertThrows(Exception.class, () -> new CIni("no/such/file.config"));
	}
}
