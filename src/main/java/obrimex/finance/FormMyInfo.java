package obrimex.finance;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sinyuee.modules.net.Connect2CS;

import java.util.Timer;
import java.util.TimerTask;

public class FormMyInfo 
extends Dialog
implements MenuItem.OnMenuItemClickListener
{
	private ActHome ah;
	private RadioButton rbUser,rbGroup;
	private TextView tvUserId, tvUserNick, tvUserName, tvUserEmail, tvUserPhone,
	tvUserRoom, tvUserLimits, tvUserCreateDate, tvUserComment;
	private TextView tvGroupId, tvGroupName, tvGroupAddr, tvGroupBuildDate,
	tvGroupComment, tvGroupPeopleNum, tvGroupShareState;
	private Button btnClose;
	private FormMessageBox fmb;
	public FormMyInfo(ActHome context) 
	{
		super(context);
		ah=context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.form_info);
		rbUser=(RadioButton)findViewById(R.id.infoRadioButtonUser);
		rbGroup=(RadioButton)findViewById(R.id.infoRadioButtonGroup);
		tvUserId=(TextView)findViewById(R.id.infoTextViewUserId);
		tvUserNick=(TextView)findViewById(R.id.infoTextViewUserNick);
		tvUserName=(TextView)findViewById(R.id.infoTextViewUserName);
		tvUserEmail=(TextView)findViewById(R.id.infoTextViewUserEmail);
		tvUserPhone=(TextView)findViewById(R.id.infoTextViewUserPhone);
		tvUserRoom=(TextView)findViewById(R.id.infoTextViewUserRoom);
		tvUserLimits=(TextView)findViewById(R.id.infoTextViewUserLimits);
		tvUserCreateDate=(TextView)findViewById(R.id.infoTextViewUserCreateDate);
		tvUserComment=(TextView)findViewById(R.id.infoTextViewUserComment);
		tvGroupId=(TextView)findViewById(R.id.infoTextViewGroupId);
		tvGroupName=(TextView)findViewById(R.id.infoTextViewGroupName);
		tvGroupAddr=(TextView)findViewById(R.id.infoTextViewGroupAddr);
		tvGroupBuildDate=(TextView)findViewById(R.id.infoTextViewGroupBuildDate);
		tvGroupComment=(TextView)findViewById(R.id.infoTextViewGroupComment);
		tvGroupPeopleNum=(TextView)findViewById(R.id.infoTextViewGroupPeopleNum);
		tvGroupShareState=(TextView)findViewById(R.id.infoTextViewGroupShareState);
		btnClose=(Button)findViewById(R.id.infoButtonClose);
		btnClose.setOnClickListener(clickListener);
		rbGroup.setOnCheckedChangeListener(checkListener);
		rbUser.setOnCheckedChangeListener(checkListener);
		
		// The message box shares clickListener. Its OK and Cancel buttons are handled below, and
		// getEventId() tells which question was answered.
		fmb=new FormMessageBox(ah, clickListener);
		showUserInfo();
	}	
	View.OnClickListener clickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.infoButtonClose:
				// The message box is a separate dialog, so it is closed here as well.
				if(fmb.isShowing())
					fmb.cancel();
				FormMyInfo.this.cancel();
				break;
			case R.id.messageBoxButtonOK:
				fmb.cancel();
				// Event ids are set by exitGroup and onMenuItemClick: 1 confirms the exit, 2 picks
				// a new manager first, 12 exits before creating a new group.
				if(fmb.getEventId()==1)	//confirm if user want to exit the group.
				{
					fmb.showMessageBox(null, "正在退出...", ProgressDialog.STYLE_SPINNER);
					// The network calls run on the Timer thread. Results go back through handler,
					// because the dialogs may only be closed on the thread that built them.
					new Timer().schedule(new TimerTask()
					{
						@Override
						public void run() 
						{
							// The group is deleted while myUser.groupID still holds the old id. It
							// must run before the reset below sets it to -1.
							if(ah.groupUsers.size() == 1 && ah.myUser.limits==1)//only one person in this group,delete it.
								NetClient.delete_group(ah.myUser.groupID, ActHome.uid, ActHome.pwd);
							
							Connect2CS nc = NetClient.update_user_gid_limit(ah.myUser.nick, -1, -1, ActHome.uid, ActHome.pwd);	//set myUser state to default so that can join another group.
							if(nc.hasNext())
							{
								ah.myUser.groupID = -1;
								ah.myUser.limits = -1;
								handler.sendEmptyMessage(0);
							}
							else	//sending exit group request failed. 
								handler.sendEmptyMessage(1);
						}						
					}, 50);
				}
				else if(fmb.getEventId()==2) //choose a new group manager.
				{
					new FormMyInfoGroupManager(ah,true,FormMyInfo.this).show();
				}
				else if(fmb.getEventId()==12)	//exit a group by clicking on the menu button.
				{
					exitGroup();
				}
				break;
			case R.id.messageBoxButtonCancel:
				fmb.cancel();
				break;
			}
		}		
	};
	/**
	 * This handler is created during construction, so it is bound to the thread that built this
	 * dialog. 0 means the exit succeeded; any other value means it failed.
	 */
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what==0)	//send exit request successfully.
			{
				FormMyInfo.this.cancel();	
				fmb.cancel();
			}
			else	//sending exit group request failed.
				fmb.showMessageBox(null, "很抱歉，您的请求退出失败了。", null, ProgressDialog.STYLE_SPINNER);
		}		
	};
	CompoundButton.OnCheckedChangeListener checkListener= new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			if(buttonView==rbUser)
			{
				// Checking the other button false fires this listener again. The isChecked test
				// makes those unchecking callbacks do nothing.
				if(rbUser.isChecked())
				{
					rbGroup.setChecked(false);
					showUserInfo();
				}
			}
			else if(buttonView==rbGroup)
			{
				// Only limits 1 (manager) and 2 (member) may view the group.
				if(ah.myUser.limits>0 && ah.myUser.limits<3)//user is the group member,then he can view the group information.
				{	
					if(rbGroup.isChecked())
					{
						rbUser.setChecked(false);
						showGroupInfo();
					}
				}
				else
				{
					fmb.showMessageBox(null, "查看组的信息需要是该组的成员！", null, ProgressDialog.STYLE_SPINNER);
					rbGroup.setChecked(false);
				}
			}
		}		
	};	
	public void showUserInfo()
	{
		findViewById(R.id.infoLinearLayoutUser).setVisibility(View.VISIBLE);
		findViewById(R.id.infoLinearLayoutGroup).setVisibility(View.GONE);
		tvUserId.setText(String.valueOf(ah.myUser.id));
		tvUserNick.setText(ah.myUser.nick);
		tvUserName.setText(ah.myUser.name);
		tvUserEmail.setText(ah.myUser.email);
		tvUserRoom.setText(ah.myUser.room);
		tvUserPhone.setText(ah.myUser.phone);
		tvUserLimits.setText(getLimitsState(ah.myUser.limits));
		tvUserComment.setText(ah.myUser.comment);
		tvUserCreateDate.setText(ah.myUser.expiryDate);
	}	
	public void showGroupInfo()
	{
		findViewById(R.id.infoLinearLayoutUser).setVisibility(View.GONE);
		findViewById(R.id.infoLinearLayoutGroup).setVisibility(View.VISIBLE);
		tvGroupId.setText(String.valueOf(ah.myGroup.id));
		tvGroupName.setText(ah.myGroup.name);
		tvGroupAddr.setText(ah.myGroup.addr);
		tvGroupBuildDate.setText(ah.myGroup.buildDate);
		tvGroupComment.setText(showGroupComment(ah.myGroup.comment));
		tvGroupPeopleNum.setText(ah.groupUsers.size()+"人");
		tvGroupShareState.setText(showShareState(ah.myGroup.comment)?"已共享本组当月账单":"未共享本组任何账单");
	}
	/**
	 * check if the group is sharing his record to others.
	 * comment must contain "#0x100100#" with 'Y' at index 10, like this:
	"#0x100100#YBasic /nPoint description"
	*/
	public static boolean showShareState(String comment)
	{
		// The 10-character marker must open the comment: index 10 is then the first character
		// after it, and a 'Y' there means the group shares its bills. A null comment throws.
		if(comment.indexOf("#0x100100#")!=-1 && comment.charAt(10)=='Y')	//group is sharing his record.
			return true;
		else
			return false;
	}
	/**
	 * we regard the group comment containing #0x100100# as special meaning.
	 * example: 
	"#0x100100#YBasic /nPoint description"
	 * @param comment the group comment
	 * @return If this group's comment is common,function will return this comment.If this group comment contains "#0x100100#",
	 * the function will return the content from index 20 on. 
	 */
	public static String showGroupComment(String comment)
	{
		// Everything before index 20 is treated as a header and dropped. A marked comment shorter
		// than 20 characters throws StringIndexOutOfBoundsException.
		if(comment.indexOf("#0x100100#")!=-1)
			return comment.substring(20);
		else
			return comment;
	}	
	/**
	 * exit the current group.
	 */
	private void exitGroup()
	{
		// Branch order matters. A manager (limits 0 or 1) with other members must hand over first.
		// The sole manager's exit also deletes the group.
		if(ah.groupUsers.size()>1 && ah.myUser.limits<=1)	//if other people exist in this group,we wouldn't let the manager exit except specify a new manager.
		{
			fmb.showMessageBox("警告", "你是该组的管理员，在你退出前请指定一位成员为管理员，然后你才能退出。", null, null, 2);//2 for choosing a new manager.
		}
		else if(ah.groupUsers.size()==1 && ah.myUser.limits==1)
		{
			fmb.showMessageBox("警告", "你是该组的创建者，如果你退出了，这个组也将被删除（不会删除浏览过的历史账单），你确定要退出么?", "退出", null, 1); //1 for confirm exit this group.
		}
		else if(ah.myUser.limits>=3 || ah.myUser.limits<1)	//we wouldn't let the user to exit the group if he is waiting for reviewing or have not joined in any group.
		{
			fmb.showMessageBox(null, "你还没有加入成功任何组，无法退出!", null, ProgressDialog.STYLE_SPINNER);
		}
		else	//normal member.
		{
			fmb.showMessageBox("警告", "如果选择退出，你将不再是该组的成员，如果想再加入，需要重新申请，请慎重操作?", "退出", null, 1);
		}
	}
	/**
	 * Maps the limits codes 0 to 5: super admin, group manager, member, applying, review failed,
	 * removed. Any other value, such as -1, means no group.
	 */
	public static String getLimitsState(int limit)
	{
		String str = "未找到组";
		switch(limit)
		{
		case 0:	str = "超级管理员"; break;
		case 1:	str = "组管理员"; break;
		case 2:	str = "组成员"; break;
		case 3:	str = "申请加入中"; break;
		case 4:	str = "审核失败"; break;
		case 5:	str = "被剔除"; break;
		}
		return str;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The third argument sets the display order. The second is the item id that
		// onMenuItemClick switches on.
		menu.add(1, 2, 1, "编辑信息").setOnMenuItemClickListener(this);
		menu.add(1, 3, 5, "修改密码").setOnMenuItemClickListener(this);
		menu.add(1, 4, 3, "搜索组").setOnMenuItemClickListener(this);
		menu.add(1, 5, 7, "新建组").setOnMenuItemClickListener(this);
		menu.add(1, 6, 4, "编辑组").setOnMenuItemClickListener(this);
		if(ah.myUser.limits==1)	//user is a group manager.
			menu.add(2, 7, 2, "管理成员").setOnMenuItemClickListener(this);
		else
			menu.add(2, 7, 2, "查看成员").setOnMenuItemClickListener(this);
		menu.add(2, 8, 6, "退出该组").setOnMenuItemClickListener(this);
		return true;
	}
	public boolean onMenuItemClick(MenuItem item)
	{
		switch(item.getItemId())
		{
		case 2:	//edit user info.		
			new FormMyInfoUserEdit(ah,this).show();
			break;
		case 3:	//change password.
			new FormMyInfoUserPwd(ah).show();
			break;
		case 4:	//search a group.
			this.cancel();
			new FormSearchGroup(ah).show();
			break;
		case 5:	//new a group.
			// A user belongs to only one group, so members must leave first. Event 12 then leads
			// to exitGroup.
			if((ah.myUser.limits==1 || ah.myUser.limits==2))	//only one group user can belong to.
				fmb.showMessageBox(null, "目前只支持一个用户加入到一个组，如果你要新建自己的组，必须先退出现在所在的组，确定要退出该组么？", "确定", "取消", 12);//12 for exiting the group first.
			else
			{
				new FormMyInfoGroupEdit(ah,this,true).show();
				this.cancel();
			}
			break;
		case 6:	//edit group info. 
			if(ah.myUser.limits==1)	//limits 1 indicates the group manager.
			{
				new FormMyInfoGroupEdit(ah,this,false).show();
			}
			else
				fmb.showMessageBox(null, "很抱歉，只有管理员才可以操作此项.", null, ProgressDialog.STYLE_SPINNER);
			break;
		case 7:	//manage group user.
			if(ah.myUser.limits==1 || ah.myUser.limits==2)	//manager and normal group member both can view the user list.
				new FormMyInfoGroupManager(ah, false,null).show();
			else
				fmb.showMessageBox(null, "很抱歉，你现在还没有权限操作此项内容。", null, ProgressDialog.STYLE_SPINNER);
			break;
		case 8:
			exitGroup();
			break;
		}
		// Returning false lets the menu's normal item handling continue.
		return false;
	}	
}
