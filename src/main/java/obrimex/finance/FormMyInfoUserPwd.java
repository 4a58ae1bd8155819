/*
 * A dialog that changes the current account's password. OK runs three checks in order, and the
 * first failure shows a message and stops. The checks are: the old password must equal
 * ah.myUser.password, the new one must be 3 to 17 characters long, and both new entries must
 * match. myUser.password is then set to the new value and sent with the whole user on a Timer
 * thread. A successful reply also replaces ActHome.pwd with the encoded new password. The handler
 * then either keeps the new password and closes, or puts the old one back.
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
 *      function:栏目=我的信息=当前帐号=修改密码
 *      features:显示框形式
 **************************************************/
public class FormMyInfoUserPwd extends Dialog{
	private ActHome ah;
	private TextView tvOld;
	private TextView tvNew;
	private TextView tvNew2;
	private Button btnOk;
	private Button btnCancel;
	private Button btnClose;
	/**
	 * Written on the timer thread and read in handleMessage once message 0 arrives.
	 */
	Connect2CS nc;
	private FormMessageBox fmb;

	View.OnClickListener clickListner=new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.infoUserPwdButtonClose:
				if(fmb.isShowing())
					fmb.cancel();
				cancel();
				break;
			case R.id.infoUserPwdButtonOk:
				//=检测旧密码
				if(tvOld.getText()==null || !tvOld.getText().toString().equals(ah.myUser.password)){
					fmb.showMessageBox(null,"输入原密码不正确!",null,0);
					break;
				}
				//=检查新密码字符长度有效性
				if(tvNew.getText().length()<3 || tvNew.getText().length()>=18){
					fmb.showMessageBox(null,"输入新密码长度应在3到18位之间",null,0);
					break;
				}
				//=检查两次输入新密码是否有效
				if(!tvNew2.getText().toString().equals(tvNew.getText().toString())){
					fmb.showMessageBox(null,"输入两次新密码不同，请重新输入",null,0);
					break;
				}
				//=提交新密码
				ah.myUser.password=tvNew.getText().toString();
				fmb.showMessageBox(null,"正在提交新密码...",0);
				new Timer().schedule(new TimerTask(){
					@Override
					public void run() {
						// The request still authenticates with the current ActHome.pwd. That value
						// changes only after the server accepts the new password.
						nc=NetClient.update_user(ah.myUser, ActHome.uid, ActHome.pwd);
						if(nc.hasNext()){
							ActHome.pwd=UtilSmart.getObriMexEncode(ah.myUser.password);
						}
						handler.sendEmptyMessage(0);
					}
				},50);
				break;
			case R.id.infoUserPwdButtonCancel:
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
	 * Either branch leaves myUser.password in line with the reply. On failure it goes back to the
	 * text in the old-password field, which the first check proved equal to the previous value.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				if(nc.hasNext()){
					ah.myUser.password=tvNew.getText().toString();
					fmb.showMessageBox(null,"密码更改成功!",null,0);
					cancel();
				}
				else{
					ah.myUser.password=tvOld.getText().toString();
					fmb.showMessageBox(null,"密码更改失败!",null,0);
				}
			}
		};
	};

	public FormMyInfoUserPwd(ActHome context) {
		super(context);
		ah=context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_info_user_pwd);

		btnOk=(Button)findViewById(R.id.infoUserPwdButtonOk);
		btnCancel=(Button) findViewById(R.id.infoUserPwdButtonCancel);
		tvOld=(TextView)findViewById(R.id.infoUserPwdEditTextOld);
		tvNew=(TextView)findViewById(R.id.infoUserPwdEditTextNew);
		tvNew2=(TextView)findViewById(R.id.infoUserPwdEditTextNew2);
		btnClose=(Button)findViewById(R.id.infoUserPwdButtonClose);
		btnClose.setOnClickListener(clickListner);
		btnOk.setOnClickListener(clickListner);
		btnCancel.setOnClickListener(clickListner);
		// All three fields start empty each time the dialog is built, so no password is
		// pre-filled.
		tvOld.setText("");
		tvNew.setText("");
		tvNew2.setText("");
		fmb=new FormMessageBox(ah,clickListner);
	}
}
