/*
 * Tests for adding a record from the home screen and for the records book (FormRecord). They cover
 * entry checks, the computed total, background submission, the failure and exit prompts, and
 * viewing, editing and deleting rows. They also cover the book's menu. Most tests seed two members
 * with twoMembers() and records with record(...), log in, then check both the dialogs and
 * service.records.
 */
package obrimex.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import service.AARecordService;

/** Jobs 9 and 10: adding a record, and the records book. */
public class RecordJobsTest extends AppDriver {
	/**
	 * Opens the add form and fills name, unit price 12.5 and count 2. The form's total is then 25
	 * (12.5 × 2), which callers may assert.
	 */
	private Dialog fillRecord(ActHome ah) {
		touch(ah, R.id.homeButtonAdd);
		Dialog f = dialog();
		type(f, R.id.recordModifyEditTextName, "大米");
		type(f, R.id.recordModifyEditTextSinglePrice, "12.5");
		type(f, R.id.recordModifyEditTextNum, "2");
		return f;
	}

	@Test
	public void addsRecordFromHomeBeforeOpeningTheBook() {
		twoMembers();
		ActHome ah = login("mgr");
		touch(ah, R.id.homeButtonAdd);
		Dialog f = dialog();
		// An empty count must bring the all-fields-required box. The form is then cancelled and a
		// fresh one filled.
		type(f, R.id.recordModifyEditTextNum, "");
		click(f, R.id.recordModifyButtonOk);
		waitBox("都不能为空!");
		click(R.id.messageBoxButtonOK);
		f.cancel();
		f = fillRecord(ah);
		assertEquals("25", text(f, R.id.recordModifyTextViewTotalValue));
		assertEquals("老王", text(f, R.id.recordModifyTextViewPayUser));
		click(f, R.id.recordModifyButtonOk);
		// OK closes the form at once and the record is submitted from ah.newRecords in the
		// background. The test therefore waits until that queue is empty, the busy mark is hidden
		// and the service holds the record.
		assertFalse(f.isShowing());
		View busy = ah.findViewById(R.id.homeTextViewBackSubmitDataShow);
		waitFor("record submitted", () -> ah.newRecords.isEmpty() && busy.getVisibility() != View.VISIBLE && !service.records.isEmpty());
		AARecordService.Record r = service.records.values().iterator().next();
		assertEquals(25.0, r.totalValue, 0);
		// Sharers are stored as ids joined by commas, here both members.
		assertEquals(mgr + "," + bob, r.sharePeople);
		FormRecord book = book(ah);
		assertEquals(1, book.lvContent.getAdapter().getCount());
		// The book lists what the service returns, so its first record carries the stored id.
		assertEquals(r.id, ((ClassRecord) ah.recordList.get(0)).id);
	}

	@Test
	public void failedAddOffersToAddAgain() throws Exception {
		twoMembers();
		ActHome ah = login("mgr");
		// With no server the background add fails. OK on the retry prompt reopens the form with
		// the old entry, and the queue is left empty.
		service.stop();
		click(fillRecord(ah), R.id.recordModifyButtonOk);
		waitBox("添加 大米 不成功，是否重新添加?");
		click(R.id.messageBoxButtonOK);
		assertEquals("大米", text(dialog(), R.id.recordModifyEditTextName));
		assertTrue(ah.newRecords.isEmpty());
		service = AARecordService.start(80);
	}

	@Test
	public void leavingAsksWhileRecordsStillSubmit() throws Exception {
		twoMembers();
		ActHome ah = login("mgr");
		service.stop();
		try (ServerSocket silent = new ServerSocket(80, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			click(fillRecord(ah), R.id.recordModifyButtonOk);
			waitFor("busy mark", () -> ah.findViewById(R.id.homeTextViewBackSubmitDataShow).getVisibility() == View.VISIBLE);
			// Back while records are pending raises a warning, and Cancel keeps home open.
			ah.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
			waitBox("后台还在提交你新增加的账目");
			click(R.id.messageBoxButtonCancel);
			touch(ah, R.id.homeButtonSet);
			// Exit from settings warns of data loss. OK still finishes home and clears isRunning.
			click(R.id.setButtonExit);
			waitBox("如果现在退出有可能数据会丢失");
			click(R.id.messageBoxButtonOK);
			assertTrue(ah.isFinishing());
			assertFalse(SystemManager.isRunning);
		}
		service = AARecordService.start(80);
	}

	@Test
	public void viewsModifiesAndDeletesRecords() {
		twoMembers();
		record(mgr, "大米", 30, mgr, mgr + "," + bob, now());
		record(mgr, "油", 20, bob, "" + bob, now());
		ActHome ah = login("mgr");
		FormRecord book = book(ah);
		ListView lv = book.lvContent;
		assertEquals(2, lv.getAdapter().getCount());
		ClassRecord top = (ClassRecord) ah.recordList.get(0);
		// Tapping a row raises an options box. OK shows the record, Cancel opens the edit form and
		// the third button deletes. The box counts rows from 1, so row 0 reads as the first
		// record.
		row(book, R.id.recordListViewContent, 0);
		waitBox("你选择了第1条记录");
		click(R.id.messageBoxButtonOK);
		assertEquals(top.name, text(dialog(), R.id.recordShowTextViewName));
		row(book, R.id.recordListViewContent, 0);
		click(R.id.messageBoxButtonCancel);
		Dialog edit = dialog();
		assertEquals("修改这笔账", text(edit, R.id.recordModifyTextViewTitle));
		// The new unit price must give a stored total of 40.
		type(edit, R.id.recordModifyEditTextSinglePrice, "40");
		click(edit, R.id.recordModifyButtonOk);
		waitBox("这笔账修改成功了!");
		assertEquals(40.0, service.records.get(top.id).totalValue, 0);
		click(R.id.messageBoxButtonOK);
		row(book, R.id.recordListViewContent, 1);
		// The id is taken before deleting, since the list entry goes away with the record.
		int other = ((ClassRecord) ah.recordList.get(1)).id;
		click(R.id.messageBoxButton3);
		waitBox("删除数据将不可恢复?");
		click(R.id.messageBoxButtonOK);
		waitBox("删除记录成功了!");
		assertFalse(service.records.containsKey(other));
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void bookMenuSumsRefreshesAndAdds() {
		twoMembers();
		record(mgr, "大米", 30, mgr, mgr + "," + bob, now());
		record(mgr, "油", 20.5, bob, "" + bob, now());
		ActHome ah = login("mgr");
		FormRecord book = book(ah);
		// RoboMenuItem ids select the book's menu entries: 3 opens a multi-choice sum picker, 2
		// rebuilds the book as a new dialog and 4 opens the add form.
		book.onMenuItemClick(new RoboMenuItem(3));
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking both rows and confirming gives 30 + 20.5 = 50.5 in the result box.
		shadowOf(pick).clickOnItem(0);
		shadowOf(pick).clickOnItem(1);
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitBox("选中的2项相加结果为50.5元");
		click(R.id.messageBoxButtonOK);
		// A record put straight into the service shows only after refresh. Refresh yields a new
		// FormRecord, hence the wait for a dialog other than book.
		record(mgr, "水", 5, mgr, "" + mgr, now());
		book.onMenuItemClick(new RoboMenuItem(2));
		waitFor("refreshed book", () -> dialog() instanceof FormRecord && dialog() != book);
		assertEquals(3, ((FormRecord) dialog()).lvContent.getAdapter().getCount());
		((FormRecord) dialog()).onMenuItemClick(new RoboMenuItem(4));
		assertEquals("添加一笔账", text(dialog(), R.id.recordModifyTextViewTitle));
	}

	@Test
	public void membersEditOnlyTheirOwnRecords() {
		twoMembers();
		record(mgr, "大米", 30, mgr, mgr + "," + bob, now());
		record(bob, "油", 20, bob, "" + bob, now());
		ActHome ah = login("bob");
		FormRecord book = book(ah);
		// The row order is not assumed: mine is the index of the logged-in member's own record,
		// and the other row belongs to the manager.
		int mine = ((ClassRecord) ah.recordList.get(0)).inputDataUserID == bob ? 0 : 1;
		// Another member's record opens read-only as FormRecordShow straight away, while one's own
		// brings the options box.
		row(book, R.id.recordListViewContent, 1 - mine);
		assertTrue(dialog() instanceof FormRecordShow);
		row(book, R.id.recordListViewContent, mine);
		waitBox("可以进行以下操作");
	}
}
