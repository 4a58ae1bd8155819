/*
 * A dialog for editing the signed-in account's profile: name, email, room, phone and comment, all
 * held on ah.myUser. The constructor fills the fields from myUser and connects the buttons and a
 * FormMessageBox to one shared click listener. OK requires a non-empty name and copies every field
 * into myUser. A one-shot Timer then sends myUser to the server away from the UI thread and posts
 * message 0 to the handler. The handler reports the outcome, and on success it closes the dialog
 * and asks the parent FormMyInfo to redraw.
 */
package obrimex.finance;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sinyuee.modules.net.Connect2CS;

import java.util.Timer;
import java.util.TimerTask;

/**************************************************
 *      function:栏目=我的信息=当前帐号=编辑
 *      features:显示框形式
 **************************************************/
public class FormMyInfoUserEdit extends Dialog{
	private ActHome ah;
	private TextView tvName;
	private TextView tvEmail;
	private TextView tvAddr;
	private TextView tvPhone;
	private TextView tvComment;
	private Button btnOk;
	private Button btnCancel;
	private Button btnClose;
	private Connect2CS nc;
	private FormMessageBox fmb;
	private FormMyInfo fmi;

	/**
	 * This one listener also gets the message box's buttons, because fmb is built with it. The
	 * switch therefore handles ids from both layouts.
	 */
	View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.infoUserEditButtonClose:
				// Closing also hides the message box, so no result or warning box is left on
				// screen after this dialog goes away.
				if(fmb.isShowing())
					fmb.cancel();
				cancel();
				break;
			case R.id.infoUserEditButtonOk:
				// Only the name is required, and whitespace counts as content. The other fields
				// may be empty and are sent as empty strings.
				if(tvName.getText()==null || tvName.getText().length()<=0){
					fmb.showMessageBox(null,"账单显示姓名不能为空!",null,0);
					break;
				}
				// From here on, myUser holds the edited values, whatever the server later replies.
				fmb.showMessageBox(null,ah.getString(R.string.submit_update_data),0);
				ah.myUser.name=tvName.getText().toString();
				ah.myUser.email=tvEmail.getText().toString();
				ah.myUser.room=tvAddr.getText().toString();
				ah.myUser.comment=tvComment.getText().toString();
				ah.myUser.phone=tvPhone.getText().toString();
				// The 50 ms delay moves the network call onto the timer's own thread, after the
				// progress box has been requested. The task cancels the timer first, so its thread
				// ends after this single run.
				final Timer timer=new Timer();
				timer.schedule(new TimerTask(){
					@Override
					public void run() {
						timer.cancel();
						// nc is written on the timer thread and read only in handleMessage, after
						// the message has been posted.
						nc=NetClient.update_user(ah.myUser, ActHome.uid, ActHome.pwd);
						// The handler tells an accepted reply from an empty one.
						handler.sendEmptyMessage(0);
					}
				},50);
				break;
			case R.id.infoUserEditButtonCancel:
				cancel();
				break;
			case R.id.messageBoxButtonOK:
				fmb.cancel();
				break;
			case R.id.messageBoxButtonCancel:
				fmb.cancel();
				break;
			}
		}
	};
	/**
	 * This Handler is created with the dialog and so runs handleMessage on that thread's Looper,
	 * normally the UI thread. That is why views can be touched here.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				if(nc.hasNext()){
					fmb.showMessageBox(null,"提交更新成功!",null,0);
					// cancel() closes only this edit dialog; the result box just shown is a
					// separate dialog and stays visible.
					cancel();
					// fmi may be null, since the constructor accepts it as is. In that case no
					// view is refreshed.
					if(fmi!=null)
						fmi.showUserInfo();
				}
				else
					fmb.showMessageBox(null,"提交更新失败!",null,0);
			}
		};
	};

	/**
	 * setContentView must come before the findViewById calls, or they find no views.
	 */
	public FormMyInfoUserEdit(ActHome context,FormMyInfo fmi) {
		super(context);
		ah=context;
		this.fmi=fmi;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_info_user_edit);

		btnOk=(Button)findViewById(R.id.infoUserEditButtonOk);
		btnCancel=(Button) findViewById(R.id.infoUserEditButtonCancel);
		btnClose=(Button)findViewById(R.id.infoUserEditButtonClose);
		tvName=(TextView)findViewById(R.id.infoUserEditEditTextName);
		tvEmail=(TextView)findViewById(R.id.infoUserEditEditTextEmail);
		tvAddr=(TextView)findViewById(R.id.infoUserEditEditTextAddr);
		tvPhone=(TextView)findViewById(R.id.infoUserEditEditTextPhone);
		tvComment=(TextView)findViewById(R.id.infoUserEditEditTextComment);
		tvName.setText(ah.myUser.name);
		tvEmail.setText(ah.myUser.email);
		tvAddr.setText(ah.myUser.room);
		tvPhone.setText(ah.myUser.phone);
		tvComment.setText(ah.myUser.comment);
		btnOk.setOnClickListener(clickListener);
		btnCancel.setOnClickListener(clickListener);
		btnClose.setOnClickListener(clickListener);
		fmb=new FormMessageBox(ah,clickListener);
	}
}
