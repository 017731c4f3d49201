// Stand-in for the asset-management server's interface helpers: dates in messages are jmig strings
// (yyyy-MM-dd'T'HH:mm:ss).
package psdi.iface.mic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import psdi.util.MXException;

public class MicUtil {

	private static final String JMIG = "yyyy-MM-dd'T'HH:mm:ss";

	public static String dateToJmigString(Date date) {
		return new SimpleDateFormat(JMIG).format(date);
	}

	public static Date jmigStringToDateTime(String value) throws MXException {
		try {
			return new SimpleDateFormat(JMIG).parse(value);
		} catch (ParseException e) {
			throw new MXException("system", "invaliddate", new String[] {value}, e);
		}
	}
}
