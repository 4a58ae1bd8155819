/*
 * Runs the login screen. onStart posts a loading message that builds the login form, the message
 * box and a waiting-animation timer, then logs in at once when auto-login is set or shows the
 * form. startLogin checks the input and the network, and a one-shot Timer task performs the login
 * off the UI thread and reports back through the handler. A positive user id is turned into saved
 * config and session data before ActHome opens; failures show a message box whose OK reopens the
 * form.
 */
package obrimex.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.sinyuee.modules.net.Connect2CS;

import java.util.Timer;
import java.util.TimerTask;

public class ActStart extends Activity {	
	/**
	 * Handler message codes; Timer tasks post these so all view work runs on the handler's thread.
	 */
	private static final int H_LOADING_RES = 0x1010;
	private static final int H_SHOW_LOGIN_FORM = 0x1011;
	private static final int H_AUTO_LOGIN = 0x1012;
	private static final int H_SET_NETWORK = 0x1013;
	private static final int H_FLUSH_WAITING = 0x1014;
	private static final int MB_CONNECT_ERROR = 1;
	private static final int MB_HELP = 2;

	private FormMessageBox mbox;
	private FormLogin flogin;
	private Timer timer, timerAnimal;
	
	private ImageView iv;
	
	public String userNick;
	public String userPwd;	
	
	private boolean isStartConnecting = false;
	private Connect2CS cs;
	
	/**
	 * One listener serves the login form and every message box. Help boxes are reshown with event
	 * id 0, so their buttons match no case and only close them.
	 */
	public  View.OnClickListener clickListener = new View.OnClickListener(){
		 @Override
		 public void onClick(View v) {		  
			 switch(v.getId()){							
				case R.id.loginButtonRegist:
					new FormRegist(ActStart.this).show();
					break;				
				case R.id.loginButtonLogin:
					flogin.cancel();
					startLogin();
					break;
				case R.id.loginTextViewHome:					
					// The labels map in order to the OK, Cancel, third and fourth buttons handled
					// below.
					mbox.showMessageBox("提示", "你想了解哪方面内容?",
						 "简介", "功能", "关于", "取消", MB_HELP); 
					break;
					
				case R.id.messageBoxButtonOK:
					mbox.cancel();
					switch(mbox.getEventId()){
					case MB_CONNECT_ERROR:
						flogin.show();
						break;						
					}
					if (MB_HELP == mbox.getEventId())
						mbox.showMessageBox("软件介绍", getString(R.string.string_help0), null, 0);
					break;
				case R.id.messageBoxButtonCancel:
					mbox.cancel();
					if (MB_HELP == mbox.getEventId())
						mbox.showMessageBox("功能说明", getString(R.string.string_help1), null, 0);
					break;
				case R.id.messageBoxButton3:
					mbox.cancel();	
					if (MB_HELP == mbox.getEventId())
						mbox.showMessageBox("关于软件", getString(R.string.string_about), null, 0);
					break;
				case R.id.messageBoxButton4:
					mbox.cancel();					
					break;				
				default:
					break;
			 }
		 }
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case H_LOADING_RES:
				// onStart uses a null flogin to tell that this step has not run yet.
				iv = (ImageView) findViewById(R.id.mainImageViewWaiting);
				mbox = new FormMessageBox(ActStart.this, clickListener);
				flogin = new FormLogin(ActStart.this, clickListener);
				
				// Ticks every 300 ms after a 100 ms delay, but only posts a frame change while
				// isStartConnecting is true.
				timerAnimal = new Timer();
				timerAnimal.schedule(
					new TimerTask(){
						public void run() {
							if (isStartConnecting) 
								handler.sendEmptyMessage(H_FLUSH_WAITING); 
						}
					}, 100, 300);
				if (flogin.getAutoLogin()) {
					startLogin();
				} else 
					handler.sendEmptyMessage(H_SHOW_LOGIN_FORM);
				break;
			case H_SHOW_LOGIN_FORM:
				flogin.show();
				break;				
			case H_AUTO_LOGIN:			
				// The first int of the reply is the user id; any value of 0 or less is treated as
				// a wrong name or password.
				int id = cs.nextInt();
				if(id > 0){	
					System.out.println("login success!");
					SystemManager.getWriteConfig(flogin.getRemember(), flogin.getAutoLogin(), flogin.getName(), flogin.getPwd());					
					SystemManager.clearUri();
					SystemManager.setUri("usernick", userNick);
					SystemManager.setUri("userpwd", userPwd);
										
					ActHome.uid = id;
					ActHome.pwd = UtilSmart.getObriMexEncode(userPwd);
					if (cs.hasNext()) {
						// The group must be read before the user list because both consume cs in
						// order.
						SystemManager.setUri("group", ClassGroup.convert2Class(cs));
						SystemManager.setUriList(ClassUser.convert2ClassArray(cs));						
					}					
					
					setWaiting(false);
					// Cancels both timers so the animation stops before moving to ActHome; this
					// activity is not finished here.
					exitApp(false);					
					Intent intent = new Intent(ActStart.this, ActHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					setWaiting(false);
					mbox.showMessageBox(null, "输入的账号或密码有误，请重新输入!", null, MB_CONNECT_ERROR);
				}				
				break;				
			case H_SET_NETWORK:
				setWaiting(false);
				mbox.showMessageBox(null, "网络连接不正常，请检查下网络!", null, MB_CONNECT_ERROR);
				break;
			case H_FLUSH_WAITING:
				if (ivIndex == 1) {
					iv.setBackgroundResource(R.drawable.login_waiting1);
					ivIndex = 2;
				} else if (ivIndex == 2) {
					iv.setBackgroundResource(R.drawable.login_waiting2);
					ivIndex = 3;
				} else {
					iv.setBackgroundResource(R.drawable.login_waiting3);
					ivIndex = 1;
				}
				break;
			}
		}
	};
	
	private int ivIndex = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_main);
		SystemManager.initDevice(this);
		SystemManager.startAct = this;
		Connect2CS.isOpenDebug = true;
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// When SystemManager reports the app already running, jumps to ActHome and closes this
		// screen; otherwise it reloads only if no dialog is up and no login is running.
		if (SystemManager.isRunning) {
			Intent intent = new Intent(this, ActHome.class);
			startActivity(intent);
			finish();
		} else if (null == flogin || !(flogin.isShowing() || mbox.isShowing() || isStartConnecting)) 
			handler.sendEmptyMessage(H_LOADING_RES); 		
	}

	/**
	 * Passing true also finishes the activity and clears SystemManager.startAct; both paths cancel
	 * and null the timers, so repeated calls skip them.
	 */
	public void exitApp(boolean isTotal) {
		if (isTotal) {
			SystemManager.startAct = null;
			finish();
		}
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		if (null != timerAnimal) {
			timerAnimal.cancel();
			timerAnimal = null;
		}
	}
	
	public void startLogin() {		
		userNick = flogin.getName();
		userPwd = flogin.getPwd();
		// A null or empty name or password stops here with an error box, before any network check.
		if (null == userNick || 0 >= userNick.length() || null == userPwd || 0 >= userPwd.length()) {
			setWaiting(false);
			mbox.showMessageBox(null, "输入的帐户名和密码不能为空!", null, MB_CONNECT_ERROR);
			return;
		}
		boolean isNetWork = SystemManager.checkNetWorkStatus(ActStart.this);
		if (isNetWork) {
			setWaiting(true);
			timer = new Timer();
			// A one-shot task after 50 ms keeps the login call off the handler's thread.
			timer.schedule(new LoadingTimer(), 50);
		} else {
			setWaiting(false);
			mbox.showMessageBox(null, "无法连接到网络，请设置网络连接!", null, MB_CONNECT_ERROR);
		}
	}
	
	private void setWaiting(boolean isShow) {
		if (isShow) 
			iv.setVisibility(View.VISIBLE);
		else
			iv.setVisibility(View.INVISIBLE);
		this.isStartConnecting = isShow;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves the key unconsumed, so the system's own back handling still runs
		// after exitApp.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
			exitApp(true);
		return false;		
	}

	class LoadingTimer extends TimerTask {
		public void run() {
			// Runs on the Timer thread; cs reaches the handler through the posted message, and an
			// empty reply is reported as a network problem.
			cs = NetClient.login(userNick, UtilSmart.getObriMexEncode(userPwd));
            if (cs.hasNext())
                handler.sendEmptyMessage(H_AUTO_LOGIN);
			else
				handler.sendEmptyMessage(H_SET_NETWORK); 
		}
	}
}
