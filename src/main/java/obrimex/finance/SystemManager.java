/*
 * Holds app-wide static state and helpers: the screen size and today's date captured by
 * initDevice, a storage directory chosen on first use, a shared map and list for passing data
 * between activities, and binary files for the month's records and the login settings. Every file
 * path is built from getCurrentUsePath, so the first file call probes the SD card directory and
 * then the internal one, creating a candidate if it is absent. Record reads and writes take the
 * year and month from YEAR and MONTH, so initCurrentDate (called by initDevice) must run before
 * them.
 */
package obrimex.finance;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统管理类，负责用户偏好设置的读写，网络状态判断，设备信息收集，本地存档读写，应用程序路径定义等
 *
 */

public class SystemManager {

	public static final int VERSION=1048832;																	//系统版本号
	
	public static int SW;																//设备屏幕参数：宽
	
	public static int SH;																//设备屏幕参数：高
	
	public static int YEAR,MONTH,DAY;													//保存当前日历
	
	public static Activity startAct;													//系统启动所在Activity
	
	public static String PACKNAME="obrimex.finance";									//应用主路径包名
	
	private static Map<String,Object>  uri=new HashMap<String,Object>();				//跳转数据的key与value对，用于在Activity切换时暂时保存传递的数据
	private static ArrayList<Object> list=new ArrayList<Object>();						//当Activity跳转为单对象传递时，只能通过该集合
	
	/**
	 * judgeStorePath tries index 1 before index 2; getCurrentUsePath gets index 0 when neither can
	 * be used.
	 */
	private static String[] appPath={"","/sdcard/smmifinance","/data/data/"+PACKNAME+"/finance"};	//保存应用目录位置数组，0为无效路径，1为SD卡路径，2为内部存储路径
	private static String currentUsePath=null;										//加载后的数据存储路径
	
	public static boolean isRunning=false;												//运行状态标志
	
	/**
	 * The chosen path is cached, so later calls skip the file-system probe unless the field is
	 * empty.
	 */
	public static String getCurrentUsePath(){										//初始化存储路径标志，若路径为空或无效才进行路径检测判断
		if(currentUsePath==null || currentUsePath.equals("")){
			currentUsePath=appPath[judgeStorePath()];
		}
		return currentUsePath;														//返回准备好的存储路径
	}
	
	public static boolean checkNetWorkStatus(Activity inst)//判断网络状态
	{
		ConnectivityManager cwjManager;
		boolean sataus=false;
		cwjManager = (ConnectivityManager)inst.getSystemService(Context.CONNECTIVITY_SERVICE);
		cwjManager.getActiveNetworkInfo();
		 // With no active network the result stays false; otherwise it is the active network's
		 // availability.
		 if(cwjManager.getActiveNetworkInfo()!=null)
		 {
			 sataus= cwjManager.getActiveNetworkInfo().isAvailable();
		 }
		 return sataus;
	}
	private static int judgeStorePath(){										//初始化应用存储路径，判断可用性
		// The loop order sets the priority: the SD card path wins whenever it exists or can be
		// created.
		for(int i=1;i<appPath.length;i++){
			if(checkStoreAvailble(appPath[i]))
				return i;
		}
		return 0;
	}
	private static boolean checkStoreAvailble(String path){						//根据应用路径判断其存在性与可用性，若无路径则创建同名路径
		File file=new File(path);
		if(!file.exists()){
			try{
				file.mkdir();
			}catch(Exception e){
				return false;
			}
			// mkdir reports failure by its return value rather than by an exception, so existence
			// is checked again afterwards.
			return file.exists();
		}
		return true;
	}
	public static Object getUri(String key)										//通用Activity通讯部分，用于获取上一个Activity传递下来的信息
	{
		 return uri.containsKey(key)?uri.get(key):null;
	}
	public static void setUriList(ArrayList<Object> ls){
		// Stores the caller's list itself, so later changes made by either side are seen by both.
		list=ls;
	}
	public static ArrayList<Object> getUriList(){								
		return list;
	}
	public static void clearUri(){
		uri.clear();
		// After clearing, getUriList returns null until setUriList is called again.
		list=null;
	}
	public static void setUri(String key,Object value)							//通用Activity通讯部分，用于向下一个Activity传递数据
	{
		uri.put(key, value);
	}
	public static void setFullScreen(Activity inst)
	{
		// Requesting a window feature must happen before the activity sets its content view.
		inst.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		inst.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	}
	public static void initDevice(Activity act)									//初始化手机参数，比例等
	{
		DisplayMetrics dm=new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		SH=dm.heightPixels;
		SW=dm.widthPixels;
		initCurrentDate();
	}
	public static ArrayList<Object> readLocalCurrentRecords(ActHome ah)
	{
		final int tmpYear=SystemManager.YEAR;
		final int tmpMonth=SystemManager.MONTH;
		// The file sits in a folder named after the user's nick, and its name is the year digits
		// followed directly by the month digits, with no separator or padding.
		File file=new File(SystemManager.getCurrentUsePath()+"/"+ah.myUser.nick+"/"+tmpYear+tmpMonth+".smmi");
		ArrayList<Object> list=null;
		if(file.exists()){
			try(DataInputStream dis=new DataInputStream(new FileInputStream(file))){
				// If the version, the two type codes or the count 3 do not match, list stays null
				// and the file is kept; only an exception deletes the file.
				if(VERSION==dis.readInt()){
					if(dis.readInt()==NetClient.TYPE_USERS && dis.readInt()==NetClient.TYPE_RECORDS && dis.readInt()==3){
						// The stored users are read only to move the stream forward; the records
						// list is what gets returned, and the trailing group name is read and
						// dropped.
						NetClient.readObject(dis, NetClient.TYPE_USERS);
						list=NetClient.readObject(dis, NetClient.TYPE_RECORDS);
						dis.readUTF();
					}
				}
				dis.close();
			}catch(Exception e){
				e.printStackTrace();
				file.delete();//读取失败，删除原有存档数据
			}
		}
		return list;
	}
	public static void writeLocalCurrentRecords(ActHome ah){
		//尝试写文档
		final int tmpYear=SystemManager.YEAR;
		final int tmpMonth=SystemManager.MONTH;
		File file=new File(SystemManager.getCurrentUsePath()+"/"+ah.myUser.nick+"/"+tmpYear+tmpMonth+".smmi");
		try {
			file.createNewFile();
			// The field order must match readLocalCurrentRecords: version, two type codes, the
			// count 3, users, records, then the group name.
			DataOutputStream dos=new DataOutputStream(new FileOutputStream(file));
			dos.writeInt(VERSION);
			dos.writeInt(NetClient.TYPE_USERS);
			dos.writeInt(NetClient.TYPE_RECORDS);
			dos.writeInt(3);
			NetClient.writeObject(dos,ah.groupUsers , NetClient.TYPE_USERS);
			NetClient.writeObject(dos,ah.recordList , NetClient.TYPE_RECORDS);
			dos.writeUTF(ah.myGroup.name);
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public static boolean getWriteConfig(boolean isRember,boolean isAutoLogin,String userNick,String userPwd){
		File file=new File(SystemManager.getCurrentUsePath());
		if(!file.exists()){
			file.mkdir();
		}
		file=new File(SystemManager.getCurrentUsePath()+"/"+"login.sf");
		
		try {
			if(!file.exists())
				file.createNewFile();
			DataOutputStream dos=new DataOutputStream(new FileOutputStream(file));
			dos.writeInt(SystemManager.VERSION);
			// This first flag tells a reader whether a password follows, and it is true whenever
			// auto-login is on, even if remembering is off.
			dos.writeBoolean(isRember||isAutoLogin);
			dos.writeBoolean(isAutoLogin);
			dos.writeUTF(userNick);
			if(isRember||isAutoLogin){
				byte[] bys=userPwd.getBytes();
				dos.writeInt(bys.length);
				// Each password byte follows a marker byte of i+'A' (low 8 bits), so a reader must
				// skip every other byte; for a three-byte password the markers are 'A', 'B' and
				// 'C'.
				for(int i=0;i<bys.length;i++){
					dos.writeByte(i+'A');
					dos.writeByte(bys[i]);
				}
			}
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
			try{
				return false;
			}finally{
				return false;
			}
		}
		return true;
	}
	public static DataInputStream getReadConfig(String name) throws FileNotFoundException{
		
		File file=new File(SystemManager.getCurrentUsePath()+"/"+name);
		
		// Returns null when the file is absent; the caller owns the returned stream and must close
		// it.
		return file.exists()?new DataInputStream(new FileInputStream(file)):null;
		
	}
	public static void initCurrentDate(){
		Time t=new Time();
		t.setToNow();
		YEAR=t.year;
		// Time counts months from 0, so 1 is added to give 1 to 12; monthDay already starts at 1.
		MONTH=t.month+1;
		DAY=t.monthDay;
	}
	public static String getCurrentTime(){
		SimpleDateFormat dateFm =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate=new Date(System.currentTimeMillis());
		return dateFm.format(curDate);
	}
	public static void Log(String message){
		System.out.println(message);
	}

}
