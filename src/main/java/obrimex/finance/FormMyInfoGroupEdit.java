/*
 * Provides a dialog for either creating a new group or editing the current one in ah.myGroup, with
 * fields for name, address, comment and a share flag. The OK button checks the name and shows a
 * progress box. It then runs the network call on a one-shot Timer thread and posts result codes to
 * a Handler, which updates the UI. After a successful insert, the code logs in again and rebuilds
 * the activity's group, member lists and current user from the login reply. The message box routes
 * its buttons back into the same click listener.
 */
package obrimex.finance;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sinyuee.modules.net.Connect2CS;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FormMyInfoGroupEdit extends Dialog{
	/**
	 * Host activity whose shared fields (myGroup, myUser, groupUsers, groupUsers0, recordList)
	 * this dialog reads and replaces.
	 */
	private ActHome ah;
	private boolean isAdd;
	private FormMyInfo fmi;
	
	private EditText etName;
	private EditText etAddr;
	private EditText etComment;
	private CheckBox cbShare;
	private Button btnOk;
	private Button btnCancel;
	private Button btnClose;
	
	private boolean isShared=false;
	
	/**
	 * Reply of the latest network call; it is written on the timer thread and then read by the
	 * handler, so each message code must follow the call whose reply it expects.
	 */
	Connect2CS nc;
	ClassGroup cg;
	View.OnClickListener clickListener =new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.infoGroupButtonOk:
				// An empty name shows a box with event id 0, so its OK only closes the box and the
				// editor stays open.
				if(etName.getText() == null || etName.getText().length()<=0){
					fmb.showMessageBox(null, "组名称不能为空!", null, 0);
					break;
				}else if(isAdd){
					fmb.showMessageBox(null, "正在增加新组数据", 0);
					cg=new ClassGroup(0, etName.getText().toString(), 
							etAddr.getText().toString(), SystemManager.getCurrentTime(), SystemManager.getCurrentTime(), 0, etComment.getText().toString());
					// The share checkbox picks a Y or N marker prepended to the comment;
					// FormMyInfo.showGroupComment and showShareState read the text back in the
					// constructor.
					if(cbShare.isChecked()){
						cg.comment="#0x100100#Y000000000"+cg.comment;
						isShared = true;
					}else{
						cg.comment="#0x100100#N000000000"+cg.comment;
						isShared = false;
					}
					// The one-shot Timer moves the network call off the UI thread after 50 ms, and
					// run cancels it so its thread ends after this single task.
					final Timer timer=new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							nc=NetClient.insert_group(cg, ActHome.uid, ActHome.pwd);
							// The insert counts as successful only when the reply's first int is
							// positive; message 2 then shows the re-login text, and message 3
							// parses the login reply, while any other result posts 5.
							if(nc.hasNext() && nc.nextInt()>0){
								handler.sendEmptyMessage(2);
								nc=NetClient.login(ah.myUser.nick,
										UtilSmart.getObriMexEncode(ah.myUser.password));
								handler.sendEmptyMessage(3);
								return;
							}
							handler.sendEmptyMessage(5);
						}
					}, 50);
					
					break;
				}else{
					// ah.myGroup is changed here, before the request is sent, so it holds the
					// edited values whichever way the update ends.
					fmb.showMessageBox(null, ah.getString(R.string.submit_update_data), 0);
					if(cbShare.isChecked()){
						ah.myGroup.comment="#0x100100#Y000000000"+etComment.getText().toString();
						isShared=true;
					}else{
						ah.myGroup.comment="#0x100100#N000000000"+etComment.getText().toString();
						isShared=false;
					}
					ah.myGroup.name=etName.getText().toString();
					ah.myGroup.addr=etAddr.getText().toString();
					
					final Timer timer=new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							nc = NetClient.update_group(ah.myGroup, ActHome.uid, ActHome.pwd);
							// This first hasNext call runs on the timer thread; message 0 checks
							// hasNext again on the handler side to decide success.
							nc.hasNext();
							handler.sendEmptyMessage(0);
						}
					}, 50);
				}
				break;
			case R.id.messageBoxButtonOK:
				fmb.cancel();
				// Event id 1 comes only from the successful-add message, so its OK also closes the
				// editor.
				if(fmb.getEventId()==1) //回到主画面
					cancel();
				break;
			case R.id.infoGroupEditButtonClose:
				if(fmb.isShowing())
					fmb.cancel();
				cancel();
				break;
			case R.id.messageBoxButtonCancel:
				fmb.cancel();
				break;
			case R.id.infoGroupButtonCancel:
				cancel();
				break;
			}
		}
	};
	private FormMessageBox fmb;
	
	/**
	 * isAdd chooses between blank fields and values taken from ah.myGroup, with the stored comment
	 * split back into text and share state.
	 */
	public FormMyInfoGroupEdit(ActHome context, FormMyInfo fmi, boolean isAdd){
		super(context);
		ah=context;
		this.isAdd=isAdd;
		this.fmi=fmi;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_info_group_edit);
		
		etName=(EditText)findViewById(R.id.infoGroupEditName);
		etAddr=(EditText)findViewById(R.id.infoGroupEditAddr);
		etComment=(EditText)findViewById(R.id.infoGroupEditComment);
		cbShare=(CheckBox)findViewById(R.id.infoGroupCheckBoxShare);
		btnOk=(Button)findViewById(R.id.infoGroupButtonOk);
		btnCancel=(Button)findViewById(R.id.infoGroupButtonCancel);
		btnClose=(Button)findViewById(R.id.infoGroupEditButtonClose);
		btnClose.setOnClickListener(clickListener);
		fmb=new FormMessageBox(ah, clickListener);
		btnOk.setOnClickListener(clickListener);
		btnCancel.setOnClickListener(clickListener);
		
		if(isAdd){
			etName.setText("");
			etAddr.setText("");
			etComment.setText("");
			cbShare.setChecked(false);
		}else{
			etName.setText(ah.myGroup.name);
			etAddr.setText(ah.myGroup.addr);
			etComment.setText(FormMyInfo.showGroupComment(ah.myGroup.comment));
			cbShare.setChecked(FormMyInfo.showShareState(ah.myGroup.comment));
		}
	}
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// On success this dialog closes and fmi redraws the group info from the
			// already-modified ah.myGroup.
			if(msg.what==0){
				if(nc.hasNext()){
					fmb.showMessageBox(null, "提交更新成功!", null, 0);
					cancel();
					fmi.showGroupInfo();
				}else
					fmb.showMessageBox(null, "提交更新失败!", null, 0);
			}else if(msg.what ==1){
				fmb.showMessageBox(null, "正在更新用户数据...", 0);
			}else if(msg.what == 2){
				fmb.showMessageBox(null, ah.getString(R.string.relogin), 0);
			}else if(msg.what == 3){
				// The login reply starts with an int that is read and discarded, then the group,
				// then the user list. Users whose limits are 0 to 2 become members, and any other
				// value goes to groupUsers0; for example limits 3 or -1 lands in groupUsers0.
				if(nc.hasNext()){
					nc.nextInt();
					ah.myGroup=ClassGroup.convert2Class(nc);
					ah.groupUsers=new ArrayList<>();
					ah.groupUsers0=new ArrayList<>();
					ah.recordList=new ArrayList<>();
					ArrayList<Object> userList=ClassUser.convert2ClassArray(nc);
					for(int i=0; i<userList.size(); i++){
						ClassUser cu=(ClassUser)userList.get(i);
						if(cu.limits<=2 && cu.limits>-1)
							ah.groupUsers.add(cu);
						else
							ah.groupUsers0.add(cu);
					}
					for(int i=0; i<ah.groupUsers.size(); i++){
						ClassUser cu=(ClassUser)ah.groupUsers.get(i);
						// The server copy of the current user, matched by nick, replaces myUser
						// but keeps the locally stored password.
						if(cu.nick.equals(ah.myUser.nick)){
							String tmp=ah.myUser.password;
							ah.myUser=cu;
							ah.myUser.password=tmp;
							break;
						}
					}
					// Event id 1 makes this box's OK close the editor as well.
					fmb.showMessageBox(null, "组添加成功，你可以使用本软件的所有功能了!", null, 1);
				}else
					fmb.showMessageBox(null, "组添加失败了，你可能得重新添加一下了!", null, 0);
			}else if(msg.what ==5){
				fmb.showMessageBox(null, "组添加失败了，你可能得重新添加一下了!", null, 0);
			}
		}
	};
}
