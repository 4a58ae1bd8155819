/*
 * JUnit tests, run under Robolectric on the AppDriver base, that work the start screen's login and
 * registration dialogs through their views and check the outcome against the in-memory service and
 * the saved login file. Each test seeds accounts with user(...), opens ActStart, types into dialog
 * fields and clicks by view id. It then waits for a message-box text, or for ActHome, whose static
 * uid and pwd it reads. A test that stops the service starts a new one on port 80 at its end, so
 * later tests still find a server there.
 */
package obrimex.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import service.AARecordService;

/** Jobs 1 to 4: log in, remembered and automatic login, help and about, registration. */
public class LoginJobsTest extends AppDriver {

	@Test
	public void logsInToHome() {
		int id = user("alice", "爱丽丝", "");
		ActHome ah = login("alice");
		// Login keeps the account id and the encoded, not plain, password in ActHome's statics.
		// The asserted encoding of "pwalice" shows that a seeded account's password is "pw" plus
		// its nick.
		assertEquals(id, ActHome.uid);
		assertEquals(UtilSmart.getObriMexEncode("pwalice"), ActHome.pwd);
		assertEquals("alice", ah.myUser.nick);
	}

	@Test
	public void loginErrorsAreShown() throws Exception {
		user("alice", "爱丽丝", "");
		ActivityController<ActStart> c = Robolectric.buildActivity(ActStart.class).setup();
		idle();
		Dialog form = dialog();
		// Both fields empty: the empty-fields box appears, and after OK the same form is still
		// open.
		click(form, R.id.loginButtonLogin);
		waitBox("输入的帐户名和密码不能为空!");
		click(R.id.messageBoxButtonOK);
		assertTrue(form.isShowing());
		type(form, R.id.loginEditTextName, "alice");
		type(form, R.id.loginEditTextPwd, "wrong");
		click(form, R.id.loginButtonLogin);
		waitBox("输入的账号或密码有误");
		// coming back to the screen keeps the box and loads no second form
		c.stop().restart();
		idle();
		assertTrue(box().contains("输入的账号或密码有误"));
		click(R.id.messageBoxButtonOK);
		assertTrue(form.isShowing());
		// With the service stopped, correct credentials give the network-error box rather than the
		// wrong-password one, so the client tells an unreachable server apart from a rejected
		// login.
		service.stop();
		type(form, R.id.loginEditTextPwd, "pwalice");
		click(form, R.id.loginButtonLogin);
		waitBox("网络连接不正常");
		// The new service starts with empty maps, so the seeded account does not carry over.
		service = AARecordService.start(80);
	}

	/**
	 * Logs in through the form with the two check boxes set as asked and waits for home. It then
	 * sets SystemManager.isRunning to false, the state the exit and logout tests expect after
	 * leaving home, before the test starts ActStart again.
	 */
	private ActStart loginWith(String nick, boolean remember, boolean auto) {
		ActStart as = start();
		Dialog form = dialog();
		type(form, R.id.loginEditTextName, nick);
		type(form, R.id.loginEditTextPwd, "pw" + nick);
		((CheckBox) form.findViewById(R.id.loginCheckBoxRemember)).setChecked(remember);
		((CheckBox) form.findViewById(R.id.loginCheckBoxAutoLogin)).setChecked(auto);
		click(form, R.id.loginButtonLogin);
		home(as);
		SystemManager.isRunning = false;
		return as;
	}

	@Test
	public void autoLoginStartsHomeWithoutTheForm() {
		user("bob", "小白", "");
		// Auto-login on and remember off: the next start reaches home with no input on the form.
		loginWith("bob", false, true);
		ActStart again = start();
		ActHome ah = home(again);
		assertEquals("bob", ah.myUser.nick);
	}

	@Test
	public void loginFileIsReadBack() {
		user("bob", "小白", "");
		// Remember on and auto-login off: the next start shows the form filled with nick, plain
		// password and the same box states.
		loginWith("bob", true, false);
		start();
		Dialog form = dialog();
		assertTrue(form.isShowing());
		assertEquals("bob", text(form, R.id.loginEditTextName));
		assertEquals("pwbob", text(form, R.id.loginEditTextPwd));
		assertTrue(((CheckBox) form.findViewById(R.id.loginCheckBoxRemember)).isChecked());
		assertFalse(((CheckBox) form.findViewById(R.id.loginCheckBoxAutoLogin)).isChecked());
		// A later login with remember off keeps the nick in the file but leaves the password field
		// empty on the next start.
		loginWith("bob", false, false);
		start();
		assertEquals("bob", text(dialog(), R.id.loginEditTextName));
		assertEquals("", text(dialog(), R.id.loginEditTextPwd));
	}

	@Test
	public void helpLinkOpensIntroFeaturesAndAbout() {
		ActStart as = start();
		Dialog form = dialog();
		int[] buttons = { R.id.messageBoxButtonOK, R.id.messageBoxButtonCancel, R.id.messageBoxButton3 };
		String[] titles = { "软件介绍", "功能说明", "关于软件" };
		int[] texts = { R.string.string_help0, R.string.string_help1, R.string.string_about };
		// Each pass reopens the topic question from the form's link. OK, Cancel and the third
		// button lead in that order to intro, features and about, and the shown body must equal
		// the matching string resource.
		for (int i = 0; i < 3; i++) {
			click(form, R.id.loginTextViewHome);
			waitBox("你想了解哪方面内容?");
			click(buttons[i]);
			assertEquals(titles[i], text(dialog(), R.id.messageBoxTextViewTitle));
			assertEquals(as.getString(texts[i]), box());
			click(R.id.messageBoxButtonOK);
		}
	}

	private ActStart registForm() {
		ActStart as = start();
		click(dialog(), R.id.loginButtonRegist);
		return as;
	}

	@Test
	public void registersAndEntersHome() {
		ActStart as = registForm();
		Dialog fr = dialog();
		type(fr, R.id.registEditTextNick, "carol");
		click(fr, R.id.registButtonCheck);
		waitBox("恭喜!这个登录名还没有被注册。");
		click(R.id.messageBoxButtonOK);
		type(fr, R.id.registEditTextName, "卡罗尔");
		type(fr, R.id.registEditTextEmail, "carol@home.example");
		type(fr, R.id.registEditTextPwd, "secret");
		type(fr, R.id.registEditTextPwd2, "secret");
		click(fr, R.id.registButtonOk);
		ActHome ah = home(as);
		// The service stores the encoded password, the same encoding login compares with, under
		// the id that ActHome.uid holds.
		AARecordService.User u = service.users.get(ActHome.uid);
		assertEquals("carol", u.nick);
		assertEquals("卡罗尔", u.name);
		assertEquals(UtilSmart.getObriMexEncode("secret"), u.password);
		assertEquals("carol", ah.myUser.nick);
	}

	@Test
	public void registrationChecks() {
		user("dave", "大卫", "");
		registForm();
		Dialog fr = dialog();
		click(fr, R.id.registButtonCheck);
		waitBox("登录名不能为空!");
		// A nick of digits only is refused by the check button as well as on submit.
		type(fr, R.id.registEditTextNick, "42");
		click(fr, R.id.registButtonCheck);
		waitBox("登录名称不能是数字!");
		// Each row is nick, real name, password, repeat and expected box. Lengths 2 and 19 fail
		// the 3-to-18 rule, while "abc" (3) passes it, so those rows fail on their own check. The
		// last row needs the server to find the nick taken.
		String[][] cases = {
			{ "", "x", "abc", "abc", "登录名不能为空!" },
			{ "erin", "", "abc", "abc", "真实姓名不能为空!" },
			{ "erin", "艾琳", "abc", "abd", "两次输入的密码不同!" },
			{ "erin", "艾琳", "ab", "ab", "输入的密码应在3位到18位之间!" },
			{ "erin", "艾琳", "1234567890123456789", "1234567890123456789", "输入的密码应在3位到18位之间!" },
			{ "123", "艾琳", "abc", "abc", "登录名称不能是数字!" },
			{ "dave", "艾琳", "abc", "abc", "登录名已经被人注册了" } };
		for (String[] c : cases) {
			// OK closes the box left by the previous step before the next inputs.
			click(R.id.messageBoxButtonOK);
			type(fr, R.id.registEditTextNick, c[0]);
			type(fr, R.id.registEditTextName, c[1]);
			type(fr, R.id.registEditTextPwd, c[2]);
			type(fr, R.id.registEditTextPwd2, c[3]);
			click(fr, R.id.registButtonOk);
			waitBox(c[4]);
		}
		// Only the seeded account exists afterwards, so no failing case registered anyone.
		assertEquals(1, service.users.size());
	}
}
