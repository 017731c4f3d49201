// Stand-in for the integration server's flow services: a service folder:name that no Java class
// implements is the file ns/<folder path>/<name>/flow.xml of a package (packages/*/ns/...). Only the
// shape that selvaRia.Utils.CreateFlow writes is run: the MAPSETs of the INVOKE's input MAP set their
// fields (FIELD "/name;..", the value in DATA's value "xml") in the pipeline, then the INVOKE's
// SERVICE runs on that pipeline.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Flow {

	/** Runs the flow service, or throws notFound when no package holds it. */
	static IData invoke(String folder, String service, IData pipeline, Exception notFound) throws Exception {
		File[] packages = new File("packages").listFiles();
		for (int i = 0; packages != null && i < packages.length; i++) {
			File flow = new File(packages[i], "ns/" + folder.replace('.', '/') + "/" + service + "/flow.xml");
			if (flow.isFile()) {
				Element invoke = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(flow)
					.getElementsByTagName("INVOKE").item(0);
				NodeList sets = invoke.getElementsByTagName("MAPSET");
				for (int j = 0; j < sets.getLength(); j++) {
					Element set = (Element) sets.item(j);
					String field = set.getAttribute("FIELD");
					NodeList values = set.getElementsByTagName("value");
					for (int k = 0; "INPUT".equals(((Element) set.getParentNode()).getAttribute("MODE")) && k < values.getLength(); k++) {
						if ("xml".equals(((Element) values.item(k)).getAttribute("name"))) {
							((Values) pipeline).put(field.substring(1, field.indexOf(';')), values.item(k).getTextContent());
						}
					}
				}
				String[] target = invoke.getAttribute("SERVICE").split(":");
				return Service.doInvoke(target[0], target[1], pipeline);
			}
		}
		throw notFound;
	}
}
