// Stand-in for the asset-management server's general ledger account format, read from its database:
// GLCONFIGURE holds each segment's length and the delimiter shown after it, MAXVARS GLSTOREDELIMITERS = Y
// says that accounts are stored with their delimiters. An account given to the format is cut into its segments.
package psdi.mbo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import psdi.server.MXServer;
import psdi.util.MXException;

public class GLFormat {

	private final List<Integer> lengths = new ArrayList<Integer>();
	private final List<String> delimiters = new ArrayList<String>();
	private boolean storeDelimiters;
	private final String account;

	public GLFormat(String account) throws MXException {
		this(account, false);
	}

	public GLFormat(String account, boolean check) throws MXException {
		this.account = account;
		try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement(
				"select displength, delimiter from glconfigure order by glorder")) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				lengths.add(rs.getInt(1));
				delimiters.add(rs.getString(2) == null ? "" : rs.getString(2));
			}
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
		try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement(
				"select varvalue from maxvars where varname = ?")) {
			st.setString(1, "GLSTOREDELIMITERS");
			ResultSet rs = st.executeQuery();
			storeDelimiters = rs.next() && "Y".equals(rs.getString(1));
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}

	/** The segments of the account, each as long as the format says (the last ones shorter or missing on a short account). */
	public String[] getSegments() {
		List<String> segments = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < lengths.size() && start < account.length(); i++) {
			int end = Math.min(account.length(), start + lengths.get(i));
			segments.add(account.substring(start, end));
			start = end + (storeDelimiters ? getScreenDelimiter(i).length() : 0);
		}
		return segments.toArray(new String[0]);
	}

	/** Length of segment i (from 0); 0 past the last segment. */
	public int getSegmentLength(int segment) {
		return segment >= 0 && segment < lengths.size() ? lengths.get(segment) : 0;
	}

	public boolean storeDelimiters() {
		return storeDelimiters;
	}

	/** The delimiter shown after segment i (from 0). */
	public String getScreenDelimiter(int segment) {
		return segment >= 0 && segment < delimiters.size() ? delimiters.get(segment) : "";
	}
}
