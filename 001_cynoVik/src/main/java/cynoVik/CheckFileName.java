/*
 * Accepts only file names ending with a dot plus the stored extension.
 */
package cynoVik;

import java.io.File;
import java.io.FilenameFilter;

// filters file names by the given extension
class CheckFileName implements FilenameFilter{
	String m_sExtension;

	CheckFileName( String extension ) {
		m_sExtension = extension;
	}
	public boolean accept( File dir, String name ) {
		// Only the name is lowercased, so "a.TXT" matches extension "txt".
		if( name.toLowerCase().endsWith( "." + m_sExtension ) ){
			return true;
		}else{
			return false;
		}
	}
}
