/*
 * Shows the group's members followed by its pending applicants in one list. When an admin (limits
 * 1) taps a row, a message box asks whether to remove a member (event 1), promote a member and
 * leave (event 3), or approve or reject an applicant (event 2). Users who are not admins can only
 * view people. The box buttons return to the click listener, which branches on the event id and
 * runs the server call on a one-shot Timer. The call updates ah's lists and posts Handler messages
 * that refresh the adapter or close dialogs. selectIndex and selectUser carry the tapped row from
 * the item click to the button click.
 */
package obrimex.finance;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sinyuee.modules.net.Connect2CS;

import java.util.Timer;
import java.util.TimerTask;

public class FormMyInfoGroupManager extends Dialog{
	private ListView lvList;
	private AdaptPeopleList apl;
	private Button btnClose;
	private FormMessageBox fmb;
	private Connect2CS nc;
	/**
	 * Index into groupUsers for a member row, or into groupUsers0 for an applicant row after
	 * subtracting the member count.
	 */
	private int selectIndex=0;
	private ClassUser selectUser=null;
	/**
	 * When true, tapping a member offers promote-and-leave, and applicant rows do nothing.
	 */
	private boolean isDelete=false;
	/**
	 * -1 by default and 2 after an approval, which picks the success text in message 0; each click
	 * resets it.
	 */
	private int state=-1;
	ActHome ah;
	private FormMyInfo fmi;
	
	View.OnClickListener clickListener =new View.OnClickListener() {
		public void onClick(View v) {
			state = -1;//初始状态
			switch (v.getId()) {
			case R.id.messageBoxButtonOK:
				fmb.cancel();
				if(fmb.getEventId()==1){	//提示是否移除成员
					// Members with limits 1 or less cannot be removed; the timer task checks
					// limits > 1 again before sending.
					if(((ClassUser)ah.groupUsers.get(selectIndex)).limits<=1){
						fmb.showMessageBox("警告", "你不能剔除自己!", null, 0);
					}else{
					fmb.showMessageBox(null, ah.getString(R.string.submit_update_data), 0);
					final Timer timer=new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							ClassUser cu=(ClassUser)ah.groupUsers.get(selectIndex);
							if(cu.limits>1){
								// Removal sends group -1 with limit 5, and the local entry is
								// dropped only when the reply has data.
								nc=NetClient.update_user_gid_limit(cu.nick, -1, 5, ActHome.uid, ActHome.pwd);
								if(nc.hasNext())
									ah.groupUsers.remove(selectIndex);
								handler.sendEmptyMessage(0);
							}
						}
					}, 50);
					}
					break;
				}else if(fmb.getEventId()==2){	//应许掺入新成员
					// Only applicants with limits 3 can be approved. Approval keeps their groupID,
					// sets limit 2 and moves them from groupUsers0 to the end of groupUsers.
					if(((ClassUser)ah.groupUsers0.get(selectIndex)).limits==3){
						fmb.showMessageBox(null, ah.getString(R.string.submit_update_data), 0);
						final Timer timer=new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								ClassUser cu=(ClassUser)ah.groupUsers0.get(selectIndex);
								if(cu.limits==3){
									nc=NetClient.update_user_gid_limit(cu.nick, cu.groupID, 2, ActHome.uid, ActHome.pwd);
									if(nc.hasNext()){
										cu.limits=2;
										ah.groupUsers.add(cu);
										ah.groupUsers0.remove(selectIndex);
									}
									state = 2;
									handler.sendEmptyMessage(0);
								}
							}
						}, 50);
					}
					break;
				}else if(fmb.getEventId()==3){
					fmb.showMessageBox(null, ah.getString(R.string.submit_update_data), 0);
					final Timer timer=new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							ClassUser cu=(ClassUser)ah.groupUsers.get(selectIndex);
							// Promotion goes first so the group keeps an admin before the current
							// user's own group and limits are cleared, and only once it is accepted.
							// Message 3 checks the last reply; nc stays null when nothing was sent.
							nc=null;
							if(cu.limits>1){
								nc=NetClient.update_user_gid_limit(cu.nick, cu.groupID, 1, ActHome.uid, ActHome.pwd);
								if(nc.hasNext()){
									cu.limits=1;
									handler.sendEmptyMessage(2);	//提示正在删除自己
									nc=NetClient.update_user_gid_limit(ah.myUser.nick, -1, -1, ActHome.uid, ActHome.pwd);
								}
							}
							// Message 3 is posted whether or not any request was made.
							handler.sendEmptyMessage(3);
						}
					}, 50);
				}
				break;
			case R.id.messageBoxButtonCancel:
				fmb.cancel();
				// For event 2 the second button means reject, while for events 1 and 3 it means
				// view.
				if(fmb.getEventId()==2){ //拒绝新成员加入
					if(((ClassUser)ah.groupUsers0.get(selectIndex)).limits==3){
						fmb.showMessageBox(null, ah.getString(R.string.submit_update_data), 0);
						final Timer timer=new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								ClassUser cu=(ClassUser)ah.groupUsers0.get(selectIndex);
								if(cu.limits==3){
									// Rejection sends group -1 with limit 4 and removes the
									// applicant locally only when the reply has data.
									nc=NetClient.update_user_gid_limit(cu.nick, -1, 4, ActHome.uid, ActHome.pwd);//拒绝加入申请
									if(nc.hasNext())
										ah.groupUsers0.remove(selectIndex);
									handler.sendEmptyMessage(0);
								}
							}
						}, 50);
					}
					break;
				}else if(fmb.getEventId()==1 || fmb.getEventId()==3){ //查看成员
					FormPeopleShow fp=new FormPeopleShow(ah, selectUser);
					fp.show();
					break;
				}
				break;
			case R.id.messageBoxButton3:
				fmb.cancel();
				// The third button views the person only for an applicant prompt.
				if(2==fmb.getEventId()){//查看成员
					FormPeopleShow fp=new FormPeopleShow(ah, selectUser);
					fp.show();
					break;
				}
				break;
			case R.id.messageBoxButton4:
				fmb.cancel();
				break;
			case R.id.peopleManagerButtonClose:
				if(fmb.isShowing())
					fmb.cancel();
				cancel();
				break;
			}
			
		}
	};
	
	public FormMyInfoGroupManager(ActHome context, boolean isDel, FormMyInfo fmi){
		super(context);
		ah=context;
		this.fmi = fmi;
		
		isDelete=isDel;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_people_manager);
		
		lvList=(ListView)findViewById(R.id.peopleManagerList);
		apl=new AdaptPeopleList(ah);
		// The adapter gets both lists, and onItemClick assumes the members come first, followed by
		// the applicants.
		apl.upateData(ah.groupUsers, ah.groupUsers0);
		lvList.setAdapter(apl);
		btnClose=(Button)findViewById(R.id.peopleManagerButtonClose);
		btnClose.setOnClickListener(clickListener);
		fmb=new FormMessageBox(ah, clickListener);
		
		state = -1;
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// With 3 members and 2 applicants, tapping which=4 gives selectIndex 4-3=1 in
				// groupUsers0.
				if(which<ah.groupUsers.size()){	//本组成员
					selectIndex=which;
					selectUser=(ClassUser)ah.groupUsers.get(which);
					// Only limits 1 gets the management prompts; everyone else just opens the
					// person view.
					if(ah.myUser.limits==1){	//管理员
						if(isDelete)
							fmb.showMessageBox("警告", 
									"确定提升"+selectUser.name+"为管理员, 并删除自己吗?", "提升并删除", "查看", "取消", 3);	
						else
							fmb.showMessageBox("警告", 
									"你想剔除成员"+selectUser.name, "剔除", "查看", "取消", 1);
					}else{	//不是管理员
						FormPeopleShow fp=new FormPeopleShow(ah, selectUser);
						fp.show();
					}
				}else if(!isDelete){	//不是删除
					selectIndex=which;
					selectIndex-=ah.groupUsers.size();
					selectUser=(ClassUser)ah.groupUsers0.get(selectIndex);
					if(ah.myUser.limits==1){	//管理员
						fmb.showMessageBox(null, "同意成员"+selectUser.name+"加入到组么?", "同意", "拒绝", "查看", "取消", 2);
					}else{	//不是管理员
						FormPeopleShow fp=new FormPeopleShow(ah, selectUser);
						fp.show();
					}
				}
			}
		});
	}
	
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				// On success the adapter reloads from the current lists, so changes the timer task
				// made to them become visible.
				if(nc.hasNext()){
					if(state==2){ //通过审核提示
						fmb.showMessageBox(null, "你已经审核通过该用户了的，赶紧通知下该成员重新登录下吧!", null, 0);
					}else{	//更改状态更新提示
						fmb.showMessageBox(null, "更改数据成功!", null, 0);
					}
					apl.upateData(ah.groupUsers, ah.groupUsers0);
					apl.notifyDataSetChanged();
				}else
					fmb.showMessageBox(null, "更改数据失败!", null, 0);
			}else if(msg.what ==3){
				fmb.cancel();
				// nc is null when no promotion was attempted. On success the current user is
				// cleared locally with groupID and limits set to -1, and both this dialog and
				// FormMyInfo close.
				if(nc!=null && nc.hasNext()){
					ah.myUser.groupID=-1;
					ah.myUser.limits=-1;
					cancel();
					fmi.cancel();
				}else
					fmb.showMessageBox(null, "更改数据失败!", null, 0);
			}else if(msg.what ==2){
				fmb.showMessageBox(null, "正在删除自己...", 0);
			}
		}
	};
	
}
