/*
 * Parses one bracketed section of an INI-style text from a shared LineNumberReader into a table of
 * trimmed keys and values. The constructor skips blank and ';' lines, takes the name from the
 * first "[...]" line, then reads "key=value" lines until the next "[" line. That line is pushed
 * back with mark/reset, so a later CIniSection built on the same reader starts at it.
 */
package ini;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class CIniSection {

	protected String m_sSectionName;
	protected Hashtable m_sLines = new Hashtable();
	protected boolean   m_bIsValid = false;

	CIniSection(LineNumberReader inputStream) throws IOException, Exception {
		String input = "";
		String key = null;
		int idx;
		
		while (input != null) {
			// Marking before every read lets a following section header be unread with reset.
			inputStream.mark(512);
			input = inputStream.readLine();
			if (input == null) {
				return;
			}


			if (input.length() < 1) {
				continue;
			}
			
			if (input.charAt(0) == ';') {
				continue;
			}			

			// test for start of a new section
			if (!m_bIsValid) {
				if (input.charAt(0) == '[') {
					idx = input.indexOf(']');
					if (idx == -1) {
						// A header without ']' aborts, reporting the reader's current line number.
						throw new Exception("Bad line: "+inputStream.getLineNumber());
					}
					m_sSectionName = input.substring(1, idx);
					m_bIsValid  = true;
				}
				continue;
			}
					
			
			if (input.charAt(0) == '[') {
				// the next section starts here; leave it for the next reader
				inputStream.reset();
				break;
			}
			
			idx = input.indexOf('=');
			if (idx == -1) {
			   	continue;
			}
			
			key = input.substring(0, idx);
			String value = stripRemark(
					   	  					 input.substring(idx+1, input.length()));
			
			// A repeated trimmed key in one section throws instead of overwriting.
			if (m_sLines.containsKey(key.trim())) {
				throw new Exception("Double key name '"+key.trim()+"' found in section ["+m_sSectionName+"]!");
			} else {
				m_sLines.put(key.trim(), value.trim());
			}

		}
	}
	
	// cuts off a "//" remark at the last slash of the value
	protected String stripRemark(String input) {
		int idx;
		String value = input;
		
		if (value == null) {
			return value;
		}
		
		// Only a "//" ending at the last slash is cut: "a // b" has its last '/' at 3 with '/' at
		// 2, giving "a ". "x/y" is returned unchanged.
		idx = input.lastIndexOf("/");
		if (idx < 1) {
			return value;
		}
		if (input.charAt(idx) == '/') {
			if (input.charAt(idx-1) == '/') {
				value = input.substring(0, idx-1);
			}
		}
		return value;
	}

	
	public String getSectionName() {
		return m_sSectionName;
	}
	
	public String getValue(String name) throws Exception {
		if (!m_sLines.containsKey(name)) {
			return (null);
		} else {
			return (String) m_sLines.get(name);
		}	  	
	}
	
	public boolean isValid() {
		return m_bIsValid;
	}
	
	/**
	 * Counts consecutive keys prefix1, prefix2, and so on up to the first gap, then fills an array
	 * of that size; item1, item2, item4 yields two values.
	 */
	public String[] getEnumerations(String prefix) {
		int    idx = 0;
		String key;
		String strings[];
		
		for (;;) {
			key = prefix + Integer.toString(idx+1);
			
	   		if (m_sLines.containsKey(key)) {
	   			idx++;
	   		} else {
	   			break;
	   		}
		}

		strings = new String[idx];

		idx = 0;
		for (;;) {
			key = prefix + Integer.toString(idx+1);
			
	   		if (m_sLines.containsKey(key)) {
	   			strings[idx] = (String)m_sLines.get(key);
	   			idx++;
	   		} else {
	   			return strings;
	   		}
		}
	}
	
	public String[] getAllKeys() {
		int    	    idx = 0;
		String strings[] = new String[this.m_sLines.size()];
		
		if (m_bIsValid) {
			Enumeration enm = m_sLines.keys();
			while (enm.hasMoreElements()) {
				strings[idx] = (String)enm.nextElement();
				idx++;
			}
		}
		return strings;
	}
}
