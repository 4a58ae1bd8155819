/*
 * A dialog listing ClassRecord entries in a ListView through AdaptRecord. With editing enabled and
 * the user allowed, tapping a row opens a four-button box with event id 1; otherwise it opens
 * FormRecordShow straight away. The shared listener reads fmb.getEventId() to tell that box apart
 * from the id-10 delete confirmation. Deletion runs on a Timer thread, and the handler then drops
 * the row and redraws. The options menu offers refresh, a sum over checked records, and adding a
 * new record.
 */
package obrimex.finance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sinyuee.modules.net.Connect2CS;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**************************************************
 *      function:栏目=细账=显示形式
 *      features:用户查询其中一项记录详细信息
 **************************************************/
public class FormRecord extends Dialog implements MenuItem.OnMenuItemClickListener{
	private ArrayList<Object> recordList;
	private ArrayList<Object> users;
	private Button btnClose;
	private boolean isEnableEdit=false;
	public TextView tvShowEmpty;
	public ListView lvContent;
	public AdaptRecord adaptRecord;
	private ActHome ah;
	private FormMessageBox fmb;

	/**
	 * The box reuses the same four button ids for different prompts, so each case checks
	 * fmb.getEventId(). On event 1, OK opens the viewer, Cancel opens the editor, and button 3
	 * asks for delete confirmation. On event 10, OK carries out the delete.
	 */
	View.OnClickListener click=new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.messageBoxButtonOK:
				fmb.cancel();
				if(fmb.getEventId()==1 || fmb.getEventId()==2){
					new FormRecordShow(ah,(ClassRecord)recordList.get(selectIndex),users).show();
				}else if(fmb.getEventId()==10){
					// Only records with a server id above 0 can be deleted or changed. Any other
					// id gets the "still being submitted" notice instead.
					if(((ClassRecord)recordList.get(selectIndex)).id>0){
						fmb.showMessageBox(null,"正在删除数据...",0);
						final Timer timer=new Timer();
						timer.schedule(new TimerTask(){
							@Override
							public void run() {
								timer.cancel();
								Connect2CS nc=NetClient.delete_records(
									new int[]{((ClassRecord)recordList.get(selectIndex)).id},
									ActHome.uid,ActHome.pwd);
								// A delete counts as done only when the reply has a first int
								// greater than 0. An empty reply or a 0 is treated as failure.
								if(nc.hasNext() && nc.nextInt()>0){
									handler.sendEmptyMessage(0);
								}else
									handler.sendEmptyMessage(1);
							}},50);
					}else
						fmb.showMessageBox(null,"此数据系统后台还在提交，暂时还无法进行修改和删除。",null,0);
				}
				break;
			case R.id.messageBoxButtonCancel:
				fmb.cancel();
				if(fmb.getEventId()==1){
					if(((ClassRecord)recordList.get(selectIndex)).id>0){
						new FormRecordModify(ah,false,((ClassRecord)recordList.get(selectIndex)),adaptRecord).show();
					}else
						fmb.showMessageBox(null,"此数据系统后台还在提交，暂时还无法进行修改和删除。",null,0);
				}
				break;
			case R.id.messageBoxButton3:
				fmb.cancel();
				if(fmb.getEventId()==1)
					fmb.showMessageBox("警告","删除数据将不可恢复?",null,null,10);
				break;
			case R.id.messageBoxButton4:
				fmb.cancel();
				break;
			case R.id.recordButtonClose:
				if(fmb.isShowing())
					fmb.cancel();
				cancel();
				break;
			}
		}
	};
	/**
	 * Set by the row click and read later by the listener, the delete thread and the handler. All
	 * of them assume the list has not shifted in between.
	 */
	private int selectIndex=0;
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==0){
				// The row is removed while holding ah.newRecords' monitor, which other code can
				// take as well.
				synchronized(ah.newRecords){
					recordList.remove(selectIndex);
				}
				fmb.showMessageBox(null,"删除记录成功了!",null,0);
				adaptRecord.updateData(recordList,false);
				adaptRecord.notifyDataSetChanged();
				if(recordList.size()<=0)
					tvShowEmpty.setVisibility(View.VISIBLE);
				// The local copy of the current records is written only when ah.groupUsers has
				// exactly one entry.
				if(ah.groupUsers.size()==1)
					SystemManager.writeLocalCurrentRecords(ah);
			}else if(msg.what==1){
				fmb.showMessageBox(null,"删除记录失败了!",null,0);
			}
		}
	};
	public FormRecord(ActHome context,ArrayList<Object> records, ArrayList<Object> users,boolean enableEdit,boolean isShowTime) {
		super(context);
		ah=context;
		recordList=records;
		this.users=users;
		isEnableEdit=enableEdit;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_record);
		btnClose=(Button)findViewById(R.id.recordButtonClose);
		btnClose.setOnClickListener(click);
		tvShowEmpty=(TextView)findViewById(R.id.recordTextViewNull);
		fmb=new FormMessageBox(ah,click);
		lvContent=(ListView)findViewById(R.id.recordListViewContent);
		if(enableEdit)
			((TextView)findViewById(R.id.recordTextViewTopTitle)).setText("当月账本管理");
		else
			((TextView)findViewById(R.id.recordTextViewTopTitle)).setText("账本浏览");
		// A cache colour hint of 0 makes the list's scroll cache transparent, so the background
		// shows through while scrolling.
		lvContent.setCacheColorHint(0);
		flushData(isShowTime);
	}
	/**
	 * With a null or empty list, only the empty-state text is shown. No adapter or click listener
	 * is set, so adaptRecord stays null.
	 */
	private void flushData(boolean isShowTime){
		if(recordList!=null && recordList.size()>0){
			tvShowEmpty.setVisibility(View.GONE);
			adaptRecord=new AdaptRecord(ah);
			adaptRecord.updateData(recordList,isShowTime);
			lvContent.setAdapter(adaptRecord);
			lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
					selectIndex=index;
					// Editing is offered when it is enabled and the user is not a limits > 1 user
					// looking at someone else's record. For example, a user with limits 2 tapping
					// another user's record gets the viewer only.
					if(isEnableEdit && !(ah.myUser.limits>1 && ah.myUser.id!=((ClassRecord)recordList.get(selectIndex)).inputDataUserID)){
						fmb.showMessageBox("操作提示","你选择了第"+(index+1)+"条记录，可以进行以下操作。","查看","修改","删除","取消",1);
					}else {
						new FormRecordShow(ah,(ClassRecord)recordList.get(selectIndex),users).show();
					}
				}
			});
		}
		else
			tvShowEmpty.setVisibility(View.VISIBLE);
	}
	/************************************
	 *      function:   创建菜单
	 ***********************************/
	public boolean onCreateOptionsMenu(Menu menu){
		// The item ids 2, 3 and 4 are the values onMenuItemClick switches on.
		menu.add(0,2,1,"刷新").setOnMenuItemClickListener(this);
		menu.add(0,3,2,"统计").setOnMenuItemClickListener(this);
		menu.add(0,4,3,"增加").setOnMenuItemClickListener(this);
		return true;
	}
	private boolean[] sumIsChecked;
	private String[] sumNames;
	/************************************
	 *      function:   菜单响应函数
	 ***********************************/
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId()){
		case 2:
			cancel();
			ah.entryRecordsBook();
			break;
		case 3:
			if(recordList.size()>0){
				// Fresh arrays are made each time the sum dialog opens, so every box starts
				// unchecked. The checkbox callback writes into sumIsChecked by index.
				sumIsChecked=new boolean[recordList.size()];
				sumNames=new String[sumIsChecked.length];
				// With "##.##", 12.0 prints as 12, 12.5 as 12.5 and 3.456 as 3.46. At most two
				// decimals are kept, and no trailing zeros are added.
				DecimalFormat dd = new DecimalFormat("##.##");
				for(int i=0;i<recordList.size();i++){
					ClassRecord cr=(ClassRecord)recordList.get(i);
					sumNames[i]=(i+1)+" "+UtilSmart.trimStr(cr.name, 6)+" "+dd.format(cr.totalValue)+"元";
				}
				new AlertDialog.Builder(ah).setTitle("请选择要统计求和的记录").setMultiChoiceItems(sumNames,sumIsChecked,new DialogInterface.OnMultiChoiceClickListener(){
					@Override public void onClick(DialogInterface dialog, int which,boolean isc) {sumIsChecked[which]=isc;}
				}).setPositiveButton("确定",new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which) {
						double sum=0;
						int count=0;
						// This loop relies on recordList having the same size as when the arrays
						// were built, because sumIsChecked is indexed by the same i.
						for(int i=0;i<recordList.size();i++){
							if(sumIsChecked[i]){
								count++;
								ClassRecord cr=(ClassRecord)recordList.get(i);
								sum+=cr.totalValue;
							}
						}
						fmb.showMessageBox(null,"选中的"+count+"项相加结果为"+new DecimalFormat("##.##").format(sum)+"元","确定",0);
						dialog.dismiss();
					}}).setNegativeButton("取消",null).show();
			}
			else
				fmb.showMessageBox(null,"该月的账单是空的哦，暂时无法统计！",null,0);
			break;
		case 4://增加账单
			cancel();
			new FormRecordModify(ah,true,null,null).show();
			break;
		}
		// Returning false lets the dialog's normal menu handling carry on after this handler.
		return false;
	}
}
