// Stand-in for the integration server's built-in services of folder pub.client: smtp sends a mail
// through the mail host given as "host" or "host:port".
package pub;

import com.wm.data.IData;
import com.wm.util.Values;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.util.Properties;

public class client {

	public static void smtp(IData pipeline) throws Exception {
		Values in = (Values) pipeline;
		String[] host = in.getString("mailhost").split(":");
		Properties props = new Properties();
		props.put("mail.smtp.host", host[0]);
		if (host.length > 1) {
			props.put("mail.smtp.port", host[1]);
		}
		MimeMessage mail = new MimeMessage(Session.getInstance(props));
		mail.setFrom(new InternetAddress(in.getString("from")));
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(in.getString("to")));
		mail.setSubject(in.getString("subject"));
		mail.setText(in.getString("body"));
		Transport.send(mail);
	}
}
