/*
 * Client helpers for a finance service: one half builds requests, the other encodes records, users
 * and groups as a binary stream. Each request method makes its own Connect2CS, adds named
 * parameters, calls post with addr plus an endpoint path and returns that object, so no state is
 * shared between calls. The reader and writer pairs must agree on field order and types, because
 * the stream carries no field names. readObject and writeObject frame a list as an int count
 * followed by that many elements.
 */
package obrimex.finance;

import com.sinyuee.modules.net.Connect2CS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class NetClient {
	/**
	 * Every request method appends a slash and an endpoint name to this base, e.g. login posts to
	 * addr + "/login".
	 */
	private final static String addr="http://service.finance.example/services/AARecord.asmx";
	/**
	 * Command codes step by 1000, from 1000 up to 5000.
	 */
	public static final int CMD_TEST=1000;
	public static final int CMD_LOGIN=2000;
	public static final int CMD_REGIST=3000;
	public static final int CMD_AD=4000;
	public static final int CMD_UPDATE=5000;
	//cmd-function map
	//record
	public static final int UPDATE_RECORD=101;
	public static final int DELETE_RECORDS=102;
	public static final int INSERT_RECORD=103;//插入一条记录
	public static final int SELECT_RECORD=104;
	public static final int SELECT_RECORDS_USERID=105;
	public static final int SELECT_RECORDS=106;
	//group
	public static final int DELETE_GROUP=107;
	public static final int UPDATE_GROUP=108;
	public static final int INSERT_GROUP=109;
	public static final int SELECT_GROUP=110;
	public static final int SELECT_GROUPS=111;
	/**
	 * Filed under the group heading but numbered 100, one below the record codes that start at
	 * 101. No constant here takes 120, and 121 is declared after 122.
	 */
	public static final int UPDATE_RECORD_BILL=100;
	//user group
	public static final int SEARCH_USER=112;
	public static final int DELETE_USERS=113;
	public static final int UPDATE_USER=114;
	public static final int INSERT_USER=115;
	public static final int SELECT_USER_NICK=116;
	public static final int SELECT_USER_ID=117;
	public static final int SELECT_USERS=118;
	public static final int SELECT_SHARED_GROUPS=119;
	public static final int UPDATE_USER_GROUPID=122;
	public static final int UPDATE_SHARED_GROUP=121;

	/**
	 * Starts at TYPE_NULL, which is 0. Of the TYPE_ codes, only TYPE_RECORDS, TYPE_USERS and
	 * TYPE_GROUPS select an element reader or writer in readObject and writeObject.
	 */
	public int return_type=TYPE_NULL;
	public int return_int;
	public boolean return_bool;
	public int[] return_intarray;
	public ArrayList<Object> return_list;
	public long return_long;
	public Object return_object;
	public String return_string;
	public static final int TYPE_NULL=0;
	public static final int TYPE_BOOL=1;
	public static final int TYPE_INT=2;
	public static final int TYPE_STRING=3;
	public static final int TYPE_LONG=4;
	public static final int TYPE_DOUBLE=5;
	public static final int TYPE_INTARRAY=10;
	public static final int TYPE_RECORD=20;
	public static final int TYPE_USER=21;
	public static final int TYPE_GROUP=22;
	public static final int TYPE_RECORDS=23;
	public static final int TYPE_USERS=24;
	public static final int TYPE_GROUPS=25;
	public static final int TYPE_END=50;

	public int test(){
		return 0;
	}
	/**
	 * Reads twelve fields in the order writeRecord writes them, then the ext flag. Only when ext
	 * is exactly 1 does one more UTF string follow for extUserName, so any other ext value leaves
	 * that field unset and the next read starts right after the flag.
	 */
	public static ClassRecord readRecord(DataInputStream dis) throws Exception{
		ClassRecord rc=new ClassRecord(dis.readInt(),dis.readUTF(),dis.readInt(),dis.readDouble(),dis.readDouble(),dis.readUTF(),dis.readInt(),dis.readInt(),dis.readUTF(),dis.readUTF(),dis.readInt(),dis.readInt());
		rc.ext=dis.readInt();
		if(rc.ext==1){
			rc.extUserName=dis.readUTF();
		}
		return rc;
	}
	/**
	 * Reads int, four UTF strings, int, UTF, matching writeGroup's order of id, name, addr,
	 * buildDate, lastBillDate, billBuildDay, comment.
	 */
	public static ClassGroup readGroup(DataInputStream dis) throws Exception{
		ClassGroup gc=new ClassGroup(dis.readInt(),dis.readUTF(),dis.readUTF(),dis.readUTF(),dis.readUTF(),dis.readInt(),dis.readUTF());
		return gc;
	}
	/**
	 * Reads int, six UTF strings, two ints, UTF, int, UTF, the same layout writeUser produces. The
	 * third string is passed on exactly as read, so it holds whatever writeUser's encoding call
	 * produced rather than the raw field.
	 */
	public static ClassUser readUser(DataInputStream dis) throws Exception{
		ClassUser uc=new ClassUser(dis.readInt(),dis.readUTF(),dis.readUTF(),dis.readUTF(),dis.readUTF(),dis.readUTF(),dis.readUTF(),dis.readInt(),dis.readInt(),dis.readUTF(),dis.readInt(),dis.readUTF());
		return uc;
	}
	/**
	 * The count is always consumed first. For example, TYPE_GROUPS with a count of 2 reads two
	 * seven-field groups, while a type outside the three list codes reads the count and returns an
	 * empty list, leaving any elements on the stream. The early return for records gives the same
	 * result as falling through.
	 */
	public static ArrayList<Object> readObject(DataInputStream dis,int type) throws Exception{
		int size=dis.readInt();
		ArrayList<Object> list=new ArrayList<Object>();
		if(type==NetClient.TYPE_RECORDS){
			for(int i=0;i<size;++i){
				list.add(NetClient.readRecord(dis));
			}
			return list;
		}else if(type==NetClient.TYPE_USERS){
			for(int i=0;i<size;++i){
				list.add(NetClient.readUser(dis));
			}
		}else if(type==NetClient.TYPE_GROUPS){
			for(int i=0;i<size;++i){
				list.add(NetClient.readGroup(dis));
			}
		}
		return list;
	}
	/**
	 * Field order here is the contract readRecord relies on; reordering one side alone corrupts
	 * every later read. writeUTF throws NullPointerException for a null string and
	 * UTFDataFormatException past 65535 encoded bytes. That means each string field must be
	 * non-null, and extUserName must be non-null only when ext is 1.
	 */
	public static void writeRecord(DataOutputStream dos,ClassRecord rc) throws Exception{
		dos.writeInt(rc.id);
		dos.writeUTF(rc.name);
		dos.writeInt(rc.num);
		dos.writeDouble(rc.singlePrice);
		dos.writeDouble(rc.totalValue);
		dos.writeUTF(rc.buildTime);
		dos.writeInt(rc.inputDataUserID);
		dos.writeInt(rc.payUserID);
		dos.writeUTF(rc.comment);
		dos.writeUTF(rc.sharePeople);
		dos.writeInt(rc.isBuildBill);
		dos.writeInt(rc.groupID);
		dos.writeInt(rc.ext);
		if(rc.ext==1){
			dos.writeUTF(rc.extUserName);
		}
	}
	/**
	 * The password is passed through UtilSmart.getObriMexEncode before writeUTF, so the stream
	 * carries that result, not uc.password itself. The other string fields must be non-null for
	 * writeUTF.
	 */
	public static void writeUser(DataOutputStream dos,ClassUser uc) throws Exception{
		dos.writeInt(uc.id);
		dos.writeUTF(uc.nick);
		dos.writeUTF(UtilSmart.getObriMexEncode(uc.password));
		dos.writeUTF(uc.name);
		dos.writeUTF(uc.email);
		dos.writeUTF(uc.room);
		dos.writeUTF(uc.phone);
		dos.writeInt(uc.limits);
		dos.writeInt(uc.groupID);
		dos.writeUTF(uc.expiryDate);
		dos.writeInt(uc.notifyType);
		dos.writeUTF(uc.comment);
	}
	public static void writeGroup(DataOutputStream dos,ClassGroup gc) throws Exception{
		dos.writeInt(gc.id);
		dos.writeUTF(gc.name);
		dos.writeUTF(gc.addr);
		dos.writeUTF(gc.buildDate);
		dos.writeUTF(gc.lastBillDate);
		dos.writeInt(gc.billBuildDay);
		dos.writeUTF(gc.comment);
	}
	/**
	 * The count is written for every type, even one with no element writer, in which case nothing
	 * else follows. The casts throw ClassCastException if the list holds objects that do not match
	 * the type code.
	 */
	public static void writeObject(DataOutputStream dos,ArrayList<Object> list,int type) throws Exception{
		int size=list.size();
		dos.writeInt(size);
		if(type==NetClient.TYPE_RECORDS){
			for(int i=0;i<size;++i){
				NetClient.writeRecord(dos,(ClassRecord)list.get(i));
			}
			return;
		}else if(type==NetClient.TYPE_USERS){
			for(int i=0;i<size;++i){
				NetClient.writeUser(dos,(ClassUser)list.get(i));
			}
		}else if(type==NetClient.TYPE_GROUPS){
			for(int i=0;i<size;++i){
				NetClient.writeGroup(dos,(ClassGroup)list.get(i));
			}
		}
	}

	/**
	 * Sends only the nick and password given, with no uid, and posts to the login endpoint.
	 */
	public static Connect2CS login(String nick,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("nick",nick);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/login");	
		return cs;
	}
	
	/**
	 * Sends every user field with underscore-prefixed names, the password first passed through
	 * getObriMexEncode as in writeUser. Unlike the other write calls, it carries no uid or pwd
	 * pair.
	 */
	public static Connect2CS regist(ClassUser uc){
		Connect2CS cs=new Connect2CS();
		cs.addParam("_id",uc.id);				
		cs.addParam("_nick",uc.nick);				
		cs.addParam("_password",UtilSmart.getObriMexEncode(uc.password));				
		cs.addParam("_name",uc.name);				
		cs.addParam("_email",uc.email);				
		cs.addParam("_room",uc.room);				
		cs.addParam("_phone",uc.phone);				
		cs.addParam("_limits",uc.limits);				
		cs.addParam("_groupID",uc.groupID);				
		cs.addParam("_expiryDate",uc.expiryDate);				
		cs.addParam("_notifyType",uc.notifyType);				
		cs.addParam("_comment",uc.comment);				
		cs.post(NetClient.addr+"/regist");			
		return cs;
	}

	public boolean getUpdate(){
		return true;
	}
	/**
	 * Underscore names carry the record's fields, and the plain uid and pwd carry the caller's
	 * credentials, the pattern every authenticated call here follows. extUserName is sent whatever
	 * ext holds, unlike writeRecord, which writes it only when ext is 1.
	 */
	public static Connect2CS update_record(ClassRecord rc,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("_id",rc.id);
		cs.addParam("_name",rc.name);
		cs.addParam("_num",rc.num);
		cs.addParam("_singlePrice",rc.singlePrice);
		cs.addParam("_totalValue",rc.totalValue);
		cs.addParam("_buildTime",rc.buildTime);
		cs.addParam("_inputDataUserID",rc.inputDataUserID);
		cs.addParam("_payUserID",rc.payUserID);
		cs.addParam("_comment",rc.comment);
		cs.addParam("_sharePeople",rc.sharePeople);
		cs.addParam("_isBuildBill",rc.isBuildBill);
		cs.addParam("_groupID",rc.groupID);
		cs.addParam("_ext",rc.ext);
		cs.addParam("_extUserName",rc.extUserName);
		cs.addParam("uid",uid);
		cs.addParam("pwd",pwd);
		cs.post(NetClient.addr+"/update_record");
		return cs;
	}
	/**
	 * The id array goes through addParamRange under one name instead of addParam.
	 */
	public static Connect2CS delete_records(int[] ids,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParamRange("ids",ids);
		cs.addParam("uid",uid);
		cs.addParam("pwd",pwd);
		cs.post(NetClient.addr+"/delete_records");
		return cs;
	}
	/**
	 * Sends the same parameters as update_record; only the endpoint path differs.
	 */
	public static Connect2CS insert_record(ClassRecord rc,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("_id",rc.id);
		cs.addParam("_name",rc.name);
		cs.addParam("_num",rc.num);
		cs.addParam("_singlePrice",rc.singlePrice);
		cs.addParam("_totalValue",rc.totalValue);
		cs.addParam("_buildTime",rc.buildTime);
		cs.addParam("_inputDataUserID",rc.inputDataUserID);
		cs.addParam("_payUserID",rc.payUserID);
		cs.addParam("_comment",rc.comment);
		cs.addParam("_sharePeople",rc.sharePeople);
		cs.addParam("_isBuildBill",rc.isBuildBill);
		cs.addParam("_groupID",rc.groupID);
		cs.addParam("_ext",rc.ext);
		cs.addParam("_extUserName",rc.extUserName);
		cs.addParam("uid",uid);
		cs.addParam("pwd",pwd);
		cs.post(NetClient.addr+"/insert_record");
		return cs;
	}
	/**
	 * Filters by year, month and group id; the values are sent as given, without range checks.
	 */
	public static Connect2CS select_records(int year,int month,int groupid,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("year",year);				
		cs.addParam("month",month);				
		cs.addParam("groupid",groupid);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/select_records");	
		return cs;
	}

	/**
	 * Identifies the group by id alone rather than sending the whole object.
	 */
	public static Connect2CS delete_group(int id,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("id",id);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/delete_group");	
		return cs;
	}
	/**
	 * Field set and order match writeGroup, followed by the caller's uid and pwd.
	 */
	public static Connect2CS update_group(ClassGroup gc,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("_id",gc.id);				
		cs.addParam("_name",gc.name);				
		cs.addParam("_addr",gc.addr);				
		cs.addParam("_buildDate",gc.buildDate);				
		cs.addParam("_lastBillDate",gc.lastBillDate);				
		cs.addParam("_billBuildDay",gc.billBuildDay);				
		cs.addParam("_comment",gc.comment);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/update_group");	
		return cs;
	}
	/**
	 * Same parameters as update_group, posted to the insert endpoint.
	 */
	public static Connect2CS insert_group(ClassGroup gc,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("_id",gc.id);				
		cs.addParam("_name",gc.name);				
		cs.addParam("_addr",gc.addr);				
		cs.addParam("_buildDate",gc.buildDate);				
		cs.addParam("_lastBillDate",gc.lastBillDate);				
		cs.addParam("_billBuildDay",gc.billBuildDay);				
		cs.addParam("_comment",gc.comment);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/insert_group");	
		return cs;
	}
	/**
	 * Looks up one group by id, with the caller's uid and pwd.
	 */
	public static Connect2CS select_group(int id,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("id",id);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/select_group");	
		return cs;
	}
	/**
	 * min and max are sent unchanged; nothing here checks that min is not above max.
	 */
	public static Connect2CS select_groups(int min,int max,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("min",min);				
		cs.addParam("max",max);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/select_groups");	
		return cs;
	}
	/**
	 * Carries only the nick, with no uid or pwd.
	 */
	public static Connect2CS search_user(String nick){
		Connect2CS cs=new Connect2CS();
		cs.addParam("nick",nick);				
		cs.post(NetClient.addr+"/search_user");	
		return cs;
	}
	/**
	 * Encodes the password field before sending, as regist and writeUser do. It then adds the
	 * caller's uid and pwd, which are sent unencoded.
	 */
	public static Connect2CS update_user(ClassUser uc,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("_id",uc.id);				
		cs.addParam("_nick",uc.nick);				
		cs.addParam("_password",UtilSmart.getObriMexEncode(uc.password));				
		cs.addParam("_name",uc.name);				
		cs.addParam("_email",uc.email);				
		cs.addParam("_room",uc.room);				
		cs.addParam("_phone",uc.phone);				
		cs.addParam("_limits",uc.limits);				
		cs.addParam("_groupID",uc.groupID);				
		cs.addParam("_expiryDate",uc.expiryDate);				
		cs.addParam("_notifyType",uc.notifyType);				
		cs.addParam("_comment",uc.comment);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/update_user");	
		return cs;
	}
	/**
	 * Same parameters and encoding as update_user, posted to the insert endpoint.
	 */
	public static Connect2CS insert_user(ClassUser uc,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("_id",uc.id);				
		cs.addParam("_nick",uc.nick);				
		cs.addParam("_password",UtilSmart.getObriMexEncode(uc.password));				
		cs.addParam("_name",uc.name);				
		cs.addParam("_email",uc.email);				
		cs.addParam("_room",uc.room);				
		cs.addParam("_phone",uc.phone);				
		cs.addParam("_limits",uc.limits);				
		cs.addParam("_groupID",uc.groupID);				
		cs.addParam("_expiryDate",uc.expiryDate);				
		cs.addParam("_notifyType",uc.notifyType);				
		cs.addParam("_comment",uc.comment);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/insert_user");	
		return cs;
	}
	/**
	 * Looks up a user by nick rather than by id, with the caller's credentials.
	 */
	public static Connect2CS select_user(String nick,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("nick",nick);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/select_user");	
		return cs;
	}
	/**
	 * isShowAll is sent as a boolean parameter alongside the group id.
	 */
	public static Connect2CS select_users(int gid,boolean isShowAll,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("gid",gid);				
		cs.addParam("isShowAll",isShowAll);				
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/select_users");	
		return cs;
	}
	/**
	 * Posts to the update_user_groupid endpoint, and also sends the limit value with the target
	 * nick and group id.
	 */
	public static Connect2CS update_user_gid_limit(String nick,int gid,int limit,int uid,String pwd){
		Connect2CS cs=new Connect2CS();
		cs.addParam("nick",nick);				
		cs.addParam("gid",gid);	
		cs.addParam("limit",limit);	
		cs.addParam("uid",uid);				
		cs.addParam("pwd",pwd);				
		cs.post(NetClient.addr+"/update_user_groupid");	
		return cs;
	}
}
