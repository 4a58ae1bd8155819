package obrimex.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.RadioButton;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.LocalDate;

/** Jobs 11 to 13: the current bill, the history bill, mailing the bill. */
public class BillJobsTest extends AppDriver {
	@Test
	public void currentBillShowsTotalsAndSettlement() {
		twoMembers();
		// 大米 (90) is paid by mgr and shared by both, 45 each; 油 (30) is paid and shared by bob
		// alone. So bob pays 30 and consumes 45 + 30 = 75, which leaves him owing mgr 75 - 30 =
		// 45, the figures asserted below.
		record(mgr, "大米", 90, mgr, mgr + "," + bob, now());
		record(bob, "油", 30, bob, "" + bob, now());
		ActHome ah = login("mgr");
		FormBill fb = bill(ah, R.id.homeButtonCurrentBill);
		assertEquals("当月账单查看", text(fb, R.id.currentBillTextViewMainTitle));
		assertEquals("三楼", text(fb, R.id.currentBillTextViewName));
		assertEquals("2人", text(fb, R.id.currentBillTextViewPeopleNum));
		assertEquals("2项", text(fb, R.id.currentBillTextViewInputNum));
		assertEquals("120元", text(fb, R.id.currentBillTextViewTotalValue));
		touch(fb.findViewById(R.id.currentBillButtonSum));
		Dialog sums = dialog();
		// Row 1 of the sums list opens bob's check, and row 0 further down opens mgr's, where the
		// same 45 appears from the receiving side.
		row(sums, R.id.sumListView, 1);
		assertEquals("小白", text(dialog(), R.id.sumCheckTextViewName));
		assertEquals("已付款1笔  总金额 30元", text(dialog(), R.id.sumCheckTextViewPay));
		assertEquals("已消费2笔  总金额 75元", text(dialog(), R.id.sumCheckTextViewConsume));
		assertEquals("本月少付款金额 45元", text(dialog(), R.id.sumCheckTextViewGetOrPay));
		assertEquals("小白 应该付给 老王45 元\n", text(dialog(), R.id.sumCheckTextViewMethods));
		row(sums, R.id.sumListView, 0);
		assertEquals("老王 可以从 小白 得到 45 元\n", text(dialog(), R.id.sumCheckTextViewMethods));
		// Each pair is a list button and the row count it must show. All has 2 records, mgr paid 1
		// (大米) and mgr consumed 1 (大米, since 油 is shared by bob alone).
		int[][] lists = { { R.id.currentBillButtonAll, 2 }, { R.id.currentBillButtonMyPay, 1 }, { R.id.currentBillButtonMyconsume, 1 } };
		for (int[] l : lists) {
			touch(fb.findViewById(l[0]));
			assertEquals(l[1], ((FormRecord) dialog()).lvContent.getAdapter().getCount());
		}
		((RadioButton) fb.findViewById(R.id.currentBillRadioButtonShare)).setChecked(true);
		// Ticking the share option brings only the unsupported-feature box, which must be
		// dismissed before going on.
		waitBox("不支持的功能！");
		click(R.id.messageBoxButtonOK);
		record(mgr, "水", 6, mgr, "" + mgr, now());
		// The record added on the service shows only after menu item 2 fetches the bill again: 3
		// items, and 120 + 6 = 126.
		fb.onMenuItemClick(new RoboMenuItem(2));
		waitFor("bill fetched again", () -> "3项".equals(text(fb, R.id.currentBillTextViewInputNum)));
		assertEquals("126元", text(fb, R.id.currentBillTextViewTotalValue));
	}

	/**
	 * Gives noon on the 10th of d's month, with a two-digit month, so every record lands well
	 * inside that month.
	 */
	private static String month(LocalDate d) {
		return String.format("%d-%02d-10 12:00:00", d.getYear(), d.getMonthValue());
	}

	@Test
	public void historyBillIsFetchedSavedAndBrowsed() {
		twoMembers();
		LocalDate last = LocalDate.now().minusMonths(1);
		// The only record is dated last month, the month the history bill opens on.
		record(mgr, "电费", 60, mgr, mgr + "," + bob, month(last));
		ActHome ah = login("mgr");
		FormBill fb = bill(ah, R.id.homeButtonHistoryBill);
		assertEquals("历史账单查看", text(fb, R.id.currentBillTextViewMainTitle));
		assertEquals(String.valueOf(last.getYear()), text(fb, R.id.currentBillButtonYear));
		assertEquals(String.valueOf(last.getMonthValue()), text(fb, R.id.currentBillButtonMonth));
		assertEquals("1项", text(fb, R.id.currentBillTextViewInputNum));
		// The fetched bill is saved under the user's nick, in a file named by the year followed by
		// the unpadded month number.
		assertTrue(new File(STORE + "/mgr/" + last.getYear() + last.getMonthValue() + ".smmi").exists());
		// Stepping forward from the last finished month is refused, so the month shown stays the
		// same.
		touch(fb.findViewById(R.id.currentBillButtonMonthAdd));
		assertEquals(String.valueOf(last.getMonthValue()), text(fb, R.id.currentBillButtonMonth));
		touch(fb.findViewById(R.id.currentBillButtonMonthSub));
		assertEquals(String.valueOf(last.minusMonths(1).getMonthValue()), text(fb, R.id.currentBillButtonMonth));
		// The earlier month has no records, and its count appears only once that fetch returns.
		waitFor("earlier month", () -> "0项".equals(text(fb, R.id.currentBillTextViewInputNum)));
		fb.cancel();
		// the saved copy is read back without the server
		service.stop();
		FormBill again = bill(ah, R.id.homeButtonHistoryBill);
		assertEquals("1项", text(again, R.id.currentBillTextViewInputNum));
		assertEquals("60元", text(again, R.id.currentBillTextViewTotalValue));
		touch(again.findViewById(R.id.currentBillButtonMonthSub));
		touch(again.findViewById(R.id.currentBillButtonMonthAdd));
		assertEquals("1项", text(again, R.id.currentBillTextViewInputNum));
	}

	@Test
	public void historyMonthIsClampedToTheLastFinishedMonth() {
		twoMembers();
		ActHome ah = login("mgr");
		// With the app's clock at January, the last finished month is December of the year before,
		// and a forward step cannot pass it.
		SystemManager.YEAR = 2027;
		SystemManager.MONTH = 1;
		FormBill fb = bill(ah, R.id.homeButtonHistoryBill);
		assertEquals("2026", text(fb, R.id.currentBillButtonYear));
		assertEquals("12", text(fb, R.id.currentBillButtonMonth));
		touch(fb.findViewById(R.id.currentBillButtonMonthAdd));
		assertEquals("2026", text(fb, R.id.currentBillButtonYear));
		assertEquals("12", text(fb, R.id.currentBillButtonMonth));
		fb.cancel();
		// With MONTH at 3 the last finished month is 2, and the month picked from the list is
		// expected to land there.
		SystemManager.MONTH = 3;
		FormBill march = bill(ah, R.id.homeButtonHistoryBill);
		click(march, R.id.currentBillButtonMonth);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("2027", text(march, R.id.currentBillButtonYear));
		assertEquals("2", text(march, R.id.currentBillButtonMonth));
		touch(march.findViewById(R.id.currentBillButtonMonthSub));
		assertEquals("1", text(march, R.id.currentBillButtonMonth));
		// settle waits until no box is on top, so each fetch finishes before the next step is
		// touched.
		settle();
		touch(march.findViewById(R.id.currentBillButtonMonthSub));
		settle();
		// Stepping back from January crosses into December of the year before.
		assertEquals("2026", text(march, R.id.currentBillButtonYear));
		assertEquals("12", text(march, R.id.currentBillButtonMonth));
	}

	@Test
	public void mailsTheBill() throws Exception {
		// GreenMail stands in as the SMTP server on port 25 of this machine, with an account for
		// the sender address.
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		mail.setUser("sender@mail.example", "sender@mail.example", "YOUR_MAIL_PASSWORD");
		mail.start();
		try {
			twoMembers();
			// Giving the manager an address on the service fills the mail form's recipient;
			// without it the last test's no-address path runs.
			service.users.get(mgr).email = "wang@home.example";
			record(mgr, "大米", 90, mgr, mgr + "," + bob, now());
			record(bob, "油", 30, bob, "" + bob, now());
			ActHome ah = login("mgr");
			FormBill fb = bill(ah, R.id.homeButtonCurrentBill);
			// Menu item 3 of the bill opens the mail form.
			fb.onMenuItemClick(new RoboMenuItem(3));
			waitFor("mail form", () -> dialog() instanceof FormSendEmail);
			Dialog send = dialog();
			// The subject is built from SystemManager's YEAR and MONTH and the group name.
			String title = SystemManager.YEAR + "年" + SystemManager.MONTH + "月份账单(三楼)";
			assertEquals(title, text(send, R.id.sendMailTextViewTitle));
			assertEquals("wang@home.example", text(send, R.id.sendMailTextViewEmails));
			click(send, R.id.sendEmailButtonSend);
			waitBox("邮件已经发送，注意查收!");
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("wang@home.example", got[0].getAllRecipients()[0].toString());
			assertEquals(title, got[0].getSubject());
			String body = (String) got[0].getContent();
			assertTrue(body, body.contains("组名: 三楼") && body.contains("小白 应该付给 老王45 元") && body.contains("油"));
			// 3.我付费的账单 and 4.我消费的账单 keep only what 老王 paid or shares
			String mine = body.substring(body.indexOf("3.我付费的账单"));
			// mine holds the body from section 3 onward, so 油, which mgr neither paid nor shares,
			// must not appear in it.
			assertTrue(mine, mine.contains("大米") && !mine.contains("油"));
			click(R.id.messageBoxButtonOK);
			// With the server stopped, a second send has to show the failure box.
			mail.stop();
			fb.onMenuItemClick(new RoboMenuItem(3));
			// The check dialog() != send makes the wait last until a new mail form appears, not
			// the old one.
			waitFor("mail form", () -> dialog() instanceof FormSendEmail && dialog() != send);
			click(R.id.sendEmailButtonSend);
			waitBox("邮件发送失败");
		} finally {
			mail.stop();
		}
	}

	@Test
	public void mailWithoutEmailOffersToEditUserInfo() {
		twoMembers();
		ActHome ah = login("mgr");
		FormBill fb = bill(ah, R.id.homeButtonCurrentBill);
		fb.onMenuItemClick(new RoboMenuItem(3));
		// mgr was registered with an empty email, so asking to mail brings the no-address prompt,
		// and OK on it opens the user edit form.
		waitBox("你还没有设置邮箱地址");
		click(R.id.messageBoxButtonOK);
		assertTrue(dialog() instanceof FormMyInfoUserEdit);
	}
}
