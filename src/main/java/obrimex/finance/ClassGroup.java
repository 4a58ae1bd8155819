/*
 * Holds one group's id, name, address, dates, bill day and comment, built by convert2Class from
 * values read in order from a Connect2CS reply.
 */
package obrimex.finance;

import com.sinyuee.modules.net.Connect2CS;

public class ClassGroup {
	public int id = 0;
	public String name = "";	
	public String addr = "";	
	public String buildDate = "";
	public String lastBillDate = "";
	public int billBuildDay = 0;
	public String comment = "";
	
	public ClassGroup(int _id, String _name, String _addr, String _buildDate, String _lastBillDate, int _billBuildDay, String _comment) {
		this.id = _id;
		if (null != _name)
			this.name = _name;
		if (null != _addr) 
			this.addr = _addr;
		// Any date string containing a dot loses its last two characters, e.g. "a.0" becomes "a";
		// unlike the other strings, a null lastBillDate stays null rather than "".
		if (null != _buildDate && -1 != _buildDate.indexOf(".")) 
			this.buildDate = _buildDate.substring(0, _buildDate.length() - 2);
		else if (null != _buildDate)
			this.buildDate = _buildDate;
		
		if (null != _lastBillDate && -1 != _lastBillDate.indexOf(".")) 
			this.lastBillDate = _lastBillDate.substring(0, _lastBillDate.length() - 2);
		else
			this.lastBillDate = _lastBillDate;
		
		this.billBuildDay = _billBuildDay;
		if (null != _comment)
			this.comment = _comment;
	}
	
	/**
	 * Java evaluates the arguments left to right, so the reply must hold int, four strings, int,
	 * string in that order.
	 */
	public static ClassGroup convert2Class(Connect2CS cs) {
		ClassGroup gc = new ClassGroup(cs.nextInt(), 
				cs.nextString(), cs.nextString(), 
				cs.nextString(), cs.nextString(), 
				cs.nextInt(), cs.nextString());		
		return gc;
	}
}
