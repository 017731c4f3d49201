package ini;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Vector;

/**
 * An INI file read as its sequence of sections, kept in file order.
 */
public class CIni {

	protected Vector m_vSections = new Vector();

	public CIni(String path) throws Exception {
		LineNumberReader reader = new LineNumberReader(new FileReader(path));
		try {
			// each CIniSection reads one section; at the end of the file it stays invalid
			for (;;) {
				CIniSection section = new CIniSection(reader);
				if (!section.isValid()) {
					break;
				}
				m_vSections.addElement(section);
			}
		} finally {
			reader.close();
		}
	}

	public CIniSection getSection(String name) {
		for (int i = 0; i < m_vSections.size(); i++) {
			CIniSection section = (CIniSection) m_vSections.elementAt(i);
			if (section.getSectionName().equals(name)) {
				return section;
			}
		}
		return null;
	}

	public String[] getSectionNames() {
		String[] names = new String[m_vSections.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((CIniSection) m_vSections.elementAt(i)).getSectionName();
		}
		return names;
	}
}
