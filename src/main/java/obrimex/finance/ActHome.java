/*
 * Home screen of a shared bookkeeping app: button taps start work on a one-shot LoadingTimer,
 * whose branch is chosen by the shared field timer_type. Network calls run on the timer thread and
 * report back through message codes posted to the handler, which updates views and opens forms. A
 * 300 ms SystemTimerTask drains the newRecords upload queue one record per tick and patches server
 * ids into recordList, locking newRecords while doing so. Dialogs go through fmbox, and
 * clickListener acts on the event id the dialog was opened with.
 */
package obrimex.finance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sinyuee.modules.net.Connect2CS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActHome extends Activity {
	public static final double HOME_VER=1.3;//主版本
	
	/**
	 * Values for timer_type that choose which branch LoadingTimer.run takes.
	 */
	private static final int TIMER_LOADING_RES = 1;//后台ad装载
	private static final int TIMER_OPEN_RECORD = 2;//查看账簿
	private static final int TIMER_OPEN_CUR_BILL = 3;//当前账户
	private static final int TIMER_OPEN_HISTORY = 4;// 历史账单
	private static final int TIMER_GROUP_LIST = 5;//群组
	private static final int TIMER_FLUSH_RECORDLIST= 6;//刷新数据
	private static final int TIMER_GET_INFO = 7;//更新用户资料
	
	/**
	 * Event ids passed to fmbox.showMessageBox and read back through getEventId in clickListener
	 * to decide what a button press does.
	 */
	private static final int MB_CANCEL_CONNECT = 1;//取消连接
	private static final int MB_NONE_GROUP = 2;//用户没有组
	private static final int MB_NEW_PEOPLE = 3;//有新用户申请加入
	private static final int MB_EXIT_OPTION = 5;//退出
	private static final int MB_NEW_VERSION = 6;//更新版本
	private static final int MB_DOWNLOAD_CANCEL = 7;//下载取消
	private static final int MB_ADD_RECORD_ERROR = 8;//添加账目失败

	/**
	 * Message codes posted from timer threads to handler, so view changes happen on the thread
	 * that built the handler.
	 */
	private static final int H_LOADING_RES = 0x1010;// 后台装载
	private static final int H_UPDATE_AD = 0x1011;// 更新广告
	private static final int H_OPEN_RECORD = 0x1012;// 打开账簿
	private static final int H_OPEN_CUR_BILL = 0x1013;// 打开当前账单
	private static final int H_OPEN_SAVE_HISTORY = 0x1014;// 打开保存下来的历时账单
	private static final int H_OPEN_GROUP_LIST = 0x1015;// 群组列表

	private static final int H_DOWNLOAD_STATE = 0x1016;//是否可以下载
	private static final int H_DOWNLOAD_PROGRESS = 0x1017;//下载进度
	private static final int H_DOWNLOAD_OVER = 0x1018;//下载完成
	private static final int H_FLUSH_RECORDLIST =0x1019;//后台刷新数据库后通知前端刷新数据
	
	private static final int H_GET_INFO =0x1020;//重新获取用户信息
	private static final int H_SHOW_BUSY_ADD = 0x1021;//显示数据添加中的提示符
	private static final int H_HIDE_BUSY_ADD = 0x1022;//隐藏数据添加中的提示符
	private static final int H_SHOW_ADD_ERROR = 0x1023;//添加账目失败
	private static final int H_GET_INFO_ERROR = 0x1024;//获取用户信息失败

	private Button btnRecord;// 账簿
	private Button btnAdd;// 加记录
	private Button btnHistory;// 历史账单
	private Button btnBill;// 当前账单
	private Button btnInfo;// 我的信息
	private Button btnSet;// 设置

	private TextView tvAd;//广告组件
	private TextView tvShow;

	private Timer timer;
	private Timer systemTimer;
	/**
	 * uid and pwd are passed to every NetClient call in this class; the handler's login branch
	 * reads the password into a local of the same name and stores it on myUser only.
	 */
	public static int uid;// 用户id
	public static String pwd = null;// 用户密码
	public static String update_addr=null;//更新地址
	public static double update_ver=0;//更新版本
	
	private  static  String ad_content = null;//广告内容
	private  static  String ad_addr = null;//广告的链接
	
	/**
	 * Static, so once the user declines an update the prompt stays hidden until the process ends.
	 */
	private static boolean isPopUpdate=true;//是否弹出升级框

	public ClassUser myUser;// 本用户资料
	public ArrayList<Object> groupUsers;// 群组用户
	public ArrayList<Object> groupUsers0;//群组未通过用户
	public ClassGroup myGroup;// 本组
	public ArrayList<Object> shareGroups;// 分享用户组
	public ArrayList<Object> recordList;// 本服务下载的 当前帐单月数据
	/**
	 * Upload queue, head at index 0; SystemTimerTask removes each entry after a successful insert
	 * or after moving it to crError.
	 */
	public ArrayList<ClassRecord> newRecords=new ArrayList<ClassRecord>();//后台新增记录；改动它和recordList时都锁住它
	
	/**
	 * While non-null, SystemTimerTask does nothing, so uploads pause until the user retries or
	 * cancels the failed record.
	 */
	public ClassRecord crError;	//保存失败小票
	public FormMessageBox fmbox;
	
	/**
	 * Set for the length of one SystemTimerTask tick's work and cleared at its end.
	 */
	private boolean sim=false;
	
	private Connect2CS ncRecord;
	private Connect2CS ncHistory;
	private Connect2CS ncAd;
	
	
	private Connect2CS ncAddRecord=new Connect2CS();

	/**
	 * Counts consecutive failed inserts of the queue head; reset on success, when the queue
	 * empties, and after a record is moved to crError.
	 */
	private int errorCount=0;

	/**
	 * Read only when the scheduled LoadingTimer actually runs, so it must be set before
	 * timer.schedule and not changed until that task has started.
	 */
	private int timer_type = 0;
	/**
	 * Written by updateDownloadProgress and read by the H_DOWNLOAD_PROGRESS branch to build the
	 * percentage text.
	 */
	private int progress=0;
	
	private boolean downloadCheckIsOk=false;//是否可以下载
	
	private ClassUpate updateApp;
	
	/**
	 * Every button first closes fmbox, then branches on the event id of the dialog that was
	 * showing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.messageBoxButtonOK://确定
				fmbox.cancel();
				// Cancelling the timer drops a LoadingTimer that has not started yet, so its
				// result message is never posted.
				if(MB_CANCEL_CONNECT == fmbox.getEventId()){
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}else if (MB_NONE_GROUP == fmbox.getEventId()){
					FormMyInfoGroupEdit fmigepp=new FormMyInfoGroupEdit(ActHome.this, null,true);
					fmigepp.show();
				}else if (MB_NEW_PEOPLE == fmbox.getEventId()){
					FormMyInfoGroupManager fmim=new FormMyInfoGroupManager(ActHome.this, false, null);
					fmim.show();
				}else if (MB_EXIT_OPTION == fmbox.getEventId()){//退出程序	
					ActHome.this.finish();	
					SystemManager.isRunning=false;
					if(SystemManager.startAct!=null){
						SystemManager.startAct.finish();
					}								
				}else if (MB_NEW_VERSION==fmbox.getEventId()){
					if(update_addr!=null){
						update_fuc();							
					}					
				}else if(MB_DOWNLOAD_CANCEL==fmbox.getEventId()){
					// Setting updateApp to null makes the progress and finish branches of handler
					// ignore any later download messages.
					updateApp.stopDownload();
					updateApp=null;
				}else if(MB_ADD_RECORD_ERROR==fmbox.getEventId()){
					// Reopens the failed record in the editor; crError stays set, so uploads
					// remain paused.
					FormRecordModify  frm=new FormRecordModify(ActHome.this, true,crError,null);
					frm.show();
				}
				break;
			case R.id.messageBoxButtonCancel://取消
				fmbox.cancel();
				if (MB_NONE_GROUP == fmbox.getEventId()) {
					FormSearchGroup fsg=new FormSearchGroup(ActHome.this);
					fsg.show();
				}else if(MB_NEW_VERSION==fmbox.getEventId()){
					isPopUpdate=false;
				}else if(MB_ADD_RECORD_ERROR==fmbox.getEventId()){
					// Cancelling discards the failed record; it was already removed from
					// newRecords and recordList, and clearing crError lets uploads resume.
					crError=null;
				}
				break;
			case R.id.messageBoxButton3:
				fmbox.cancel();
				break;
			case R.id.messageBoxButton4:
				fmbox.cancel();
				break;

			}

		};
	};

	/**
	 * Each button shows its pressed image on ACTION_DOWN and acts on ACTION_UP; returning false
	 * lets the view keep handling the event, and true is returned only when check blocks the
	 * action or a cached bill is shown.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.homeButtonRecord://查看账簿

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnRecord.setBackgroundResource(R.drawable.records2);
					break;
				case MotionEvent.ACTION_UP:
					btnRecord.setBackgroundResource(R.drawable.records1);
					// check returns 1 when the user is an approved group member, 3 when the
					// request is pending and 10 with no group; above 2 means blocked, and the
					// explanatory dialog is already showing.
					int res=check();//检测
					if(res>2){
						return true;
					}
					// Drops any pending timer before entryRecordsBook replaces the field with a
					// new one.
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					entryRecordsBook();
					break;
				}
				break;
			case R.id.homeButtonAdd://加记录
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnAdd.setBackgroundResource(R.drawable.addrecord2);
					break;
				case MotionEvent.ACTION_UP:
					btnAdd.setBackgroundResource(R.drawable.addrecord1);
					if(check()>2){
						return true;
					}
					FormRecordModify  frm=new FormRecordModify(ActHome.this, true,null,null);
					frm.show();
					break;
				}
				break;
			case R.id.homeButtonCurrentBill://当前账单
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnBill.setBackgroundResource(R.drawable.currentbill2);
					break;
				case MotionEvent.ACTION_UP:
					btnBill.setBackgroundResource(R.drawable.currentbill1);
					if(check()>2){
						return true;
					}
					fmbox.showMessageBox(null, "正在获取账本，请稍等一下...", 1);
					timer_type=TIMER_OPEN_CUR_BILL;
					timer = new Timer();
					timer.schedule(new LoadingTimer(), 100);
					break;
				}
				break;
			case R.id.homeButtonHistoryBill://历史账单
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnHistory.setBackgroundResource(R.drawable.historybill2);
					break;
				case MotionEvent.ACTION_UP:{
					btnHistory.setBackgroundResource(R.drawable.historybill1);
					
					if(check()>2){
						return true;
					}
				//检测本地有没有数据
				int tmpYear=SystemManager.YEAR;	
				// Previous month: MONTH 5 gives month 4 of the same year, and MONTH 1 wraps to
				// month 12 of the previous year.
				int tmpMonth=SystemManager.MONTH-1;	
				if(tmpMonth<=0){
					tmpMonth=12;
					tmpYear--;
				}
				// Year and month are joined with no padding, so month 3 of year Y gives the name
				// "Y3.smmi" in the user's directory.
				File file=new File(SystemManager.getCurrentUsePath()+"/"+myUser.nick+"/"+tmpYear+""+tmpMonth+".smmi");
				if(file.exists()){		
					try (DataInputStream dis=new DataInputStream(new FileInputStream(file))) {
						// The four header ints must match what H_OPEN_SAVE_HISTORY writes; a
						// mismatch falls through to a network fetch, and a read error deletes the
						// file and also fetches.
						if(SystemManager.VERSION==dis.readInt() && NetClient.TYPE_USERS==dis.readInt() && 
								NetClient.TYPE_RECORDS==dis.readInt() && 3==dis.readInt()
								){
							ArrayList<Object>	lastUser=NetClient.readObject(dis, NetClient.TYPE_USERS);
							ArrayList<Object>	lastRecord=NetClient.readObject(dis, NetClient.TYPE_RECORDS);
							String groupName=dis.readUTF();
							FormBill fcb=new FormBill(ActHome.this, lastUser, lastRecord,groupName, false);
							fcb.show();
							dis.close();
							return true;
						}else{
							dis.close();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						file.delete();//发现不对，删除
					}					
				  }
					// No usable cached bill, so fetch the previous month from the server.
					fmbox.showMessageBox(null, "正在获取最新一期的账单...", 0);
					timer_type=TIMER_OPEN_HISTORY;
					timer = new Timer();
					timer.schedule(new LoadingTimer(), 50);
				
				}
					break;
				}
				break;
			case R.id.homeButtonInfo://我的信息
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnInfo.setBackgroundResource(R.drawable.myinfo2);
					break;
				case MotionEvent.ACTION_UP:
					btnInfo.setBackgroundResource(R.drawable.myinfo1);
					// Users whose limits is 3 skip the group check and may open their info while
					// their request is pending.
					if(myUser.limits!=3){
						if(check()>2){
							return true;
						}
					}
					FormMyInfo fmi=new FormMyInfo(ActHome.this);				
					fmi.show();
					break;
				}
				break;

			case R.id.homeButtonSet://设置
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnSet.setBackgroundResource(R.drawable.sethelp2);
					break;
				case MotionEvent.ACTION_UP:
					btnSet.setBackgroundResource(R.drawable.sethelp1);
					FormSet fs = new FormSet(ActHome.this);
					fs.show();
					break;
				}
				break;
			case R.id.homeTextViewAd://广告连接
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					if(ad_addr!=null){
						try{
							// Opens the ad link with a VIEW intent; any failure, such as no app
							// handling the link, is ignored.
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ad_addr));
							startActivity(intent);
						}catch(Exception e){
							
						}
					}					
					break;
				}

				break;
			default:
				break;
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemManager.setFullScreen(ActHome.this);
		setContentView(R.layout.act_home);
		tvAd=(TextView)findViewById(R.id.homeTextViewAd);
		tvShow=(TextView)findViewById(R.id.homeTextViewBackSubmitDataShow);
		
		SystemManager.isRunning=true;//开启程序
		
		// A fresh activity has no timer, so loading runs at once; the upload task starts after 1 s
		// and repeats every 300 ms.
		if(timer==null){
			timer_type=TIMER_LOADING_RES;			
			timer = new Timer();
			timer.schedule(new LoadingTimer(), 0);
		}
		if(systemTimer==null){
			systemTimer=new Timer();
			systemTimer.schedule(new SystemTimerTask(), 1000,300);//300ms定时
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the upload task, so records still in newRecords stay unsent in memory.
		systemTimer.cancel();//结束后台提交
	}

	@SuppressWarnings("unchecked")
	public Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Builds fmbox and the user state from values SystemManager holds; the next message,
			// H_UPDATE_AD, relies on fmbox existing.
			case H_LOADING_RES:{
				fmbox = new FormMessageBox(ActHome.this,clickListener);	
				String nick=(String)SystemManager.getUri("usernick");
				String pwd=(String)SystemManager.getUri("userpwd");
				if(SystemManager.getUri("group")!=null){//组内登入
					myGroup=(ClassGroup)SystemManager.getUri("group");
					if(SystemManager.getUriList()!=null){
						groupUsers=new ArrayList<Object>();
						groupUsers0=new ArrayList<Object>();
						// Users with limits 0 to 2 are members; every other value, including
						// pending, rejected and negative, goes to groupUsers0.
						for(int i=0;i<SystemManager.getUriList().size();i++){
							ClassUser cu=(ClassUser)SystemManager.getUriList().get(i);
							if(cu.limits<=2  && cu.limits>-1){
								groupUsers.add(cu);
							}else{
								groupUsers0.add(cu);
							}						
						}	
					}					
					// myUser is looked up by nickname, members first and then the other list.
					if(SystemManager.getUri("usernick")!=null){
						for(int i=0;i<groupUsers.size();i++){
							ClassUser cu=(ClassUser)groupUsers.get(i);
							if(cu.nick.equals(nick)){
								myUser=cu;
								myUser.password=pwd;
								break;
							}
						}
						if(myUser==null){
							for(int i=0;i<groupUsers0.size();i++){
								ClassUser cu=(ClassUser)groupUsers0.get(i);
								if(cu.nick.equals(nick)){
									myUser=cu;
									myUser.password=pwd;
									break;
								}
							}
						}
					}					
				}else{//组外登入
					// Outside a group, a placeholder user with limits -1 is used until
					// TIMER_GET_INFO fetches the real limits.
					myUser=new ClassUser(0, nick, pwd,null, null, null, null, -1, -1, null,0,null);
					
					fmbox.showMessageBox(null, "正在更新个人信息,请稍等...", 0);
					timer_type=TIMER_GET_INFO;
					timer=new Timer();
					timer.schedule(new LoadingTimer(), 50);
				}					

				// When myUser.limits is 1 and unreviewed users exist, offer to open the group
				// manager.
				if((groupUsers0!=null && groupUsers0.size()>0) && myUser.limits==1){
					fmbox.showMessageBox(null, "有新用户申请加入我们组，是否现在就去审核?", null,  null, MB_NEW_PEOPLE);
				}	
				btnRecord = (Button) findViewById(R.id.homeButtonRecord);
				btnAdd = (Button) findViewById(R.id.homeButtonAdd);
				btnHistory = (Button) findViewById(R.id.homeButtonHistoryBill);
				btnBill = (Button) findViewById(R.id.homeButtonCurrentBill);
				btnInfo = (Button) findViewById(R.id.homeButtonInfo);
				btnSet = (Button) findViewById(R.id.homeButtonSet);

				btnRecord.setOnTouchListener(touchListener);
				btnAdd.setOnTouchListener(touchListener);
				btnHistory.setOnTouchListener(touchListener);
				btnBill.setOnTouchListener(touchListener);
				btnInfo.setOnTouchListener(touchListener);
				btnSet.setOnTouchListener(touchListener);
				tvAd.setOnTouchListener(touchListener);
				

				// Per-user directory that holds the cached history files.
				File file = new File(SystemManager.getCurrentUsePath()+"/"+myUser.nick);
				if (!file.exists())
					file.mkdir();

				// Only a one-member group uses the local copy of current records; every write of
				// that copy uses the same size check.
				if(groupUsers!=null && groupUsers.size()==1){
					recordList=SystemManager.readLocalCurrentRecords(ActHome.this);
				}								
				break;
			}		
			case H_UPDATE_AD:{
				if(ad_content!=null){
					tvAd.setText(Html.fromHtml("<u>"+ad_content+"</u>"));
				}
				
				// Compares the server's version with HOME_VER: 1.4 against 1.3 shows the prompt,
				// and 1.3 does not.
				if(update_ver>HOME_VER && isPopUpdate){
					fmbox.showMessageBox(null, "检测到新版本，是否立即更新?", null,  null, MB_NEW_VERSION);
				}
				break;
			}	
			case H_OPEN_RECORD:{
				fmbox.cancel();
				if (timer != null) {
					timer.cancel();
					timer = null;
				}					
				// An empty response shows a retry message instead of the record form.
				if(ncRecord.hasNext()){
						recordList=ClassRecord.convert2ClassArray(ncRecord);
										
						if(groupUsers.size()==1){
							SystemManager.writeLocalCurrentRecords(ActHome.this);
						}					
						FormRecord	fcr = new FormRecord(ActHome.this, recordList, groupUsers,true, false);					
						fcr.show();						
				}else{
					fmbox.showMessageBox(null, "获取账本失败了，再重新获取下吧。", null,0);
				}				
				break;
			}
			case H_OPEN_CUR_BILL:{
				fmbox.cancel();
				if (timer != null) {
					timer.cancel();
					timer = null;
				}					
				if(ncRecord.hasNext()){
					recordList=ClassRecord.convert2ClassArray(ncRecord);
					if(groupUsers.size()==1){
						SystemManager.writeLocalCurrentRecords(ActHome.this);
					}													
					FormBill fcb=new FormBill(ActHome.this, groupUsers, recordList, myGroup.name,true);							
					fcb.show();							
				}else{
					fmbox.showMessageBox(null, "获取账本失败了，再重新获取下吧!", null,0);
				}					
				break;
			}
			case H_OPEN_SAVE_HISTORY:{
				fmbox.cancel();
				if(ncHistory.hasNext()){
					int tmpYear=SystemManager.YEAR;	
					int tmpMonth=SystemManager.MONTH-1;	
					if(tmpMonth<=0){
						tmpMonth=12;
						tmpYear--;
					}
					// Writes the fetched bill with the header the history button checks, then
					// shows it; a failed write is only logged and the bill is still shown.
					ArrayList<Object> hList=ClassRecord.convert2ClassArray(ncHistory);					
					//保存下来：
					File file=new File(SystemManager.getCurrentUsePath()+"/"+myUser.nick+"/"+tmpYear+""+tmpMonth+".smmi");
					try {
						file.createNewFile();
						DataOutputStream dos=new DataOutputStream(new FileOutputStream(file));
						dos.writeInt(SystemManager.VERSION);
						dos.writeInt(NetClient.TYPE_USERS);
						dos.writeInt(NetClient.TYPE_RECORDS);
						dos.writeInt(3);
						NetClient.writeObject(dos, groupUsers, NetClient.TYPE_USERS);
						NetClient.writeObject(dos, hList, NetClient.TYPE_RECORDS);
						dos.writeUTF(myGroup.name);
						dos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}						
					
					FormBill fcb=new FormBill(ActHome.this, groupUsers, hList,myGroup.name, false);			
					fcb.show();
					
				}else{
					fmbox.showMessageBox(null, "获取数据不成功，要重新获取下", null,0);
				}										
				break;
			}
			case H_OPEN_GROUP_LIST:{				
				fmbox.cancel();
				break;
			}
			case H_DOWNLOAD_STATE:{//下载的状态
				// downloadCheckIsOk is set by notifyDownloadState just before this message is
				// posted.
				if(downloadCheckIsOk){//可以下载
					fmbox.showMessageBox(null, "开始下载...0%", "取消", MB_DOWNLOAD_CANCEL);
				}else{//出错
					if(updateApp!=null){
						updateApp.stopDownload();				
					}
					fmbox.showMessageBox(null, "连接失败，请重试!", null, 0);
				}						
				break;
			}
			case H_DOWNLOAD_PROGRESS:{//更新进度
				if(updateApp!=null){
					fmbox.showMessageBox(null, "开始下载..."+progress+"%", "取消", MB_DOWNLOAD_CANCEL);
				}			
				break;
			}
			case H_DOWNLOAD_OVER:{//下载完成
				if(updateApp!=null){
					fmbox.cancel();
					updateApp.install();	
					System.out.println("start install");
				}				
				break;
			}
			case H_FLUSH_RECORDLIST:{//刷新账本
					if(ncRecord.hasNext()){
						recordList=ClassRecord.convert2ClassArray(ncRecord);
						if(groupUsers.size()==1){
							SystemManager.writeLocalCurrentRecords(ActHome.this);
						}
						
						fmbox.showMessageBox(null, "已刷新成最新数据了。", null,0);								
					}else{
						fmbox.showMessageBox(null, "获取账本失败了，再重新获取下吧。", null,0);
					}				
				break;
			}
			case H_GET_INFO:{//重新获取数据
				// Reached only after TIMER_GET_INFO; every outcome opens the no-group dialog,
				// worded by limits: 4 for a rejected request, 5 for removal, anything else for
				// never joined.
				if(myUser.limits==4){//申请被拒绝
					fmbox.showMessageBox(null, "很抱歉，你申请加入组的请求被该组管理员拒绝了，为了保证软件功能的正常使用，请先加入一个组或创建自己的组。", "创建新组", "加入组",  "取消", MB_NONE_GROUP);
				}else if(myUser.limits==5){//被除名
					fmbox.showMessageBox(null, "很抱歉，你被组管理员剔除了，为了保证软件功能的正常使用，请先加入一个组或创建自己的组。", "创建新组", "加入组",  "取消", MB_NONE_GROUP);
				}else{
					fmbox.showMessageBox(null, "你还没有加入或创建过自己的组，为了保证软件功能的正常使用，请先加入一个组或创建自己的组。", "创建新组", "加入组", "取消", MB_NONE_GROUP);
				}				
				break;
			}
			case H_SHOW_BUSY_ADD:{
				tvShow.setVisibility(View.VISIBLE);
				break;
			}
			case H_HIDE_BUSY_ADD:{
				tvShow.setVisibility(View.INVISIBLE);
				break;
			}
			case H_SHOW_ADD_ERROR:{
				if(crError!=null){
					fmbox.showMessageBox(null, "添加 "+crError.name+" 不成功，是否重新添加?", "确定", "取消",  MB_ADD_RECORD_ERROR);
				}
				break;
			}
			case H_GET_INFO_ERROR:{//获取用户信息失败
				fmbox.showMessageBox(null, "信息初始化失败，需要重新登录获取！", null,0);
				break;
			}
			}
		}
	};

	class SystemTimerTask extends TimerTask{
		@Override
		public void run() {	
			// Each tick handles at most the head record; e.g. three failed inserts raise
			// errorCount to 3, and the fourth tick moves the record to crError instead of
			// retrying.
			if(!sim && crError==null){
				sim=true;
				if(newRecords.size()>0){
					handler.sendEmptyMessage(H_SHOW_BUSY_ADD);
					if(errorCount>=3){
						synchronized(newRecords){
							crError=newRecords.get(0);
							if(recordList!=null){
								for(int i=0;i<recordList.size();i++){
									// Compared by identity so only the same object that was queued
									// is removed from the list.
									if(recordList.get(i)==crError){
										recordList.remove(i);
										break;
									}
								}
							}
							newRecords.remove(0);
						}
						handler.sendEmptyMessage(H_SHOW_ADD_ERROR);	
						errorCount=0;
					}else{
						// The network insert runs outside the lock; only list changes are
						// synchronized on newRecords.
						ncAddRecord=NetClient.insert_record(newRecords.get(0), uid, pwd);
						if(ncAddRecord.hasNext()){						
							int id=ncAddRecord.nextInt();
							synchronized(newRecords){
								// A positive id is written into the matching list entry, or the
								// record is prepended if the list no longer holds it; a
								// non-positive id still dequeues the record without touching
								// recordList.
								if(id>0 && recordList!=null){
									boolean isAdded=false;
									for(int i=0;i<recordList.size();i++){
										if(recordList.get(i)==newRecords.get(0)){									
											isAdded=true;		
											((ClassRecord)recordList.get(i)).id=id;
											break;
										}											
									}
									if(!isAdded){
										recordList.add(0, newRecords.get(0));
										((ClassRecord)recordList.get(0)).id=id;
									}
								}									
								if(groupUsers.size()==1){
		 							SystemManager.writeLocalCurrentRecords(ActHome.this);
		 						}
								newRecords.remove(0);//删除							
							}
							errorCount=0;								
						}else{								
							errorCount++;
						}
					}					
				}else{
					// An empty queue hides the busy indicator and clears the failure count.
					handler.sendEmptyMessage(H_HIDE_BUSY_ADD);
					errorCount=0;
				}		
				sim=false;
			}
		}
	};
	
	/**
	 * Resolves a comma-separated id list to names joined by spaces, with a trailing space; e.g.
	 * "3,x,5" with user 3 named A and no user 5 gives "A 5 ", skipping the non-numeric part.
	 */
	public static String findUserNameById(String share,ArrayList<Object> uses){
		String[] ss=share.split(",");
		String tmp="";
		if(ss!=null){
			for(int i=0;i<ss.length;i++){
				try {
					int t=Integer.parseInt(ss[i]);	
					tmp+=findUserNameById(t,uses)+" ";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tmp;
		}else{
			return "null";
		}
	}
	
	/**
	 * Returns the name of the first user with that id, or the id itself as text when the list is
	 * null, empty or has no match.
	 */
	public static String findUserNameById(int id,ArrayList<Object> uses){
		if(uses==null || uses.size()<=0){
			return String.valueOf(id);
		}
		for(int i=0;i<uses.size();i++){
			ClassUser u=(ClassUser)uses.get(i);
			if(u.id==id){
				return u.name;
			}
		}
		return String.valueOf(id);
	}
	
	/**
	 * Shows the connecting message, prepares the download from update_addr, then runs the
	 * ClassUpate object itself as a TimerTask after 100 ms.
	 */
	public void update_fuc(){//更新
		fmbox.showMessageBox(null, "正在尝试连接...", 0);
		updateApp=new ClassUpate(ActHome.this);
		updateApp.startDownFile(update_addr);
		new Timer().schedule(updateApp, 100);
	}

	private int check(){
		int res=10;
		String tmp;
		// Needs a positive group id and non-negative limits; limits 3 or more counts as pending,
		// otherwise approved.
		if(myUser.groupID>0 && myUser.limits>=0){
			if (myUser.limits>=3){//待审核状态
				tmp="你申请加入"+myGroup.name+"组的请求还没有收到回复，请耐心等待（提醒管理员重新登录下就能收到你的申请了，如果管理员已经审核你的申请了，那赶紧重新登录下吧！）。";
				fmbox.showMessageBox(null, tmp, "创建新组", "加入其他组",  "取消", MB_NONE_GROUP);
				res =3;
			}else{//通过
				res=1;
			}
		}else{//当前没有组
			tmp="你还没有加入或创建过自己的组，为了保证软件功能的正常使用，请先加入一个组或创建自己的组。";
			fmbox.showMessageBox(null, tmp, "创建新组", "加入其他组", "取消", MB_NONE_GROUP);			
		}
		return res;
	}
	
	public void entryRecordsBook(){
		fmbox.showMessageBox(null, "正在获取账本，请稍等一下...", 1);
		timer_type=TIMER_OPEN_RECORD;
		timer = new Timer();
		timer.schedule(new LoadingTimer(), 100);
	}
	
	/**
	 * Runs on a timer thread; every branch ends by posting a message so results are shown by
	 * handler.
	 */
	class LoadingTimer extends TimerTask {
		@Override
		public void run() {
			switch (timer_type) {
			case TIMER_LOADING_RES:{//后台装载
				handler.sendEmptyMessage(H_LOADING_RES);	
				handler.sendEmptyMessage(H_UPDATE_AD);	
				break;
			}
			case TIMER_OPEN_RECORD:
			case TIMER_OPEN_CUR_BILL:{//查看账本
				// Spins until SystemTimerTask has emptied newRecords, so the fetch below is made
				// after all queued records have been sent or moved to crError.
				while(newRecords.size()>0){
				}
				ncRecord=NetClient.select_records(SystemManager.YEAR, SystemManager.MONTH, myUser.groupID, uid, pwd);
				if(timer_type==TIMER_OPEN_RECORD){
					handler.sendEmptyMessage(H_OPEN_RECORD);//查看帐本
				}else{
					handler.sendEmptyMessage(H_OPEN_CUR_BILL);//当前账单
				}
				break;
			}		
			case TIMER_OPEN_HISTORY:{//历史帐单
				int tmpYear=SystemManager.YEAR;	
				int tmpMonth=SystemManager.MONTH-1;	
				if(tmpMonth<=0){
					tmpMonth=12;
					tmpYear--;
				}
				ncHistory=NetClient.select_records(tmpYear, tmpMonth, myUser.groupID, uid, pwd);
				handler.sendEmptyMessage(H_OPEN_SAVE_HISTORY);
				break;
			}
			case TIMER_FLUSH_RECORDLIST:{//刷新数据
				ncRecord=NetClient.select_records(SystemManager.YEAR, SystemManager.MONTH, myUser.groupID, uid, pwd);
				handler.sendEmptyMessage(H_FLUSH_RECORDLIST);
				break;
			}
			case TIMER_GET_INFO:{//更新用户资料
				// Only limits is copied from the fetched user onto myUser before the dialog is
				// chosen.
				Connect2CS nc2=NetClient.select_user(myUser.nick, uid, pwd);
				if(nc2.hasNext()){
					ClassUser cu=ClassUser.convert2Class(nc2);
					myUser.limits=cu.limits;
					handler.sendEmptyMessage(H_GET_INFO);
				}else{
					handler.sendEmptyMessage(H_GET_INFO_ERROR);
				}
				break;
			}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 2, 1, "退出");
		menu.add(Menu.NONE, 3, 2, "注销");
		menu.add(Menu.NONE,4,3,"刷新");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// Item ids 2, 3 and 4 match those added in onCreateOptionsMenu.
		case 2:{//退出
			ActHome.this.finish();	
			SystemManager.isRunning=false;
			if(SystemManager.startAct!=null){
				SystemManager.startAct.finish();
			}			
			break;
		}
		case 3:{//注销			
			ActHome.this.finish();//结束当前界面
			
			// Keeps the remember flag from login.sf when its version header matches; otherwise
			// false is written back with the nickname and password.
			boolean isRemember=false;
			try (DataInputStream dis = SystemManager.getReadConfig("login.sf")) {
				if (SystemManager.VERSION == dis.readInt()) {//检查文件头
					isRemember=dis.readBoolean();
				}	
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SystemManager.getWriteConfig(isRemember, false,myUser.nick,myUser.password);
			SystemManager.isRunning=false;
			
			Intent intent=new Intent(ActHome.this, ActStart.class);
			startActivity(intent);
			break;			
		}
		// Reloads the current month on a timer; handler shows the outcome.
		case 4:{//刷新

			fmbox.showMessageBox(null, "正在刷新数据...", 0);
			timer_type=TIMER_FLUSH_RECORDLIST;
			timer = new Timer();
			timer.schedule(new LoadingTimer(), 50);
			
			break;
		}
		}
		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res=false;
		// Back is always consumed and asks for confirmation, with a data-loss warning while
		// uploads are queued; Menu is blocked only while uploads are queued.
		if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getRepeatCount() == 0) {//退出
			if(newRecords.size()>0){
				fmbox.showMessageBox(null, "后台还在提交你新增加的账目，如果现在退出有可能数据会丢失?", "强制退出", "等待", MB_EXIT_OPTION);
			}else{
				fmbox.showMessageBox(null, "你确定要退出么?", "退出", "取消", MB_EXIT_OPTION);
			}		
			res=true;
		}else if(keyCode == KeyEvent.KEYCODE_MENU	&& event.getRepeatCount() == 0  ){
			if(newRecords.size()>0){
				fmbox.showMessageBox(null, "后台还在提交你新增加的账目，请耐心等待它的完成吧?", "等待", 0);
				res=true;
			}		
		}
		if(!res){//其他
			res= super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Download callbacks only store a value and post a message, so they can be called from a
	 * non-UI thread.
	 */
	public void updateDownloadProgress(int per) {// 更新的百分比
		progress=per;
		handler.sendEmptyMessage(H_DOWNLOAD_PROGRESS);
	}

	public void notifyDownloadState(boolean isok) {// 连接过程是否出错
		downloadCheckIsOk=isok;
		handler.sendEmptyMessage(H_DOWNLOAD_STATE);
	}

	public void notifyDownloadOver() {
		handler.sendEmptyMessage(H_DOWNLOAD_OVER);
	}

}
