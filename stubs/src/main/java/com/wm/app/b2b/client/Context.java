// Stand-in for the integration server's client API: a session with a server (host "name:port") whose
// invoke calls a service over HTTP, on that server's /invoke/<folder>/<service>, with the pipeline in the
// IDataXMLCoder format as the body, and gives back the answered pipeline.
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Context {

	private String host;
	private String login;

	public void connect(String host, String user, String pass) {
		this.host = host;
		this.login = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
	}

	public IData invoke(String folder, String service, IData pipeline) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL("http://" + host + "/invoke/" + folder + "/" + service).openConnection();
		http.setRequestMethod("POST");
		http.setRequestProperty("Authorization", "Basic " + login);
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			new IDataXMLCoder().encode(out, pipeline);
		}
		if (http.getResponseCode() != 200) {
			try (InputStream error = http.getErrorStream()) {
				throw new IOException("Service " + folder + ":" + service + " failed on " + host + ": "
					+ (error == null ? http.getResponseCode() : new String(error.readAllBytes(), StandardCharsets.UTF_8)));
			}
		}
		try (InputStream in = http.getInputStream()) {
			return new IDataXMLCoder().decode(in);
		}
	}

	public void disconnect() {
		host = null;
	}
}
