/*
 * A small working replacement, for the tests and the start class, of the phone's event log
 * (the activity manager's lines in logcat's "events" buffer), which the JVM host lacks.
 * Each call appends the line the device writes when an activity changes state, in logcat's
 * "-v time" format, to the file that the logcat stand-in (stubs/bin/logcat) serves:
 * $LOGCAT_EVENTS, or ${TMPDIR:-/tmp}/stub-logcat-events.log. For example
 *   12-16 06:50:15.123 I/am_resume_activity( 1000): [0,1000001,10,com.other.app/.Main]
 * Times only grow, one millisecond at least from one line to the next, as the services keep
 * only lines newer than the last one they read.
 */
package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class EventLog {

	private static final Map<String, Integer> tasks = new HashMap<String, Integer>();
	private static final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private static long last;

	private EventLog() {
	}

	// the file the logcat stand-in serves
	private static String path() {
		String f = System.getenv("LOGCAT_EVENTS");
		if (f != null && f.length() > 0) {
			return f;
		}
		String tmp = System.getenv("TMPDIR");
		return (tmp != null && tmp.length() > 0 ? tmp : "/tmp") + "/stub-logcat-events.log";
	}

	/** The task id the log gives the package's activities (10, 11, ... in order of first use). */
	public static synchronized int taskId(String pkg) {
		Integer id = tasks.get(pkg);
		if (id == null) {
			id = 10 + tasks.size();
			tasks.put(pkg, id);
		}
		return id;
	}

	/** The activity came to the front: [user,token,task,component]. */
	public static void amResume(String pkg, String cls) {
		write("am_resume_activity", 0 + "," + token(pkg, cls) + "," + taskId(pkg) + "," + component(pkg, cls));
	}

	/** An existing activity was started again: [user,token,task,component]. */
	public static void amRestart(String pkg, String cls) {
		write("am_restart_activity", 0 + "," + token(pkg, cls) + "," + taskId(pkg) + "," + component(pkg, cls));
	}

	/** The activity was created for an intent: [user,token,task,component,action,type,data,flags]. */
	public static void amCreate(String pkg, String cls, String action, String type, String data) {
		write("am_create_activity", 0 + "," + token(pkg, cls) + "," + taskId(pkg) + "," + component(pkg, cls)
				+ "," + (action == null ? "NULL" : action) + "," + (type == null ? "NULL" : type)
				+ "," + (data == null ? "NULL" : data) + "," + 0x10000000);
	}

	/** The activity left the front: [user,token,component]. */
	public static void amPause(String pkg, String cls) {
		write("am_pause_activity", 0 + "," + token(pkg, cls) + "," + component(pkg, cls));
	}

	/** The activity finished: [user,token,task,component,reason]. */
	public static void amFinish(String pkg, String cls) {
		write("am_finish_activity", 0 + "," + token(pkg, cls) + "," + taskId(pkg) + "," + component(pkg, cls)
				+ ",app-request");
	}

	// "com.pkg/.Main" for com.pkg.Main, as ComponentName.flattenToShortString gives it
	private static String component(String pkg, String cls) {
		if (cls.startsWith(pkg + ".")) {
			cls = cls.substring(pkg.length());
		}
		return pkg + "/" + cls;
	}

	private static synchronized int token(String pkg, String cls) {
		String key = component(pkg, cls);
		Integer t = tokens.get(key);
		if (t == null) {
			t = 1000001 + tokens.size();
			tokens.put(key, t);
		}
		return t;
	}

	private static synchronized void write(String tag, String values) {
		last = Math.max(System.currentTimeMillis(), last + 1);
		String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(last))
				+ " I/" + tag + "( 1000): [" + values + "]\n";
		try (FileOutputStream out = new FileOutputStream(path(), true)) {
			out.write(line.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
