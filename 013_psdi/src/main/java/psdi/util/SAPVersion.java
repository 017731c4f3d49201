package psdi.util;

/**
 * Version information for the adapter.
 */
public class SAPVersion
{
	/**
	 * Product Name.
	 */
	public static final String productName = "MAXIMO Enterprise Adapter for SAP";
	/**
	 * Major Version Number.
	 */
	public static final String majorVersion = "Release 5.2";
	/**
	 * Minor Version Number.
	 */
	public static final String minorVersion = "";
	/**
	 * Build Number.
	 */
	public static final String build = "058";

	/**
	 * Returns the version and build number of this product.
	 * 
	 * @return version String.
	 */
	public static String getString()
	{
		// The parts are joined with no separator, so a non-empty minorVersion has to carry its own
		// leading separator.
		return majorVersion + minorVersion + ". Build " + build;
	}

	public static void main(String args[])
	{
		// Prints the product name and version, surrounded by blank lines.
		System.out.println("\n" + productName + " " + getString() + "\n");
	}
}
