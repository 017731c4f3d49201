// Stand-in for the integration server's built-in services of folder pub.string: HTMLEncode gives as value
// the text of inString with the characters & < > " replaced by their entities.
package pub;

import com.wm.data.IData;
import com.wm.util.Values;

public class string {

	public static void HTMLEncode(IData pipeline) {
		Values in = (Values) pipeline;
		String text = in.getString("inString");
		in.put("value", text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
	}
}
