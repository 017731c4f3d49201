// Stand-in for the asset-management server's conversions between strings and values: dates written
// DD-MON-YYYY (e.g. 01-JAN-1995), numbers as plain decimals.
package psdi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MXFormat {

	public static Date stringToDate(String value) throws MXException {
		try {
			return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(value);
		} catch (ParseException e) {
			throw new MXException("system", "invaliddate", new String[] {value}, e);
		}
	}

	public static double stringToDouble(String value) throws MXException {
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new MXException("system", "invalidnumber", new String[] {value}, e);
		}
	}

	/** The value rounded (half up) to scale decimals. */
	public static String doubleToString(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
