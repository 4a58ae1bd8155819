/*
 * Holds one expense record and rebuilds records from a Connect2CS stream, which is read strictly
 * in sequence: a count, then for each record twelve fixed fields, an ext flag and, when that flag
 * is 1, one extra name.
 */
package obrimex.finance;

import com.sinyuee.modules.net.Connect2CS;

import java.util.ArrayList;

public class ClassRecord
{

	public int id = 0;
	public String name = "";
	public int num = 0;
	public double singlePrice = 0f;
	public double totalValue = 0f;
	public String buildTime = "0000-00-00 00:00:00";
	public int inputDataUserID = 0;
	public int payUserID = 0;
	public String comment = "";
	public String sharePeople = "";
	public int isBuildBill = 0;
	public int groupID = 0;
	public String extUserName = "";//额外增加当该记录为他人分担时
	/**
	 * When 1, convert2Class has also read extUserName after the fixed fields; any other value
	 * leaves that name empty.
	 */
	public int ext = 0;
	
	public ClassRecord(int _id, String _name, int _num, double _singlePrice, double _totalValue, String _buildTime,
			int _inputDataUserID, int _payUserID, String _comment, String _sharePeople, int _isBuildBill, int _groupID )
	{
		id = _id;
		if(_name != null)
		{
			name = _name;
		}
		num = _num;
		singlePrice = _singlePrice;
		totalValue = _totalValue;
		// A value containing a dot loses its last two characters, so "10:00:00.0" becomes
		// "10:00:00"; a null keeps the default.
		if(_buildTime != null&&_buildTime.indexOf(".")!=-1)
		{
			buildTime = _buildTime.substring(0, _buildTime.length()-2);
		}
		else if(_buildTime != null) 
		{
			buildTime = _buildTime;
		}
		inputDataUserID = _inputDataUserID;
		payUserID = _payUserID;
		if(_comment != null)
		{
			comment = _comment;
		}
		if(_sharePeople != null)
		{
			sharePeople = _sharePeople;
		}
		isBuildBill = _isBuildBill;
		groupID = _groupID;

	}
	
	public static ArrayList<Object> convert2ClassArray(Connect2CS cs)
	{
		// A size of zero or less yields an empty list.
		int size = cs.nextInt();
		ArrayList<Object> crs = new ArrayList<Object>();
		for(int i=0;i<size;i++)
		{
			crs.add(convert2Class(cs));
		}
		return crs;
	}
	
	public static ClassRecord convert2Class(Connect2CS cs)
	{
		// Arguments are evaluated left to right, so the parameter order here is the order in which
		// values are read from the stream.
		ClassRecord cr = new ClassRecord(
				cs.nextInt(),
				cs.nextString(),
				cs.nextInt(),
				cs.nextDouble(),
				cs.nextDouble(),
				cs.nextString(),
				cs.nextInt(),
				cs.nextInt(),
				cs.nextString(),
				cs.nextString(),
				cs.nextInt(),
				cs.nextInt());
		cr.ext = cs.nextInt();
		if(cr.ext == 1)
		{
			cr.extUserName = cs.nextString();
		}
		return cr;
	}
}
