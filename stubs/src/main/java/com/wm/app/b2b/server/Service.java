// Stand-in for the integration server's service API. A service "a.b:c" is the static method c(IData) of
// class a.b (any built package, the default package included; the built-in services are the classes of
// package pub). The service changes the pipeline it is given, which is also returned.
// A service that no class implements is a flow service of the packages (see Flow).
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class Service {

	private static final ThreadLocal<String> current = new ThreadLocal<String>();

	public static IData doInvoke(String folder, String service, IData pipeline) throws Exception {
		if (pipeline == null) {
			pipeline = IDataFactory.create();
		}
		Method method;
		try {
			method = Class.forName(folder).getMethod(service, IData.class);
		} catch (ClassNotFoundException e) {
			return Flow.invoke(folder, service, pipeline, e);
		}
		String caller = current.get();
		current.set(folder);
		try {
			method.invoke(null, pipeline);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		} finally {
			current.set(caller);
		}
		return pipeline;
	}

	/** The package that holds the folder of the running service. */
	public static String getPackageName(Object service) {
		String folder = String.valueOf(current.get());
		folder = folder.split("\\.")[0];
		File[] packages = new File("packages").listFiles();
		for (int i = 0; packages != null && i < packages.length; i++) {
			Properties manifest = manifest(packages[i]);
			for (String name : manifest.getProperty("folders", "").split(",")) {
				if (name.trim().equals(folder)) {
					return packages[i].getName();
				}
			}
		}
		return null;
	}

	/** The package's registration file: its folders and its startup and shutdown services. */
	public static Properties manifest(File pkg) {
		Properties manifest = new Properties();
		File file = new File(pkg, "manifest.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				manifest.load(in);
			} catch (Exception e) {
				System.out.println("Unreadable " + file + ": " + e);
			}
		}
		return manifest;
	}
}
