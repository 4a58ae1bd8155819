/*
 * Tests the my-info form. It covers its user and group tabs, editing the email, the password
 * change and its checks, and editing the group comment and share flag. It also covers how refusals
 * from the service are shown, and the menu items that leave a group, create one or hand over the
 * manager role. Menu items are fired by number: 2 edits the user, 3 the password, 4 opens the
 * group search, 5 creating a group, 6 group editing and 8 leaving.
 */
package obrimex.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Job 14: my info, its user and group tabs and its menu. */
public class InfoJobsTest extends AppDriver {
	/**
	 * Logs in as nick, then opens my info from home, which is the dialog on top.
	 */
	private FormMyInfo info(String nick) {
		ActHome ah = login(nick);
		touch(ah, R.id.homeButtonInfo);
		return (FormMyInfo) dialog();
	}

	@Test
	public void editsUserPasswordAndGroup() {
		twoMembers();
		FormMyInfo fi = info("mgr");
		assertEquals("mgr", text(fi, R.id.infoTextViewUserNick));
		assertEquals("组管理员", text(fi, R.id.infoTextViewUserLimits));
		((RadioButton) fi.findViewById(R.id.infoRadioButtonGroup)).setChecked(true);
		assertEquals("三楼", text(fi, R.id.infoTextViewGroupName));
		assertEquals("2人", text(fi, R.id.infoTextViewGroupPeopleNum));
		// A new group's comment carries the N flag, so nothing is shared yet.
		assertEquals("未共享本组任何账单", text(fi, R.id.infoTextViewGroupShareState));
		fi.onMenuItemClick(new RoboMenuItem(2));
		Dialog edit = dialog();
		type(edit, R.id.infoUserEditEditTextEmail, "wang@home.example");
		click(edit, R.id.infoUserEditButtonOk);
		waitBox("提交更新成功!");
		assertEquals("wang@home.example", service.users.get(mgr).email);
		click(R.id.messageBoxButtonOK);
		fi.onMenuItemClick(new RoboMenuItem(3));
		Dialog pwd = dialog();
		type(pwd, R.id.infoUserPwdEditTextOld, "pwmgr");
		type(pwd, R.id.infoUserPwdEditTextNew, "newpass");
		type(pwd, R.id.infoUserPwdEditTextNew2, "newpass");
		click(pwd, R.id.infoUserPwdButtonOk);
		waitBox("密码更改成功!");
		// The service keeps the password as encoded by UtilSmart.getObriMexEncode, so encoded
		// forms are compared.
		assertEquals(UtilSmart.getObriMexEncode("newpass"), service.users.get(mgr).password);
		click(R.id.messageBoxButtonOK);
		fi.onMenuItemClick(new RoboMenuItem(6));
		Dialog ge = dialog();
		assertEquals("合租", text(ge, R.id.infoGroupEditComment));
		type(ge, R.id.infoGroupEditComment, "水电平摊");
		((CheckBox) ge.findViewById(R.id.infoGroupCheckBoxShare)).setChecked(true);
		click(ge, R.id.infoGroupButtonOk);
		waitBox("提交更新成功!");
		// Ticking share turns the N in the stored prefix into Y, and the open tab shows the new
		// state and comment without reopening.
		assertEquals("#0x100100#Y000000000水电平摊", service.groups.get(g).comment);
		assertEquals("已共享本组当月账单", text(fi, R.id.infoTextViewGroupShareState));
		assertEquals("水电平摊", text(fi, R.id.infoTextViewGroupComment));
	}

	@Test
	public void passwordChecks() {
		twoMembers();
		FormMyInfo fi = info("bob");
		fi.onMenuItemClick(new RoboMenuItem(3));
		Dialog pwd = dialog();
		// Each case is the old password, the new one, its repeat and the box expected: wrong old
		// password, two lengths the form refuses (2 and 18 characters), and a repeat that differs.
		String[][] cases = { { "wrong", "abcd", "abcd", "输入原密码不正确!" },
			{ "pwbob", "ab", "ab", "输入新密码长度应在3到18位之间" },
			{ "pwbob", "123456789012345678", "123456789012345678", "输入新密码长度应在3到18位之间" },
			{ "pwbob", "abcd", "abce", "输入两次新密码不同，请重新输入" } };
		for (String[] c : cases) {
			type(pwd, R.id.infoUserPwdEditTextOld, c[0]);
			type(pwd, R.id.infoUserPwdEditTextNew, c[1]);
			type(pwd, R.id.infoUserPwdEditTextNew2, c[2]);
			click(pwd, R.id.infoUserPwdButtonOk);
			waitBox(c[3]);
			click(R.id.messageBoxButtonOK);
		}
		// After every refusal the stored password is still bob's original.
		assertEquals(UtilSmart.getObriMexEncode("pwbob"), service.users.get(bob).password);
	}

	@Test
	public void refusedUpdatesAreShownAndKeepTheOldPassword() {
		twoMembers();
		FormMyInfo fi = info("bob");
		// With the stored password changed, the service refuses the app's updates, and each form
		// shows its failure box.
		service.users.get(bob).password = "refused";
		fi.onMenuItemClick(new RoboMenuItem(2));
		click(dialog(), R.id.infoUserEditButtonOk);
		waitBox("提交更新失败!");
		click(R.id.messageBoxButtonOK);
		fi.onMenuItemClick(new RoboMenuItem(3));
		Dialog pwd = dialog();
		type(pwd, R.id.infoUserPwdEditTextOld, "pwbob");
		type(pwd, R.id.infoUserPwdEditTextNew, "abcd");
		type(pwd, R.id.infoUserPwdEditTextNew2, "abcd");
		click(pwd, R.id.infoUserPwdButtonOk);
		waitBox("密码更改失败!");
		click(R.id.messageBoxButtonOK);
		// the service takes the password again; the old one is still the one to give
		service.users.get(bob).password = UtilSmart.getObriMexEncode("pwbob");
		// The same form is sent again without retyping, because its fields still hold the old and
		// new passwords.
		click(pwd, R.id.infoUserPwdButtonOk);
		waitBox("密码更改成功!");
		assertEquals(UtilSmart.getObriMexEncode("abcd"), service.users.get(bob).password);
	}

	@Test
	public void groupTabAndGroupMenusNeedMembership() {
		twoMembers();
		join(user("amy", "艾米", ""), g, 3);
		FormMyInfo fi = info("amy");
		// Limits 3 shows as an applicant.
		assertEquals("申请加入中", text(fi, R.id.infoTextViewUserLimits));
		((RadioButton) fi.findViewById(R.id.infoRadioButtonGroup)).setChecked(true);
		waitBox("查看组的信息需要是该组的成员！");
		// The switch to the group tab is undone when it is refused.
		assertFalse(((RadioButton) fi.findViewById(R.id.infoRadioButtonGroup)).isChecked());
		click(R.id.messageBoxButtonOK);
		fi.onMenuItemClick(new RoboMenuItem(6));
		waitBox("只有管理员才可以操作此项");
		click(R.id.messageBoxButtonOK);
		fi.onMenuItemClick(new RoboMenuItem(4));
		// Item 4 closes my info and opens the group search.
		assertFalse(fi.isShowing());
		assertTrue(dialog() instanceof FormSearchGroup);
	}

	@Test
	public void memberLeavesBeforeCreatingAGroup() {
		twoMembers();
		FormMyInfo fi = info("bob");
		// A member who asks to create a group is first told to leave, and then asked to confirm
		// leaving.
		fi.onMenuItemClick(new RoboMenuItem(5));
		waitBox("必须先退出现在所在的组");
		click(R.id.messageBoxButtonOK);
		waitBox("如果选择退出，你将不再是该组的成员");
		click(R.id.messageBoxButtonOK);
		// Leaving finishes asynchronously, so the wait polls the service until bob has no group,
		// then checks limits -1.
		waitFor("left the group", () -> service.users.get(bob).groupID == -1);
		assertEquals(-1, service.users.get(bob).limits);
		waitFor("info closed", () -> !fi.isShowing());
		// Once outside a group, item 5 opens the group editor directly.
		fi.onMenuItemClick(new RoboMenuItem(5));
		assertTrue(dialog() instanceof FormMyInfoGroupEdit);
	}

	@Test
	public void managerHandsOverBeforeLeaving() {
		twoMembers();
		FormMyInfo fi = info("mgr");
		fi.onMenuItemClick(new RoboMenuItem(8));
		waitBox("请指定一位成员为管理员");
		click(R.id.messageBoxButtonOK);
		Dialog people = dialog();
		// Row 0 is mgr himself, and promoting him is refused.
		row(people, R.id.peopleManagerList, 0);
		waitBox("确定提升老王为管理员, 并删除自己吗?");
		click(R.id.messageBoxButtonOK);
		waitBox("更改数据失败!");
		click(R.id.messageBoxButtonOK);
		// 小白 has moved to another group meanwhile, so the service refuses the promotion
		service.users.get(bob).groupID = g + 1;
		row(people, R.id.peopleManagerList, 1);
		waitBox("确定提升小白为管理员, 并删除自己吗?");
		click(R.id.messageBoxButtonOK);
		waitBox("更改数据失败!");
		click(R.id.messageBoxButtonOK);
		// After both refusals mgr is still in the group.
		assertEquals(g, service.users.get(mgr).groupID);
		service.users.get(bob).groupID = g;
		row(people, R.id.peopleManagerList, 1);
		waitBox("确定提升小白为管理员, 并删除自己吗?");
		click(R.id.messageBoxButtonOK);
		waitFor("handed over", () -> !fi.isShowing());
		// After the handover bob is manager, mgr has no group and the group survives.
		assertEquals(1, service.users.get(bob).limits);
		assertEquals(-1, service.users.get(mgr).groupID);
		assertTrue(service.groups.containsKey(g));
	}

	@Test
	public void soleManagerLeavingDeletesTheGroup() {
		mgr = user("mgr", "老王", "");
		g = group(mgr, "三楼");
		FormMyInfo fi = info("mgr");
		fi.onMenuItemClick(new RoboMenuItem(8));
		// With no other member to hand over to, leaving deletes the group itself.
		waitBox("这个组也将被删除");
		click(R.id.messageBoxButtonOK);
		waitFor("group deleted", () -> !fi.isShowing());
		assertFalse(service.groups.containsKey(g));
		assertEquals(-1, service.users.get(mgr).groupID);
	}
}
