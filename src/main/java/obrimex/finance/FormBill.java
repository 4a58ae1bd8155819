/*
 * Shows one month of shared expense records for the user's group, either the current month or a
 * chosen past month, with totals, per-member settlement and filtered record lists. Button and menu
 * events set timerId and schedule a LoadingTimer. Its run fetches records or builds a mail report
 * on a timer thread, then posts a message that the handler processes on the thread that created
 * it, where the views are updated. showYear/showMonth hold the month whose records are loaded,
 * while showYear0/showMonth0 hold the month chosen in the history controls. getRecords copies the
 * chosen month over and loads it from a per-user cache file or the network; fetched past months
 * are written to that file for readLocalBill.
 */
package obrimex.finance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sinyuee.modules.net.Connect2CS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog that is also its own options-menu click listener; the refetch and email entries are
 * registered in onCreateOptionsMenu.
 */
public class FormBill extends Dialog
							implements MenuItem.OnMenuItemClickListener{

	/**
	 * Message codes. The same value is stored in timerId to tell LoadingTimer what to do, then
	 * sent to the handler so it knows which result to show.
	 */
	private static final int H_GROUPS = 0;
	private static final int H_RECORDS = 1;
	private static final int H_HISTORY = 2;
	private static final int H_CURRENT = 3;
	private static final int H_BUILDBILL = 4;
	/**
	 * Shared group list opened by the H_GROUPS message and closed once a group is confirmed.
	 */
	private FormShareGroupList fsgl;
	/**
	 * True for the current-month view, false for the history view; set by the constructor and read
	 * by the refetch menu entry to choose between H_CURRENT and H_HISTORY.
	 */
	private boolean isCurrentBill = true;
	private int currentList = 0;
	/**
	 * Year picker entries; entry i stands for year 2011 + i, so picking index 2 sets showYear0 to
	 * 2013.
	 */
	private static String[] listYears = {
		"2011年",
		"2012年",
		"2013年",
		"2014年",
		"2015年",
		"2016年",
	};
	/**
	 * Month picker entries; entry i stands for month i + 1.
	 */
	private static String[] listMonths = {
		"1月份",
		"2月份",
		"3月份",
		"4月份",
		"5月份",
		"6月份",
		"7月份",
		"8月份",
		"9月份",
		"10月份",
		"11月份",
		"12月份",
	};
	/**
	 * List kinds; currentList keeps the one last chosen.
	 */
	private final int LIST_SUM = 0;
	private final int LIST_ALL = 1;
	private final int LIST_CONSUME = 2;
	private final int LIST_PAY = 3;
	/**
	 * Result of the last select_records call, written on the timer thread and read by the handler
	 * after the message arrives.
	 */
	private Connect2CS nc;

	/**
	 * For the four list buttons, sets currentList and opens the matching list on ACTION_UP. The
	 * two month-step buttons swap their image on press and release, then step the chosen month and
	 * load it. Returning false leaves the event to the button's own handling.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(v.getId()){
			case R.id.currentBillButtonSum:
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					currentList = LIST_SUM;
					showList(currentList);
					break;
				}
				break;
			case R.id.currentBillButtonAll:
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					currentList = LIST_ALL;
					showList(currentList);
					break;
				}
				break;
			case R.id.currentBillButtonMyconsume:
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					currentList = LIST_CONSUME;
					showList(currentList);
					break;
				}
				break;
			case R.id.currentBillButtonMyPay:
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					currentList = LIST_PAY;
					showList(currentList);
					break;
				}
				break;
			// The Sub button moves one month earlier through calNextDate, and the Add button moves
			// one month later through calPreDate.
			case R.id.currentBillButtonMonthSub:
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnHistorySub.setBackgroundResource(R.drawable.next_month2);
					break;
				case MotionEvent.ACTION_UP:
					btnHistorySub.setBackgroundResource(R.drawable.next_month1);
					calNextDate();
					getRecords();
					break;
				}
				break;
			case R.id.currentBillButtonMonthAdd:
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnHistoryAdd.setBackgroundResource(R.drawable.pre_month2);
					break;
				case MotionEvent.ACTION_UP:
					btnHistoryAdd.setBackgroundResource(R.drawable.pre_month1);
					calPreDate();
					getRecords();
					break;
				}
				break;
			}
			return false;
		}
		
	};
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.messageBoxButton3:
				fmb.cancel();
				break;
			case R.id.messageBoxButtonCancel:
				// Event id 10 marks the question asked after a shared group is picked in ocl; for
				// that event this button opens the group details instead of only closing the box.
				if(fmb.getEventId() == 10){
					new FormGroupShow(ah,(ClassGroup)ah.shareGroups.get(selectGroupIndex)).show();
				}else{
					fmb.cancel();
				}
				break;
			case R.id.messageBoxButtonOK:
				fmb.cancel();
				// For event 10, the chosen group's records are loaded through H_RECORDS and the
				// group list is closed. Event 13 is the prompt to set an email address, raised
				// from the send-by-mail menu entry.
				if(fmb.getEventId() == 10){
					timerId = H_RECORDS;
					timer = new Timer();
					timer.schedule(new LoadingTimer(), 50);
					fsgl.cancel();
					fmb.showMessageBox(null,ah.getString(R.string.get_data), 0);
				}else if(fmb.getEventId() == 13){
					new FormMyInfoUserEdit(ah,null).show();
				}
				break;
			case R.id.currentBillButtonYear:
				AlertDialog.Builder b = new AlertDialog.Builder(ah);
				// The preselected row is the chosen year minus 2011, floored at 0; with showYear0
				// = 2013, row 2 is marked.
				b.setTitle("选择要查看的年份").setSingleChoiceItems(
						listYears, showYear0-2011 > 0 ? showYear0-2011 : 0, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showYear0 = 2011 + which;
								dialog.dismiss();
								// isDateOver may pull both year and month back to the last
								// finished month, so both buttons are refreshed after it.
								FormBill.this.isDateOver();
								btnHistoryYear.setText(String.valueOf(showYear0));
								btnHistoryMonth.setText(String.valueOf(showMonth0));
								FormBill.this.getRecords();
							}
						}).setNegativeButton("取消", null)
						.show();
				break;
			case R.id.currentBillButtonMonth:
				AlertDialog.Builder b1 = new AlertDialog.Builder(ah);
				b1.setTitle("选择要查看的月份").setSingleChoiceItems(
						listMonths, showMonth0 - 1 > 0 ? showMonth0 - 1 : 0, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which = 0 means January. isDateOver clamps before getRecords, so
								// the load uses the clamped month.
								showMonth0 = 1 + which;
								FormBill.this.isDateOver();
								FormBill.this.getRecords();
								dialog.dismiss();
								btnHistoryYear.setText(String.valueOf(showYear0));
								btnHistoryMonth.setText(String.valueOf(showMonth0));
							}
						}).setNegativeButton("取消", null)
						.show();
				break;
			case R.id.currentBillButtonClose:
				// The message box is a separate dialog, so it is closed here and does not stay on
				// screen after the bill closes.
				if(fmb.isShowing()){
					fmb.cancel();
				}
				FormBill.this.cancel();
				break;
			}
		}
	};
	/**
	 * Keeps the two radio buttons exclusive by unchecking the other one by hand. Choosing the
	 * personal bill redisplays its totals and re-enables the pay and consume lists; choosing the
	 * shared view only shows a not-supported message.
	 */
	CompoundButton.OnCheckedChangeListener checkListener = 
		new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			if(buttonView == rbMyInfo){
				if(rbMyInfo.isChecked()){
					rbShareInfo.setChecked(false);
					showSum();
					btnMyPay.setEnabled(true);
					btnMyConsume.setEnabled(true);
				}
			}else{
				if(rbShareInfo.isChecked()){
					rbMyInfo.setChecked(false);
					fmb.showMessageBox(null, "不支持的功能！", "确定", 0);
				}
			}
		}
	};
	private ActHome ah;
	private ArrayList<Object> shareRecords,shareUsers;
	public RadioButton rbMyInfo;
	public RadioButton rbShareInfo;
	private TextView tvTitle;
	private TextView tvMainTitle;
	private TextView tvGroupName;
	private TextView tvGroupPeopleNum;
	private TextView tvGroupPayCount;
	private TextView tvGroupTotalValue;
	private Button btnAll;
	private Button btnMyPay;
	private Button btnMyConsume;
	private Button btnSum;
	private Button btnHistoryAdd;
	private Button btnHistorySub;
	private Button btnHistoryYear;
	private Button btnHistoryMonth;
	private Button btnClose;
	private FormMessageBox fmb;
	public String myGroupName;
	private double myTotalSum = 0;
	public ArrayList<Object> myRecords,myUsers;
	public int showYear,showMonth,showYear0,showMonth0;
	
	/**
	 * Built with the no-argument Handler constructor, so messages are handled on the thread that
	 * built the dialog, where views may be touched. LoadingTimer runs on a Timer thread and only
	 * posts here.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case H_GROUPS:
				fmb.cancel();
				// A null list is reported as a failed fetch and an empty list as having no shared
				// groups; in both cases the view falls back to the personal bill.
				if(ah.shareGroups == null || ah.shareGroups.size()<=0){
					fmb.showMessageBox(
							null, 
							ah.shareGroups == null?
								"获取数据失败了，请重新获取下。":"目前还没有组共享他们的账单哦!",
							null, 0);
					rbShareInfo.setChecked(false);
					rbMyInfo.setChecked(true);
				}else{
					fsgl = new FormShareGroupList(ah,ah.shareGroups,ocl,FormBill.this);
					fsgl.show();
				}
				break;
			case H_CURRENT:
				fmb.cancel();
				// A false hasNext is treated as a failed fetch, and the previous records stay in
				// place.
				if(nc.hasNext()){
					myRecords = ClassRecord.convert2ClassArray(nc);
					// The fresh current-month records are also stored on the home activity.
					ah.recordList = myRecords;
					showSum();
				}else{
					fmb.showMessageBox(null, "获取数据失败了，请重新获取一下!", null, 0);
				}
				break;
			case H_BUILDBILL:
				fmb.cancel();
				new FormSendEmail(ah, title, content).show();
				break;	
			case H_HISTORY:
				fmb.cancel();
				if(nc.hasNext()){
					myRecords = ClassRecord.convert2ClassArray(nc);
					// The history response supplies only records; members and group name are taken
					// from the home activity's current group.
					myUsers = ah.groupUsers;
					myGroupName = ah.myGroup.name;
					
					// The cache file name is the year followed by the month with no separator,
					// e.g. 2012 and 3 give 20123.smmi, inside a folder named after the user's
					// nick.
					File file = new File(SystemManager.getCurrentUsePath()+"/"+
							ah.myUser.nick+"/"+showYear+showMonth+".smmi");
					
					// A failed write is only logged; the fetched records are still shown below.
					try {
						file.createNewFile();
						DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
						// header: magic, user and record type tags, version
						dos.writeInt(SystemManager.VERSION);
						dos.writeInt(NetClient.TYPE_USERS);
						dos.writeInt(NetClient.TYPE_RECORDS);
						dos.writeInt(3);
						
						// Users are written before records, tagged TYPE_USERS and TYPE_RECORDS, and
						// the group name comes last. readLocalBill reads them back in exactly this
						// order with the same tags.
						NetClient.writeObject(dos, myUsers, NetClient.TYPE_USERS);
						NetClient.writeObject(dos, myRecords, NetClient.TYPE_RECORDS);
						dos.writeUTF(myGroupName);
						
						dos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					showSum();
				}else{
					fmb.showMessageBox(null, "获取数据失败了，请重新获取一下!", null, 0);
				}
				break;
			case H_RECORDS:
				fmb.cancel();
				// Shared-group records go to shareRecords and leave myRecords untouched. The pay
				// and consume buttons are disabled because showShare offers only the sum and full
				// lists.
				if(nc.hasNext()){
					btnMyPay.setEnabled(false);
					btnMyConsume.setEnabled(false);
					shareRecords = ClassRecord.convert2ClassArray(nc);
					ClassGroup cg = 
						(ClassGroup)ah.shareGroups.get(selectGroupIndex);
					DecimalFormat dd = new DecimalFormat("##.##");
					tvGroupName.setText(cg.name);
					tvGroupPeopleNum.setText(shareUsers.size() + "人");
					tvGroupPayCount.setText(shareRecords.size() + "项");
					// DecimalFormat "##.##" prints at most two decimals with no trailing zeros,
					// e.g. 15.0 as 15 and 10/3 as 3.33.
					tvGroupTotalValue.setText(dd.format(getTotalSum(shareRecords)) + "元");
				}else{
					fmb.showMessageBox(null, "获取数据失败了，请重新获取一下!", null, 0);
				}
				break;
			}
		}
		
	};
	
	/**
	 * Mail subject and body. onMenuItemClick writes the header, the H_BUILDBILL branch of
	 * LoadingTimer appends the rest, and the handler passes both to FormSendEmail.
	 */
	private String title;
	private String content;
	
	/**
	 * Runs when a group is picked in the shared group list. It remembers the group's position for
	 * the H_RECORDS step and asks for confirmation with event id 10.
	 */
	AdapterView.OnItemClickListener ocl = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectGroupIndex = position;
			fmb.showMessageBox(null, "你已经选择查看这个组本月的账单信息?", "确定", "详细", "取消",10);
		}
	
	};

	/**
	 * users and records must be non-null, since showSum at the end reads their sizes. A current
	 * bill starts at SystemManager's month and hides the history bar; a history bill starts at the
	 * month before and hides the current-month parts.
	 */
	public FormBill(ActHome context
									,ArrayList<Object> users,ArrayList<Object> records
									,String groupName
									,boolean _isCurrentBill) {
		super(context);
		this.ah = context;
		this.isCurrentBill = _isCurrentBill;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.form_current_bill);
		
		rbMyInfo = (RadioButton)findViewById(R.id.currentBillRadioButtonMybill);
		rbShareInfo = (RadioButton)findViewById(R.id.currentBillRadioButtonShare);
		tvTitle = (TextView)findViewById(R.id.currentBillTextViewTitle);
		tvMainTitle = (TextView)findViewById(R.id.currentBillTextViewMainTitle);
		tvGroupName = (TextView)findViewById(R.id.currentBillTextViewName);
		tvGroupPeopleNum = (TextView)findViewById(R.id.currentBillTextViewPeopleNum);
		tvGroupPayCount = (TextView)findViewById(R.id.currentBillTextViewInputNum);
		tvGroupTotalValue = (TextView)findViewById(R.id.currentBillTextViewTotalValue);
		btnAll = (Button)findViewById(R.id.currentBillButtonAll);
		btnMyPay = (Button)findViewById(R.id.currentBillButtonMyPay);
		btnMyConsume = (Button)findViewById(R.id.currentBillButtonMyconsume);
		btnSum = (Button)findViewById(R.id.currentBillButtonSum);
		btnHistoryAdd = (Button)findViewById(R.id.currentBillButtonMonthAdd);
		btnHistorySub = (Button)findViewById(R.id.currentBillButtonMonthSub);
		btnHistoryYear = (Button)findViewById(R.id.currentBillButtonYear);
		btnHistoryMonth = (Button)findViewById(R.id.currentBillButtonMonth);
		btnClose = (Button)findViewById(R.id.currentBillButtonClose);
		
		btnAll.setOnTouchListener(touchListener);
		btnMyPay.setOnTouchListener(touchListener);
		btnMyConsume.setOnTouchListener(touchListener);
		btnSum.setOnTouchListener(touchListener);
		fmb = new FormMessageBox(context, clickListener);
		btnHistoryAdd.setOnTouchListener(touchListener);
		btnHistorySub.setOnTouchListener(touchListener);
		btnHistoryYear.setOnClickListener(clickListener);
		btnHistoryMonth.setOnClickListener(clickListener);
		btnClose.setOnClickListener(clickListener);
		
		myGroupName = groupName;
		myRecords = records;
		myUsers = users;
		
		if(isCurrentBill){
			showYear = SystemManager.YEAR;
			showMonth = SystemManager.MONTH;
			showYear0 = showYear;
			showMonth0 = showMonth;
			// Radio listeners are wired only for the current bill.
			rbMyInfo.setOnCheckedChangeListener(checkListener);
			rbShareInfo.setOnCheckedChangeListener(checkListener);
			tvMainTitle.setText("当月账单查看");
			findViewById(R.id.currentbillLinearLayoutHistory).setVisibility(View.GONE);
			tvTitle.setText(showYear + "年" + showMonth + "月账单");
			findViewById(R.id.currentBillImageViewCurrent).setVisibility(View.VISIBLE);
			findViewById(R.id.currentBillImageViewHistory).setVisibility(View.GONE);
		}else{
			
			tvMainTitle.setText("历史账单查看");
			initDate();
			findViewById(R.id.currentbillLinearLayoutCurrent).setVisibility(View.GONE);
			findViewById(R.id.currentbillLinearLayoutCurrent2).setVisibility(View.GONE);	
			findViewById(R.id.currentBillImageViewCurrent).setVisibility(View.GONE);
			findViewById(R.id.currentBillImageViewHistory).setVisibility(View.VISIBLE);
		}
		// Displays totals for the lists passed in without loading anything.
		showSum();
	}

	/**
	 * Starts the history view on the month before the current one, with January wrapping to
	 * December of the year before, so 2013/1 becomes 2012/12. The loaded and chosen months start
	 * equal, so getRecords does nothing until the user moves.
	 */
	private void initDate(){
		showYear = SystemManager.YEAR;
		showMonth = SystemManager.MONTH;
		if(showMonth == 1){
			showYear --;
			showMonth = 12;
		}else{
			showMonth --;
		}
		showYear0 = showYear;
		showMonth0 = showMonth;
		btnHistoryYear.setText(String.valueOf(showYear));
		btnHistoryMonth.setText(String.valueOf(showMonth));
	}
	/**
	 * Moves the chosen month one later, wrapping December to January of the next year, then clamps
	 * with isDateOver.
	 */
	private void calPreDate(){
		if(showMonth0 == 12){
			showYear0 ++;
			showMonth0 = 1;
		}else{
			showMonth0 ++;
		}
		isDateOver();
		btnHistoryYear.setText(String.valueOf(showYear0));
		btnHistoryMonth.setText(String.valueOf(showMonth0));
	}
	/**
	 * Moves the chosen month one earlier, wrapping January to December of the year before. January
	 * 2011 is the floor and leaves the date unchanged.
	 */
	private void calNextDate(){
		if(showMonth0 == 1){
			if(showYear0 == 2011){
				return;
			}
			showYear0 --;
			showMonth0 = 12;
		}else{
			showMonth0 --;
		}
		btnHistoryYear.setText(String.valueOf(showYear0));
		btnHistoryMonth.setText(String.valueOf(showMonth0));
	}
	/**
	 * Clamps the chosen month to the last finished month. In January, any chosen year from the
	 * current one on becomes December of last year. Otherwise, with SystemManager at 2013/5, a
	 * choice of 2013/4 or later becomes 2013/4 and returns true, even when it already was 2013/4;
	 * 2013/3 is left alone and returns false.
	 */
	private boolean isDateOver(){
		if(SystemManager.MONTH == 1 && showYear0 >= SystemManager.YEAR){
			showYear0 = SystemManager.YEAR - 1;
			showMonth0 = 12;
		}else if(showYear0 > SystemManager.YEAR
				|| (showYear0 == SystemManager.YEAR
						&& showMonth0 >= SystemManager.MONTH - 1)){
			showYear0 = SystemManager.YEAR;
			showMonth0 = SystemManager.MONTH - 1;
		}else{
			return false;
		}
		return true;
	}
	/**
	 * Does nothing when the chosen month is already loaded. Otherwise it commits the chosen month
	 * as loaded, then shows the cached file if readLocalBill succeeds, or starts an H_HISTORY
	 * fetch behind a loading message.
	 */
	private void getRecords() {
		if(showYear != showYear0 || showMonth != showMonth0){
			showYear = showYear0;
			showMonth = showMonth0;
			
			if(readLocalBill()){
				showSum();
			}else{
				timerId = H_HISTORY;
				timer = new Timer();
				timer.schedule(new LoadingTimer(), 50);
				fmb.showMessageBox(null,ah.getString(R.string.get_data), 0);
			}
		}
	}

	/**
	 * Uses the personal records while the personal view is selected or no shared records are
	 * loaded, re-checking the personal radio in the latter case; otherwise uses the shared
	 * records.
	 */
	private void showList(int currentList) {
		if(rbMyInfo.isChecked()
				|| shareRecords == null){
			if(shareRecords == null){
				rbShareInfo.setChecked(false);
				rbMyInfo.setChecked(true);
			}
			if(myRecords != null){
				showMy(currentList);
			}
		}else{
			showShare(currentList);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean readLocalBill() {
		File file = new File(SystemManager.getCurrentUsePath()+"/"+
				ah.myUser.nick+"/"+showYear+showMonth+".smmi");
		if(file.exists()){
			try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
				
				if(SystemManager.VERSION == dis.readInt())
					if(NetClient.TYPE_USERS == dis.readInt())
						if(NetClient.TYPE_RECORDS == dis.readInt())
							if(3 == dis.readInt()){
								myUsers = NetClient.readObject(dis, NetClient.TYPE_USERS);
								myRecords = NetClient.readObject(dis, NetClient.TYPE_RECORDS);
								myGroupName = dis.readUTF();
								dis.close();
								return true;
							}
								
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
				file.delete();
			}
		}
		
		return false;
	}

	/**
	 * Requires myUsers and myRecords to be non-null; the group name may be null.
	 */
	private void showSum() {
		DecimalFormat dd = new DecimalFormat("##.##");
		
		tvGroupName.setText(myGroupName);
		tvGroupPeopleNum.setText(myUsers.size() + "人");
		tvGroupPayCount.setText(myRecords.size() + "项");
		tvGroupTotalValue.setText(dd.format(getTotalSum(myRecords)) + "元");
	}

	/**
	 * Adds up the totalValue of every record and also leaves the result in myTotalSum; an empty
	 * list gives 0.
	 */
	private double getTotalSum(ArrayList<Object> records) {
		
		myTotalSum = 0;
		for(int i=0; i<records.size(); i++){
			myTotalSum += ((ClassRecord)records.get(i)).totalValue;
		}
		return myTotalSum;
	}

	/**
	 * Builds one ClassSum per user, counting what each paid and consumed. A record's cost is split
	 * evenly over the ids in its comma-separated sharePeople. Ids are matched with commas on both
	 * sides so 1 does not match 12: for sharePeople "1,12" and totalValue 30, users 1 and 12 each
	 * get 15.
	 */
	private ClassSum[] sum(ArrayList<Object> records,ArrayList<Object> users) {
		
		ClassSum[] cs = new ClassSum[users.size()];
		int i,j;
		ClassUser cu;
		ClassRecord cr;
		for(i=0; i<cs.length; i++){
			cu = (ClassUser)users.get(i);
			cs[i] = new ClassSum();
			cs[i].id = cu.id;
			cs[i].name = cu.name;
		}
		
		for(i=0; i<records.size(); i++){
			cr = (ClassRecord)records.get(i);
			int deved = cr.sharePeople.split(",").length;
			for(j=0; j<cs.length; j++){
				if(cr.payUserID == cs[j].id){
					cs[j].payNum += 1;
					cs[j].payValue += cr.totalValue;
				}
				if(("," + cr.sharePeople + ",").indexOf("," + cs[j].id + ",") != -1){
					cs[j].getNum += 1;
					cs[j].getValue += cr.totalValue/deved;
				}
			}
		}
		
		DecimalFormat dd = new DecimalFormat("##.##");
		for(i=0; i<cs.length; i++){
			// initValue starts as each member's getAvaible balance and is then used up by the
			// settlement loop; a negative value is what the member still owes.
			cs[i].initValue = cs[i].getAvaible();
		}
		// settle debts: each member who underpaid pays those who overpaid
		for(i=0; i<cs.length; i++){
			if(cs[i].initValue < 0){
				for(j=0; j<cs.length; j++){
					if(cs[j].initValue>0){
						// If this creditor's balance covers the whole debt, one payment of the
						// debt closes it and the search stops. Otherwise the creditor's whole
						// balance is paid, the creditor drops to zero and the next creditor is
						// tried. E.g. A at -30 with B at +20 and C at +10 gives A pays B 20, then
						// A pays C 10.
						if(cs[i].initValue + cs[j].initValue >= 0){
							cs[i].methods.add(cs[i].name 
								+" 应该付给 "+cs[j].name
								+dd.format(cs[i].initValue*-1)
								+" 元");
							cs[j].methods.add(cs[j].name 
								+" 可以从 "+cs[i].name
								+" 得到 "+dd.format(cs[i].initValue*-1)
								+" 元");
							cs[j].initValue += cs[i].initValue;
							cs[i].initValue = 0;
							break;
						}else{
							cs[i].methods.add(cs[i].name 
								+" 应该付给 "+cs[j].name
								+dd.format(cs[j].initValue)
								+" 元");
							cs[j].methods.add(cs[j].name 
								+" 可以从 "+cs[i].name
								+" 得到 "+dd.format(cs[j].initValue)
								+" 元");
							cs[i].initValue += cs[j].initValue;
							cs[j].initValue = 0;
						}
					}
				}
			}
		}
		
		return cs;
	}

	/**
	 * Opens the list for listType over the personal records. The consume list keeps records whose
	 * sharePeople contains the user's id, and the pay list keeps those the user paid.
	 */
	private void showMy(int listType) {
		
		switch(listType){
		case LIST_ALL:
			new FormRecord(ah, myRecords, myUsers, false, true).show();
			break;
		case LIST_SUM:
			new FormListSum(ah, sum(myRecords, myUsers)).show();
			break;
		case LIST_CONSUME:
			ArrayList<Object> showList = new ArrayList<Object>();
			for(int i=0; i<myRecords.size(); i++){
				if(("," + ((ClassRecord)myRecords.get(i)).sharePeople + ",").indexOf("," + ah.myUser.id + ",") != -1){
					showList.add(myRecords.get(i));
				}
			}
			
			new FormRecord(ah, showList, myUsers, false, true).show();
			
			break;
		case LIST_PAY:
			showList = new ArrayList<Object>();
			for(int i=0; i<myRecords.size(); i++){
				if(((ClassRecord)myRecords.get(i)).payUserID == ah.myUser.id){
					showList.add(myRecords.get(i));
				}
			}
			new FormRecord(ah, showList, myUsers, false, true).show();
			break;
		}		
	}

	/**
	 * Only the sum and full lists exist for shared records; other list types do nothing.
	 */
	private void showShare(int listType) {
		
		if(listType == LIST_SUM){
			new FormListSum(ah, sum(shareRecords, shareUsers)).show();
		}else if(listType == LIST_ALL){
			new FormRecord(ah, shareRecords, shareUsers, false, true).show();
		}
		
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		switch(item.getItemId()){
		case 2:
			if(isCurrentBill){
				timerId = H_CURRENT;
				timer = new Timer();
				timer.schedule(new LoadingTimer(), 50);
				fmb.showMessageBox(null, "正在重新获取当月账单...", 0);
			}else{
				timerId = H_HISTORY;
				timer = new Timer();
				timer.schedule(new LoadingTimer(), 50);
				fmb.showMessageBox(null, "正在重新获取选中月份账单...", 0);
			}
			break;
		case 3:
			if(ah.myUser.email == null 
					|| ah.myUser.email.length() <= 0){
				fmb.showMessageBox(null,"你还没有设置邮箱地址，是否先设置邮箱地址？"
						, null,null,13);
				break;
			}
			fmb.showMessageBox(null,"正在计算生成账单...", 0);
			String rn = "\r\n";
			// The header must be written before the timer starts, because the H_BUILDBILL branch
			// appends to content. It copies the totals from the text views, so it reflects
			// whatever they last displayed.
			title = showYear + "年" + showMonth + "月份账单(" + myGroupName + ")";
			content = "1.账单统计"+rn;
			content += "组名: "+myGroupName+rn;
			content += "组员人数: "+tvGroupPeopleNum.getText().toString()+rn;
			content += "共入录: "+tvGroupPayCount.getText().toString()+rn;
			content += "总计消费: "+tvGroupTotalValue.getText().toString()+rn;
			timerId = H_BUILDBILL;
			timer = new Timer();
			timer.schedule(new LoadingTimer(), 50);
			break;
		}
		
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0,2,1,"重新获取账单")
			.setOnMenuItemClickListener(this);
		menu.add(0,3,2,"发送账单到邮箱")
			.setOnMenuItemClickListener(this);
		return true;
	}
	
	/**
	 * LoadingTimer reads timerId when it runs, so it is set before each schedule; selectGroupIndex
	 * is the position last picked in the shared group list.
	 */
	private int timerId = 0,selectGroupIndex = 0;
	/**
	 * A new Timer is made for each task and cancelled by that task, so each task runs once on its
	 * own thread.
	 */
	private Timer timer;
	class LoadingTimer extends TimerTask{


		@Override
		public void run() {
			timer.cancel();
			if(timerId == H_GROUPS){
				
				handler.sendEmptyMessage(H_GROUPS);
			}else if(timerId == H_RECORDS){
				
				handler.sendEmptyMessage(H_RECORDS);
			}else if(timerId == H_HISTORY){
				nc = NetClient.select_records(
						showYear, 
						showMonth, 
						ah.myUser.groupID, 
						ActHome.uid, 
						ActHome.pwd);
				// The first hasNext call happens here on the timer thread, before the handler
				// checks it again.
				nc.hasNext();
				handler.sendEmptyMessage(H_HISTORY);
			}else if(timerId == H_CURRENT){
				nc = NetClient.select_records(
						showYear, 
						showMonth, 
						ah.myUser.groupID, 
						ActHome.uid, 
						ActHome.pwd);
				nc.hasNext();
				handler.sendEmptyMessage(H_CURRENT);
			}else if(timerId == H_BUILDBILL){
				// Builds the report body from a fresh sum() result: per-member paid and consumed
				// counts and amounts, the balance and settlement lines, then all records, the
				// user's paid records and the user's consumed records. myPay and myConsume stay 0
				// if the user is not among myUsers.
				ClassSum[] tt = sum(myRecords,myUsers);
				ClassRecord cr;
				double myPay=0,myConsume=0;
				String rn = "\r\n";
				String tab = "\t\t";
				DecimalFormat dd = new DecimalFormat("##.##");
				int i,j;
				for(i=0; i<tt.length; i++){
					if(tt[i].id == ah.myUser.id){
						myPay = tt[i].payValue;
						myConsume = tt[i].getValue;
					}
					content += tt[i].name + rn;
					content += "已付款: "+tt[i].payNum+" 笔 共计: "+dd.format(tt[i].payValue)+" 元"
								+tab
								+"已消费: "+tt[i].getNum+"笔 共计:"+dd.format(tt[i].getValue)+rn;
					String tmp = "";
					// A negative balance is printed as an underpayment, a zero or positive one as
					// an overpayment.
					if(tt[i].getAvaible()<0){
						tmp = "本月少付款金额 "+dd.format(tt[i].getAvaible()*-1)+"元";
					}else{
						tmp = "本月多付款金额 "+dd.format(tt[i].getAvaible())+"元";
					}
					content += tmp + rn;
					tmp = "";
					for(j=0;j < tt[i].methods.size(); j++){
						tmp += tt[i].methods.get(j) + rn;
					}
					content += tmp + rn;
				}
				content += rn + "2.全部账单" + rn;
				// Numbers in these lists are positions in myRecords plus one, so the paid and
				// consumed sections keep the numbering of the full list.
				for(i=0; i<myRecords.size(); i++){
					cr = (ClassRecord)myRecords.get(i);
					content += "序号:"+(i+1) + tab;
					content += cr.name + tab;
					content += "￥"+dd.format(cr.singlePrice)+"*"+cr.num+" = "
						+dd.format(cr.totalValue) + tab;
					content += "付费人:"+cr.extUserName + tab;
					content += cr.buildTime + tab;
					content += "录入人:"+ActHome.findUserNameById(cr.inputDataUserID,myUsers) + tab;
					content += cr.comment + rn;
					content += "消费人:"+
					ActHome.findUserNameById(cr.sharePeople,myUsers) + rn;
				}
				content += rn + "3.我付费的账单" + rn;
				for(i=0; i<myRecords.size(); i++){
					cr = (ClassRecord)myRecords.get(i);
					if(cr.payUserID != ah.myUser.id) continue;
					content += "序号:"+(i+1) + tab;
					content += cr.name + tab;
					content += "￥"+dd.format(cr.singlePrice)+"*"+cr.num+" = "
						+dd.format(cr.totalValue) + tab;
					content += cr.buildTime + rn;
				}
				content += "我总共付费金额:"+dd.format(myPay)+"元"+rn;
				content += rn + "4.我消费的账单" + rn;
				for(i=0; i<myRecords.size(); i++){
					cr = (ClassRecord)myRecords.get(i);
					if(("," + cr.sharePeople + ",").indexOf("," + ah.myUser.id + ",") == -1) continue;
					content += "序号:"+(i+1) + tab;
					content += cr.name + tab;
					// The user's share uses the same even split as sum(): totalValue divided by
					// the number of ids in sharePeople.
					content += "￥"
						+dd.format(cr.totalValue/cr.sharePeople.split(",").length) + tab;
					content += "付费人:"+cr.extUserName + tab;
					content += cr.buildTime + rn;
					content += "消费人:"+
					ActHome.findUserNameById(cr.sharePeople,myUsers) + rn;
				}
				content += "我总共消费金额:"+dd.format(myConsume)+"元"+rn;
				content += rn + "账单生成日期:"+SystemManager.getCurrentTime()
					+" (c)Copyright by ExampleDev 2011. All rights reserved." + rn;
				
				// content is complete only at this point, so the handler opens FormSendEmail after
				// this message.
				handler.sendEmptyMessage(H_BUILDBILL);
			}
		}
		
	}

}
