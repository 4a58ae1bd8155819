/*
 * Settings dialog for ActHome, where one click listener serves both this dialog's buttons and the
 * buttons of a FormMessageBox built with that same listener. The message box's event id tells the
 * listener which prompt an OK, Cancel, third or fourth button click came from. Logout and exit
 * first check ah.newRecords: when it is non-empty they close this dialog and ask for confirmation
 * under ids 6 or 5, otherwise they act at once. Logout rewrites the login config through
 * cancelAutoLogin, finishes ActHome, clears SystemManager.isRunning and starts ActStart, while
 * exit finishes ActHome and SystemManager.startAct.
 */
package obrimex.finance;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.DataInputStream;
import java.io.File;

/**
 * The app setting dialog
 *
 */
public class FormSet extends Dialog {
	private Button btnClearPwd, btnLogout, btnExit, btnHelp, btnCancelAutoLogin,
			btnAbout, btnClose;
	private ActHome ah;
	private FormMessageBox fmb;
	/**
	 * Confirmation event ids for the message box, distinct from id 1 (about choice) and id 2
	 * (update prompt) so the listener can tell the prompts apart.
	 */
	private final int MB_EXIT_OPTION = 5 , MB_LOGOUT_OPTION = 6;

	public FormSet(ActHome a) {
		super(a);
		ah = a;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_set);
		btnClearPwd = (Button) findViewById(R.id.setButtonClearPwd);
		btnLogout = (Button) findViewById(R.id.setButtonLogout);
		btnExit = (Button) findViewById(R.id.setButtonExit);
		btnHelp = (Button) findViewById(R.id.setButtonHelp);
		btnCancelAutoLogin = (Button) findViewById(R.id.setButtonCancelAutoLogin);
		btnAbout = (Button) findViewById(R.id.setButtonAbout);
		btnClose = (Button) findViewById(R.id.setButtonClose);

		btnClose.setOnClickListener(clickListener);
		btnLogout.setOnClickListener(clickListener);
		btnExit.setOnClickListener(clickListener);
		btnHelp.setOnClickListener(clickListener);
		btnClearPwd.setOnClickListener(clickListener);
		btnCancelAutoLogin.setOnClickListener(clickListener);
		btnAbout.setOnClickListener(clickListener);

		// Because the box shares clickListener, its button clicks come back into the same switch
		// below.
		fmb = new FormMessageBox(ah, clickListener);

	}

	// event id 1: "about" choice box, event id 2: update prompt
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Closes an open message box first so it does not stay on screen after the settings
			// dialog goes away.
			case R.id.setButtonClose:
				if (fmb.isShowing())
					fmb.cancel();
				FormSet.this.cancel();
				break;

			case R.id.messageBoxButtonOK:
				fmb.cancel();
				// The box is cancelled before the id is checked, and a follow-up box may then be
				// shown with id 0, which no branch handles, so its OK only closes it.
				if (fmb.getEventId() == 1) {
					// For the about prompt (id 1), OK, Cancel and the third button each open a
					// different help text taken from string resources.
					fmb.showMessageBox("软件介绍", ah
							.getString(R.string.string_help0), null, 0);
				} else if (fmb.getEventId() == 2) {
					ah.update_fuc();
					FormSet.this.cancel();
				} else if (fmb.getEventId() == MB_LOGOUT_OPTION) {
					cancelAutoLogin();
					ah.finish();
					SystemManager.isRunning = false;
					Intent it = new Intent(ah, ActStart.class);
					ah.startActivity(it);
				} else if (fmb.getEventId() == MB_EXIT_OPTION) {
					ah.finish();
					SystemManager.isRunning = false;
					if (SystemManager.startAct != null) {
						SystemManager.startAct.finish();
					}
				}
				break;
			case R.id.messageBoxButtonCancel:
				fmb.cancel();
				if (fmb.getEventId() == 1) {
					fmb.showMessageBox("功能说明", ah
							.getString(R.string.string_help1), null, 0);
				}
				break;
			case R.id.messageBoxButton3:
				fmb.cancel();
				if (fmb.getEventId() == 1) {
					fmb.showMessageBox("关于软件", ah
							.getString(R.string.string_about), null, 0);
				}
				break;
			// The fourth button only closes the box.
			case R.id.messageBoxButton4:
				fmb.cancel();
				break;

			case R.id.setButtonCancelAutoLogin:
				cancelAutoLogin();
				fmb.showMessageBox(null, "已取消自动登录!", null, 0);
				break;
			case R.id.setButtonAbout:
				fmb.showMessageBox("提示", "你想了解哪方面内容?", "简介", "功能", "关于",
						"取消", 1);
				break;
			case R.id.setButtonHelp:
				// Shows the update prompt (id 2) only when ActHome.update_ver is above 1.3; its OK
				// then calls ah.update_fuc.
				if (ActHome.update_ver > 1.3) {
					fmb.showMessageBox(null, "检测到新版本，是否立即更新?", null, null,
							2);
				} else {
					fmb.showMessageBox(null, "已经是最新的版本了。", null, 0);
				}
				break;
			case R.id.setButtonClearPwd:
				// The result of delete is not checked, so the success message shows even when
				// login.sf was absent.
				File rmf = new File(SystemManager.getCurrentUsePath()
						+ "/login.sf");
				rmf.delete();
				fmb.showMessageBox(null, "清除账号密码成功!", null, 0);
				break;

			case R.id.setButtonLogout:
				// The settings dialog is cancelled before any confirmation box appears, so the box
				// is shown on its own.
				FormSet.this.cancel();
				if (ah.newRecords.size() > 0) {
					fmb.showMessageBox(null, "后台还在提交你新增加的账目，如果现在注销有可能数据会丢失?",
							"强制注销", "等待", MB_LOGOUT_OPTION);
				} else {
					cancelAutoLogin();
					ah.finish();
					SystemManager.isRunning = false;
					Intent it = new Intent(ah, ActStart.class);
					ah.startActivity(it);

				}
				break;
			case R.id.setButtonExit:
				FormSet.this.cancel();
				if (ah.newRecords.size() > 0) {
					fmb.showMessageBox(null, "后台还在提交你新增加的账目，如果现在退出有可能数据会丢失?",
							"强制退出", "等待", MB_EXIT_OPTION);
				} else {
					ah.finish();
					SystemManager.isRunning = false;
					if (SystemManager.startAct != null) {
						SystemManager.startAct.finish();
					}
				}
				break;
			}
		}

	};

	/**
	 * Reads the remember flag from login.sf only if the file's first int equals
	 * SystemManager.VERSION; a mismatch or any read exception leaves it false. It then rewrites
	 * the config keeping that flag, passing false as the second flag, plus the current user's nick
	 * and password.
	 */
	private void cancelAutoLogin() {
		boolean isRemember = false;
		try {
			DataInputStream dis = SystemManager
					.getReadConfig("login.sf");
			int read = dis.readInt();
			// file format marker
			if (SystemManager.VERSION == read) {
				isRemember = dis.readBoolean();
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SystemManager.getWriteConfig(isRemember, false, ah.myUser.nick,
				ah.myUser.password);
	}
}
