/*
 * Tests for the settings dialog and the home screen's menu and Back key. They cover cancelling
 * auto-login, the version check and update download, clearing the saved login, logging out and
 * exiting, and that an ended home submits no more queued records. loginRemembered seeds a manager
 * with a group and logs in with auto-login on, which the tests then undo step by step.
 */
package obrimex.finance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Jobs 15 and 16: the settings form, and the home menu and Back key. */
public class SettingsJobsTest extends AppDriver {

	private ActHome loginRemembered() {
		group(user("mgr", "老王", ""), "三楼");
		ActStart as = start();
		Dialog form = dialog();
		type(form, R.id.loginEditTextName, "mgr");
		type(form, R.id.loginEditTextPwd, "pwmgr");
		((CheckBox) form.findViewById(R.id.loginCheckBoxAutoLogin)).setChecked(true);
		click(form, R.id.loginButtonLogin);
		return home(as);
	}

	@Test
	public void settingsCancelAutoLoginClearAndLogOut() throws Exception {
		ActHome ah = loginRemembered();
		touch(ah, R.id.homeButtonSet);
		Dialog set = dialog();
		click(set, R.id.setButtonCancelAutoLogin);
		waitBox("已取消自动登录!");
		// login.sf begins with SystemManager.VERSION as an int and then two flags. Cancelling
		// auto-login leaves the first set and clears the second.
		try (DataInputStream dis = SystemManager.getReadConfig("login.sf")) {
			assertEquals(SystemManager.VERSION, dis.readInt());
			assertTrue(dis.readBoolean());
			assertFalse(dis.readBoolean());
		}
		click(R.id.messageBoxButtonOK);
		click(set, R.id.setButtonHelp);
		// With no newer version set, the help button reports that this one is the latest.
		waitBox("已经是最新的版本了。");
		click(R.id.messageBoxButtonOK);
		click(set, R.id.setButtonAbout);
		waitBox("你想了解哪方面内容?");
		click(R.id.messageBoxButton3);
		assertEquals(ah.getString(R.string.string_about), box());
		click(R.id.messageBoxButtonOK);
		click(set, R.id.setButtonClearPwd);
		waitBox("清除账号密码成功!");
		// Clearing the account deletes the login file under STORE.
		assertFalse(new File(STORE + "/login.sf").exists());
		click(R.id.messageBoxButtonOK);
		click(set, R.id.setButtonLogout);
		// Logout starts ActStart, finishes home and clears isRunning.
		assertEquals(ActStart.class.getName(), started(ah).getComponent().getClassName());
		assertTrue(ah.isFinishing());
		assertFalse(SystemManager.isRunning);
	}

	@Test
	public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
		// 100000 bytes of a repeating 0 to 255 pattern, since the byte cast wraps, so any
		// misplaced chunk fails the final array compare.
		byte[] apk = new byte[100000];
		for (int i = 0; i < apk.length; i++)
			apk[i] = (byte) i;
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler announces the full length but sends 60000 bytes, waits a second and then
		// sends the rest, so a part-way percentage can show before the download ends.
		files.createContext("/finance.apk", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			ex.getResponseBody().write(apk, 0, 60000);
			ex.getResponseBody().flush();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ex.getResponseBody().write(apk, 60000, apk.length - 60000);
			ex.close();
		});
		files.start();
		try {
			ActHome ah = loginRemembered();
			// Setting update_ver and update_addr directly makes the check offer this local
			// download.
			ActHome.update_ver = 1.4;
			ActHome.update_addr = "http://localhost:" + files.getAddress().getPort() + "/finance.apk";
			touch(ah, R.id.homeButtonSet);
			click(R.id.setButtonHelp);
			waitBox("检测到新版本，是否立即更新?");
			click(R.id.messageBoxButtonOK);
			// The progress text must show a percentage from 1 to 99, meaning the download is still
			// under way.
			waitFor("progress", () -> box() != null && box().matches("开始下载\\.\\.\\.[1-9][0-9]?%"));
			// The finished file goes to an ACTION_VIEW intent with the package-archive type and
			// must match the served bytes exactly.
			Intent install = started(ah);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
			// Nothing is expected to listen on localhost port 1, so the second attempt gives the
			// connection-failed box.
			ActHome.update_addr = "http://localhost:1/finance.apk";
			touch(ah, R.id.homeButtonSet);
			click(R.id.setButtonHelp);
			click(R.id.messageBoxButtonOK);
			waitBox("连接失败，请重试!");
		} finally {
			files.stop(0);
		}
	}

	@Test
	public void homeMenuRefreshesLogsOutAndExits() throws Exception {
		ActHome ah = loginRemembered();
		// Menu ids: 4 refreshes data, 3 logs out and 2 exits the app.
		ah.onOptionsItemSelected(new RoboMenuItem(4));
		waitBox("已刷新成最新数据了。");
		click(R.id.messageBoxButtonOK);
		// Back asks for confirmation, and Cancel leaves home running.
		ah.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitBox("你确定要退出么?");
		click(R.id.messageBoxButtonCancel);
		assertFalse(ah.isFinishing());
		ah.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(ActStart.class.getName(), started(ah).getComponent().getClassName());
		assertFalse(SystemManager.isRunning);
		// once the system ends the old home, its timer submits nothing more
		destroy(ah);
		// A record queued on the destroyed home must not reach the service within 1.5 s.
		int records = service.records.size();
		ah.newRecords.add(new ClassRecord(0, "茶", 1, 5, 5, now(), ah.myUser.id, ah.myUser.id, "", "" + ah.myUser.id, 0,
				ah.myUser.groupID));
		Thread.sleep(1500);
		assertEquals(records, service.records.size());
		// the logout keeps the account but turns auto-login off
		ActStart as = start();
		Dialog form = dialog();
		assertEquals("pwmgr", text(form, R.id.loginEditTextPwd));
		assertFalse(((CheckBox) form.findViewById(R.id.loginCheckBoxAutoLogin)).isChecked());
		// Logging in from the filled form gives a new home. Exiting from its menu finishes both it
		// and the start activity.
		click(form, R.id.loginButtonLogin);
		ActHome again = home(as);
		again.onOptionsItemSelected(new RoboMenuItem(2));
		assertTrue(again.isFinishing());
		assertTrue(as.isFinishing());
		assertFalse(SystemManager.isRunning);
	}
}
