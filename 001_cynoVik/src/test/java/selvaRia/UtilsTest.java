/*
 * Calls the selvaRia.Utils services that create, edit, list and remove flow services in the
 * package's namespace folder. It checks the flow files they write, the error strings they return
 * and the scheduler tasks that GetSchedulerTaskID and GetSchedulerInterval report. Tests may
 * create Batch1, and remove() deletes it after each one, so each test starts with only the shipped
 * SapInbound service.
 */
package selvaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Values;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The link service admin on the shipped service folder, which holds the inbound service SapInbound. */
class UtilsTest {

	/**
	 * The namespace folder in which each service gets its own subfolder holding flow.xml and
	 * node.ndf.
	 */
	static final String NS = "packages/mroMxSapR3LINK/ns/mroMxSapR3LINKServices/";

	/**
	 * Same name/value pairing as in StartTest; an odd number of inputs throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Values run(String service, String... inputs) throws Exception {
		Values p = new Values();
		for (int i = 0; i < inputs.length; i += 2) {
			p.put(inputs[i], inputs[i + 1]);
		}
		return (Values) Service.doInvoke("selvaRia.Utils", service, p);
	}

	/**
	 * The function is always BatchProcess; the result is the error output, which is null on
	 * success.
	 */
	static String create(String name, String configFile) throws Exception {
		return run("CreateNewService", "name", name, "function", "BatchProcess", "configFile", configFile).getString("error");
	}

	static String edit(String name, String function, String configFile, String interval) throws Exception {
		return run("EditService", "name", name, "function", function, "configFile", configFile, "interval", interval).getString("error");
	}

	/**
	 * Runs after every test, also when Batch1 was never created, so a folder or task left behind
	 * cannot reach the next test.
	 */
	@AfterEach
	void remove() throws Exception {
		run("RemoveService", "name", "Batch1", "function", "BatchProcess");
	}

	/**
	 * The refusals cover an empty name, an empty config file, a name with "../", an existing name,
	 * and a config file already used by SapInbound; none of them may create Batch2.
	 */
	@Test
	void createWritesTheFlowAndRefusesBadInput() throws Exception {
		assertNull(create("Batch1", "BatchProcess.config"));
		String flow = Files.readString(Path.of(NS + "Batch1/flow.xml"));
		assertTrue(flow.contains("SERVICE=\"cynoVik.Start:BatchProcess\"") && flow.contains("<value name=\"xml\">BatchProcess.config</value>")
			&& flow.contains("<value name=\"xml\">Batch1</value>"), flow);
		assertTrue(new File(NS + "Batch1/node.ndf").isFile());

		assertEquals("Service Name is NULL !", create("", "X.config"));
		assertEquals("Configuration File is NULL !", create("Batch2", ""));
		assertEquals("Service Name \"../Batch2\" is invalid!", create("../Batch2", "X.config"));
		assertEquals("Service Name \"Batch1\" is already exist!", create("Batch1", "X.config"));
		assertEquals("Configuration File \"SapInbound.config\" is already used!", create("Batch2", "SapInbound.config"));
		assertFalse(new File(NS + "Batch2").exists());
	}

	/**
	 * An interval of "1" lets the scheduled flow run quickly. The loop waits up to 100 × 100 ms =
	 * 10 s for it to consume e1.xml, and the process log folder is expected under the service
	 * name. A second edit must keep the same task ID, and SapInbound, edited with an empty
	 * interval, must get no task.
	 */
	@Test
	void editSchedulesTheFlowWhichProcessesWithItsConfigFile() throws Exception {
		create("Batch1", "Other.config");
		assertNull(edit("Batch1", "BatchProcess", "BatchProcess.config", "1"));
		Path batch = Path.of("packages/mroMxSapR3LINK/data/batch/e1.xml");
		Files.writeString(batch, "<Z_B2B_BATCH><TABLES><BATCH_TABLE><item><H_BUNDLE/><H_IDENT>XII</H_IDENT><H_MATNR>4714</H_MATNR>"
			+ "</item></BATCH_TABLE></TABLES></Z_B2B_BATCH>");
		for (int i = 0; i < 100 && Files.exists(batch); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.deleteIfExists(batch));
		assertTrue(new File("packages/mroMxSapR3LINK/logs/Process/Batch1").isDirectory());

		// a second edit updates the one task; the inbound service gets none
		String task = Utils.GetSchedulerTaskID("Batch1");
		assertNull(edit("Batch1", "BatchProcess", "BatchProcess.config", "600"));
		assertEquals(task, Utils.GetSchedulerTaskID("Batch1"));
		assertEquals("600", Utils.GetSchedulerInterval("Batch1"));
		assertNull(edit("SapInbound", "SapInbound", "SapInbound.config", ""));
		assertNull(Utils.GetSchedulerTaskID("SapInbound"));

		assertEquals("Scheduler Interval isn't a Number !", edit("Batch1", "BatchProcess", "BatchProcess.config", "x"));
		assertEquals("Configuration File \"SapInbound.config\" is already used!", edit("Batch1", "BatchProcess", "SapInbound.config", "5"));
		assertEquals("Configuration File is NULL !", edit("Batch1", "BatchProcess", "", "5"));
	}

	/**
	 * Editing a service that has no folder throws ServiceException instead of returning an error
	 * string, and no task may be scheduled for it.
	 */
	@Test
	void editOfAServiceWithoutFolderFailsAndSchedulesNothing() throws Exception {
		assertThrows(ServiceException.class, () -> edit("Batch1", "BatchProcess", "BatchProcess.config", "600"));
		assertFalse(new File(NS + "Batch1").exists());
		assertNull(Utils.GetSchedulerTaskID("Batch1"));
	}

	/**
	 * Both entries are expected; SapInbound shows "-" as its interval because it has no scheduler
	 * task.
	 */
	@Test
	void getServicesListsEachWithItsSettings() throws Exception {
		create("Batch1", "BatchProcess.config");
		edit("Batch1", "BatchProcess", "BatchProcess.config", "600");
		Values list = run("GetServices").getValues("serviceArray");
		String all = "";
		for (int i = 0; i < list.size(); i++) {
			Values s = (Values) list.valueAt(i);
			all += s.getString("serviceName") + " " + s.getString("function") + " " + s.getString("configFileName") + " " + s.getString("interval") + ";";
		}
		assertEquals(2, list.size());
		assertTrue(all.contains("SapInbound SapInbound SapInbound.config -;") && all.contains("Batch1 BatchProcess BatchProcess.config 600;"), all);
	}

	/**
	 * Removal deletes both the folder and the task. The name ".." is refused, and the shipped
	 * SapInbound flow must still exist.
	 */
	@Test
	void removeDeletesTheFlowAndCancelsItsTask() throws Exception {
		create("Batch1", "BatchProcess.config");
		edit("Batch1", "BatchProcess", "BatchProcess.config", "600");
		run("RemoveService", "name", "Batch1", "function", "BatchProcess");
		assertFalse(new File(NS + "Batch1").exists());
		assertNull(Utils.GetSchedulerTaskID("Batch1"));
		assertEquals("Service Name \"..\" is invalid!", run("RemoveService", "name", "..", "function", "BatchProcess").getString("error"));
		assertTrue(new File(NS + "SapInbound/flow.xml").isFile());
	}
}
