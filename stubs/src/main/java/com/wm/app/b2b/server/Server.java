// Stand-in for the integration server itself, its host part only. Run in the folder that holds packages/:
// it runs each package's startup services (manifest.properties: startup=folder:service,...), serves
// /invoke/<folder>/<service> over HTTP on the port of the setting server.port (query parameters are String
// inputs, an XML body in the IDataXMLCoder format is the input pipeline; the answer is the output
// pipeline in that format) and runs the packages' shutdown services when it is stopped.
package com.wm.app.b2b.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Server {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("server.port", "5555"));
		runServices("startup");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> runServices("shutdown")));
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/invoke/", Server::invoke);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		System.out.println("Server listening on port " + port);
	}

	/** Runs the services that the packages register under the kind startup or shutdown. */
	static void runServices(String kind) {
		File[] packages = new File("packages").listFiles();
		if (packages == null) {
			return;
		}
		Arrays.sort(packages);
		for (File pkg : packages) {
			for (String name : Service.manifest(pkg).getProperty(kind, "").split(",")) {
				if (name.trim().length() > 0) {
					String[] service = name.trim().split(":");
					try {
						Service.doInvoke(service[0], service[1], null);
						System.out.println(kind + " service " + name.trim() + " done");
					} catch (Exception e) {
						System.out.println(kind + " service " + name.trim() + " failed: " + e);
					}
				}
			}
		}
	}

	private static void invoke(HttpExchange exchange) {
		int status = 200;
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/invoke/".length()).split("/");
			PushbackInputStream body = new PushbackInputStream(exchange.getRequestBody());
			int first = body.read();
			IData pipeline = new Values();
			if (first >= 0) {
				body.unread(first);
				pipeline = new IDataXMLCoder().decode(body);
			}
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				((Values) pipeline).put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			new IDataXMLCoder().encode(answer, Service.doInvoke(path[0], path[1], pipeline));
		} catch (Exception e) {
			status = 500;
			answer.reset();
			answer.writeBytes(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(status, answer.size());
			out.write(answer.toByteArray());
		} catch (Exception e) {
			System.out.println("Answer not sent: " + e);
		}
	}
}
