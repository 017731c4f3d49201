// Stand-in for the integration server's built-in services of folder pub.scheduler: a repeating task runs
// its service ("folder:service") with a copy of its inputs every interval (seconds), the first run one
// interval after it is added; runs of one task never overlap. Tasks live while the server runs.
// getTaskIDs lists the tasks, getTaskInfo gives a task's service and repeatingTaskInfo (interval),
// updateRepeatingTask sets a task's interval anew.
package pub;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class scheduler {

	/** A repeating task: its settings as given to addRepeatingTask, and its timer. */
	static class Task {
		Values settings;
		ScheduledFuture<?> timer;
	}

	static final Map<String, Task> tasks = new LinkedHashMap<String, Task>();

	private static final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2, run -> {
		Thread thread = new Thread(run, "scheduler");
		thread.setDaemon(true);
		return thread;
	});

	public static synchronized void addRepeatingTask(IData pipeline) {
		Values in = (Values) pipeline;
		Task task = new Task();
		task.settings = (Values) IDataUtil.clone(in);
		long interval = Long.parseLong(in.getString("interval").trim());
		task.timer = timers.scheduleWithFixedDelay(() -> run(task), interval, interval, TimeUnit.SECONDS);
		String taskID = UUID.randomUUID().toString();
		tasks.put(taskID, task);
		in.put("taskAdded", "true");
		in.put("taskID", taskID);
	}

	public static synchronized void cancelTask(IData pipeline) {
		Values in = (Values) pipeline;
		Task task = tasks.remove(in.getString("taskID"));
		if (task != null) {
			task.timer.cancel(false);
		}
		in.put("taskCancelled", String.valueOf(task != null));
	}

	public static synchronized void getTaskIDs(IData pipeline) {
		((Values) pipeline).put("taskIDs", tasks.keySet().toArray(new String[0]));
	}

	public static synchronized void getTaskInfo(IData pipeline) {
		Values in = (Values) pipeline;
		Task task = tasks.get(in.getString("taskID"));
		Values repeating = new Values();
		repeating.put("interval", task.settings.getString("interval"));
		in.put("service", task.settings.getString("service"));
		in.put("repeatingTaskInfo", repeating);
	}

	public static synchronized void updateRepeatingTask(IData pipeline) {
		Values in = (Values) pipeline;
		Task task = tasks.get(in.getString("taskID"));
		task.timer.cancel(false);
		task.settings.put("interval", in.getString("interval"));
		long interval = Long.parseLong(in.getString("interval").trim());
		task.timer = timers.scheduleWithFixedDelay(() -> run(task), interval, interval, TimeUnit.SECONDS);
	}

	private static void run(Task task) {
		String[] service = task.settings.getString("service").split(":");
		IData inputs = (IData) task.settings.get("inputs");
		try {
			Service.doInvoke(service[0], service[1], inputs == null ? null : IDataUtil.clone(inputs));
		} catch (Exception e) {
			System.out.println("Scheduled service " + task.settings.getString("service") + " failed: " + e);
		}
	}
}
