// Stand-in for the asset-management server's interface helpers: dates in messages are jmig strings
// (yyyy-MM-dd'T'HH:mm:ss).
package psdi.iface.mic;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MicUtil {

	private static final String JMIG = "yyyy-MM-dd'T'HH:mm:ss";

	public static String dateToJmigString(Date date) {
		return new SimpleDateFormat(JMIG).format(date);
	}
}
