/*
 * Checks of rules the UI tests lean on: AdaptRecord.getSubTime's relative time labels, the
 * stability and spread of UtilSmart.getObriMexEncode, FormMyInfo's reading of group comments that
 * carry a share flag, and matching sharers by whole ids.
 */
package obrimex.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The rules the jobs rest on: relative times, the password encoding, the group comment flags, whole-id sharers. */
public class RulesTest extends AppDriver {

	@Test
	public void recordTimesReadRelativeUntilThreeDays() throws Exception {
		AdaptRecord ar = new AdaptRecord(RuntimeEnvironment.getApplication());
		Date now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2026/12/17 12:00:00");
		// Offsets from now: 30 s reads as just now, 5 min as minutes, 90 min floors to 1 hour and
		// 26 h to 1 day. Exactly 72 h is still 3 days, while 73 h falls back to the plain date.
		String[][] cases = { { "2026/12/17 11:59:30", "刚刚" }, { "2026/12/17 11:55:00", "5分钟前" },
			{ "2026/12/17 10:30:00", "1小时前" }, { "2026/12/16 10:00:00", "1天前" },
			{ "2026/12/14 12:00:00", "3天前" }, { "2026/12/13 11:00:00", "2026/12/13" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], ar.getSubTime(now, c[0]));
	}

	@Test
	public void passwordEncodingIsStableAndDistinct() {
		String a = UtilSmart.getObriMexEncode("secret");
		assertEquals(a, UtilSmart.getObriMexEncode("secret"));
		// The code is 16 upper-case characters and differs for a one-letter, case or length
		// change.
		assertEquals(16, a.length());
		assertEquals(a.toUpperCase(), a);
		String[] others = { "secreu", "Secret", "secret1", "pwmgr", "pwbob" };
		for (String o : others)
			assertNotEquals(o, a, UtilSmart.getObriMexEncode(o));
	}

	@Test
	public void groupCommentCarriesTheShareFlag() {
		// A comment with the '#...#' prefix holds the flag in the next character (Y means on), and
		// the shown comment is what follows the nine characters after it. A plain comment has no
		// flag, even when it starts with Y, and shows as it is.
		assertTrue(FormMyInfo.showShareState("#0x100100#Y000000000水电"));
		assertFalse(FormMyInfo.showShareState("#0x100100#N000000000水电"));
		assertFalse(FormMyInfo.showShareState("Y 普通说明"));
		assertEquals("水电", FormMyInfo.showGroupComment("#0x100100#Y000000000水电"));
		assertEquals("普通说明", FormMyInfo.showGroupComment("普通说明"));
	}

	@Test
	public void sharersAreMatchedByWholeIds() {
		int mgr = user("mgr", "老王", "");
		int g = group(mgr, "三楼");
		int other = mgr;
		// Adds users until one's id starts with mgr's digits but differs, for instance mgr 1 and
		// another 10. A sharer string of "10" then contains mgr's id as a prefix but not as a
		// whole id.
		while (!String.valueOf(other).startsWith(String.valueOf(mgr)) || other == mgr)
			other = user("u" + other, "路人", "");
		join(other, g, 2);
		service.users.get(other).name = "小石";
		int r = record(other, "油", 40, other, "" + other, now());
		ActHome ah = login("mgr");
		FormBill fb = bill(ah, R.id.homeButtonCurrentBill);
		touch(fb.findViewById(R.id.currentBillButtonSum));
		row(dialog(), R.id.sumListView, 0);
		// Neither the first sum row nor "my consume" may count the record for mgr, since its
		// sharer list holds only the other id.
		assertEquals("已消费0笔  总金额 0元", text(dialog(), R.id.sumCheckTextViewConsume));
		dialog().cancel();
		touch(fb.findViewById(R.id.currentBillButtonMyconsume));
		assertEquals(android.view.View.VISIBLE, ((FormRecord) dialog()).tvShowEmpty.getVisibility());
		fb.cancel();
		FormRecord book = book(ah);
		row(book, R.id.recordListViewContent, 0);
		click(R.id.messageBoxButtonCancel);
		Dialog edit = dialog();
		type(edit, R.id.recordModifyEditTextNum, "3");
		type(edit, R.id.recordModifyEditTextSinglePrice, "2.5");
		// Count 3 times unit price 2.5 gives 7.5. Saving keeps the sharer string as the single
		// whole id.
		assertEquals("7.5", text(edit, R.id.recordModifyTextViewTotalValue));
		click(edit, R.id.recordModifyButtonOk);
		waitBox("这笔账修改成功了!");
		assertEquals("" + other, service.records.get(r).sharePeople);
		assertEquals(7.5, service.records.get(r).totalValue, 0);
	}
}
