package obrimex.finance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import service.AARecordService;

/**
 * Drives the app as a user would: Robolectric runs the real screens, the service stand-in answers
 * on 127.0.0.1:80 (reached through stubs/hosts), and the driver idles the main looper until the
 * screen it waits for shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
	static final String STORE = "/sdcard/smmifinance";
	protected AARecordService service;
	private final java.util.List<ActivityController<ActHome>> homes = new java.util.ArrayList<ActivityController<ActHome>>();

	@Before
	public void startService() throws Exception {
		deleteTree(new File(STORE));
		new File("/sdcard").mkdirs();
		SystemManager.isRunning = false;
		SystemManager.clearUri();
		ActHome.uid = 0;
		ActHome.pwd = null;
		ActHome.update_ver = 0;
		ActHome.update_addr = null;
		// the device clock shows today, as a phone's would
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		service = AARecordService.start(80);
	}

	@After
	public void stopService() throws Exception {
		// the homes' timers would go on posting into the next test
		for (ActivityController<ActHome> c : homes) {
			ActHome ah = c.get();
			ah.newRecords.clear();
			java.lang.reflect.Field f = ActHome.class.getDeclaredField("systemTimer");
			f.setAccessible(true);
			((java.util.Timer) f.get(ah)).cancel();
		}
		try {
			service.stop();
		} catch (RuntimeException e) {
			// a test stopped it already
		}
	}

	static void deleteTree(File f) {
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list)
				deleteTree(c);
		f.delete();
	}

	// ---- the service's data, made through the app's own NetClient calls ----
	protected int user(String nick, String name, String email) {
		return NetClient.regist(new ClassUser(0, nick, "pw" + nick, name, email, "101", "139", -1, -1,
				"2026-12-01 10:00:00", 0, "")).nextInt();
	}

	protected static String pwd(int uid, AARecordService s) {
		return s.users.get(uid).password;
	}

	protected int group(int manager, String name) {
		return NetClient.insert_group(new ClassGroup(0, name, "一号楼", "2026-12-01 10:00:00", "", 0,
				"#0x100100#N000000000合租"), manager, pwd(manager, service)).nextInt();
	}

	protected int mgr, bob, g;

	/** A group 三楼 with its manager mgr (老王) and the member bob (小白). */
	protected void twoMembers() {
		mgr = user("mgr", "老王", "");
		g = group(mgr, "三楼");
		bob = user("bob", "小白", "");
		join(bob, g, 2);
	}

	protected void join(int uid, int gid, int limits) {
		service.users.get(uid).groupID = gid;
		service.users.get(uid).limits = limits;
	}

	protected int record(int uid, String name, double total, int payer, String share, String time) {
		ClassRecord cr = new ClassRecord(0, name, 1, total, total, time, uid, payer, "", share, 0,
				service.users.get(uid).groupID);
		return NetClient.insert_record(cr, uid, pwd(uid, service)).nextInt();
	}

	protected static String now() {
		return SystemManager.getCurrentTime();
	}

	// ---- the screens ----
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; screen: " + box());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text of the message box on top, or null when the top dialog is no message box. */
	protected String box() {
		Dialog d = dialog();
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.messageBoxTextViewContent);
		return t == null ? null : t.getText().toString();
	}

	protected void waitBox(String part) {
		waitFor("message " + part, () -> box() != null && box().contains(part));
	}

	/** Waits until no message box is left on top, as when a fetch has come back. */
	protected void settle() {
		waitFor("reply", () -> box() == null);
	}

	protected String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	protected void type(Dialog d, int id, String s) {
		((TextView) d.findViewById(id)).setText(s);
	}

	protected void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	protected void click(int id) {
		click(dialog(), id);
	}

	protected void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	protected void touch(Activity a, int id) {
		touch(a.findViewById(id));
	}

	protected void row(Dialog d, int listId, int pos) {
		ListView lv = (ListView) d.findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	protected ActStart start() {
		ActStart as = Robolectric.buildActivity(ActStart.class).setup().get();
		idle();
		return as;
	}

	protected ActHome login(String nick) {
		ActStart as = start();
		Dialog f = dialog();
		type(f, R.id.loginEditTextName, nick);
		type(f, R.id.loginEditTextPwd, "pw" + nick);
		click(f, R.id.loginButtonLogin);
		return home(as);
	}

	protected Intent started(Activity from) {
		Intent[] it = new Intent[1];
		waitFor("next activity", () -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
		return it[0];
	}

	protected ActHome home(Activity from) {
		ActivityController<ActHome> c = Robolectric.buildActivity(ActHome.class, started(from)).setup();
		homes.add(c);
		ActHome ah = c.get();
		// outside a group, home first asks the service for the user's state, then prompts
		waitFor("home", () -> ah.myUser != null && (ah.myGroup != null || box() != null && !box().startsWith("正在")));
		return ah;
	}

	/** The system ends a finished home, as a phone does. */
	protected void destroy(ActHome ah) {
		for (ActivityController<ActHome> c : homes)
			if (c.get() == ah)
				c.destroy();
	}

	/** Opens the records book from home and waits for it. */
	protected FormRecord book(ActHome ah) {
		touch(ah, R.id.homeButtonRecord);
		waitFor("records book", () -> dialog() instanceof FormRecord);
		return (FormRecord) dialog();
	}

	protected FormBill bill(ActHome ah, int button) {
		touch(ah, button);
		waitFor("bill", () -> dialog() instanceof FormBill && dialog().isShowing());
		return (FormBill) dialog();
	}
}
