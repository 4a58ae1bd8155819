package obrimex.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

import service.AARecordService;

/** Jobs 5 to 8: the no-group prompt, creating, finding and joining a group, reviewing members. */
public class GroupJobsTest extends AppDriver {

	@Test
	public void userWithoutGroupIsAskedToCreateOrJoin() {
		user("amy", "艾米", "");
		ActHome ah = login("amy");
		waitBox("你还没有加入或创建过自己的组");
		assertEquals("创建新组", text(dialog(), R.id.messageBoxButtonOK));
		assertEquals("加入组", text(dialog(), R.id.messageBoxButtonCancel));
		// Button 3 dismisses the prompt, and the records button brings it back with the cancel
		// button worded 加入其他组.
		click(R.id.messageBoxButton3);
		touch(ah, R.id.homeButtonRecord);
		waitBox("你还没有加入或创建过自己的组");
		assertEquals("加入其他组", text(dialog(), R.id.messageBoxButtonCancel));
	}

	@Test
	public void promptIsWordedByLimits() {
		// Limits 4 and 5 stand for a refused applicant and a removed member, and each gets its own
		// prompt.
		service.users.get(user("rej", "被拒", "")).limits = 4;
		service.users.get(user("out", "被踢", "")).limits = 5;
		login("rej");
		waitBox("你申请加入组的请求被该组管理员拒绝了");
		// This resets the flag as the driver's setup does, so the second login starts the app
		// afresh.
		SystemManager.isRunning = false;
		login("out");
		waitBox("你被组管理员剔除了");
	}

	@Test
	public void createsGroupAndBecomesManager() {
		int amy = user("amy", "艾米", "");
		ActHome ah = login("amy");
		waitBox("你还没有加入");
		click(R.id.messageBoxButtonOK);
		Dialog edit = dialog();
		// An empty name is refused before anything reaches the service, as the empty group map
		// shows.
		click(edit, R.id.infoGroupButtonOk);
		waitBox("组名称不能为空!");
		click(R.id.messageBoxButtonOK);
		assertTrue(service.groups.isEmpty());
		type(edit, R.id.infoGroupEditName, "三楼");
		type(edit, R.id.infoGroupEditComment, "水电平摊");
		click(edit, R.id.infoGroupButtonOk);
		waitBox("组添加成功");
		AARecordService.User u = service.users.get(amy);
		assertEquals(1, u.limits);
		assertEquals("三楼", service.groups.get(u.groupID).name);
		// The comment is stored behind a fixed prefix whose N means no bill is shared;
		// InfoJobsTest sees it turn to Y.
		assertEquals("#0x100100#N000000000水电平摊", service.groups.get(u.groupID).comment);
		assertEquals(1, ah.myUser.limits);
		assertEquals("三楼", ah.myGroup.name);
	}

	@Test
	public void searchesAndAppliesToJoin() {
		int g = group(user("mgr", "老王", ""), "三楼");
		int amy = user("amy", "艾米", "");
		ActHome ah = login("amy");
		waitBox("你还没有加入");
		click(R.id.messageBoxButtonCancel);
		Dialog search = dialog();
		// Each case is an ID and the box it must bring: text that is not a number, zero treated as
		// empty, and an unknown group.
		String[][] cases = { { "abc", "输入的ID不正确，请重新输入" }, { "0", "输入的ID不能为空!" }, { "9999", "未找到组" } };
		for (String[] c : cases) {
			type(search, R.id.searchGroupsEditTextKey, c[0]);
			click(search, R.id.searchGroupsButtonSearch);
			waitBox(c[1]);
			click(R.id.messageBoxButtonOK);
		}
		type(search, R.id.searchGroupsEditTextKey, String.valueOf(g));
		click(search, R.id.searchGroupsButtonSearch);
		waitBox("你确定要加入 三楼 么?");
		Dialog ask = dialog();
		// Cancel on the confirm box opens the group's details, and the confirm box is clicked
		// again afterwards to apply.
		click(ask, R.id.messageBoxButtonCancel);
		assertTrue(dialog() instanceof FormGroupShow);
		assertEquals("三楼", text(dialog(), R.id.groupShowTextViewName));
		// The details show the comment without the prefix the service keeps, which group() stored
		// as #0x100100#N000000000合租.
		assertEquals("合租", text(dialog(), R.id.groupShowTextViewComment));
		click(ask, R.id.messageBoxButtonOK);
		waitBox("已提交申请");
		// Applying records limits 3 and the group ID on the service.
		assertEquals(3, service.users.get(amy).limits);
		assertEquals(g, service.users.get(amy).groupID);
		click(R.id.messageBoxButtonOK);
		assertFalse(search.isShowing());
		touch(ah, R.id.homeButtonRecord);
		waitBox("你申请加入三楼组的请求还没有收到回复");
	}

	@Test
	public void managerReviewsApplicantsAndMembers() {
		int mgr = user("mgr", "老王", "");
		int g = group(mgr, "三楼");
		int bob = user("bob", "小白", "");
		join(bob, g, 2);
		int cat = user("cat", "小猫", "");
		join(cat, g, 3);
		int dog = user("dog", "小狗", "");
		join(dog, g, 3);
		login("mgr");
		waitBox("有新用户申请加入我们组");
		click(R.id.messageBoxButtonOK);
		Dialog people = dialog();
		// rows: members mgr, bob, then applicants cat, dog
		row(people, R.id.peopleManagerList, 2);
		waitBox("同意成员小猫加入到组么?");
		// Approving makes the applicant a member with limits 2.
		click(R.id.messageBoxButtonOK);
		waitBox("你已经审核通过该用户了");
		assertEquals(2, service.users.get(cat).limits);
		click(R.id.messageBoxButtonOK);
		// rows: mgr, bob, cat, then dog
		row(people, R.id.peopleManagerList, 3);
		waitBox("同意成员小狗加入到组么?");
		// Button 3 opens the applicant's details instead of answering.
		click(R.id.messageBoxButton3);
		assertEquals("dog", text(dialog(), R.id.peopleShowTextViewNick));
		row(people, R.id.peopleManagerList, 3);
		// Cancel on the review box refuses the applicant, giving limits 4 and no group.
		click(R.id.messageBoxButtonCancel);
		waitBox("更改数据成功!");
		assertEquals(4, service.users.get(dog).limits);
		assertEquals(-1, service.users.get(dog).groupID);
		click(R.id.messageBoxButtonOK);
		// Row 1 is bob, and removing him gives limits 5 and no group.
		row(people, R.id.peopleManagerList, 1);
		waitBox("你想剔除成员小白");
		click(R.id.messageBoxButtonOK);
		waitBox("更改数据成功!");
		assertEquals(5, service.users.get(bob).limits);
		assertEquals(-1, service.users.get(bob).groupID);
		click(R.id.messageBoxButtonOK);
		row(people, R.id.peopleManagerList, 0);
		// Refusing the manager's own removal leaves his limits at 1.
		click(R.id.messageBoxButtonOK);
		waitBox("你不能剔除自己!");
		assertEquals(1, service.users.get(mgr).limits);
	}

	@Test
	public void memberOnlyViewsMembers() {
		int g = group(user("mgr", "老王", ""), "三楼");
		join(user("bob", "小白", ""), g, 2);
		ActHome ah = login("bob");
		touch(ah, R.id.homeButtonInfo);
		FormMyInfo info = (FormMyInfo) dialog();
		// Menu item 7 of my info opens the member list, and for a plain member a row opens that
		// member's details.
		info.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(7));
		row(dialog(), R.id.peopleManagerList, 0);
		assertTrue(dialog() instanceof FormPeopleShow);
		assertEquals("mgr", text(dialog(), R.id.peopleShowTextViewNick));
		assertEquals("组管理员", text(dialog(), R.id.peopleShowTextViewState));
	}
}
