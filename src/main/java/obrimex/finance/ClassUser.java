/*
 * Holds one user's profile and rebuilds users from a Connect2CS stream, reading a count and then,
 * for each user, twelve fields in constructor-parameter order.
 */
package obrimex.finance;

import com.sinyuee.modules.net.Connect2CS;

import java.util.ArrayList;

public class ClassUser
{

	public int id = 0;
	public String nick = "";
	public String password = "";
	public String name = "";
	public String email = "";
	public String room = "";
	public String phone = "";
	public int limits = -1;
	public int groupID = -1;
	public int notifyType = 1;
	public String comment = "";
	/**
	 * Unlike the other strings it has no default, so it stays null when the constructor gets null.
	 */
	public String expiryDate;

	public ClassUser(int _id, String _nick, String _password, String _name, String _email,
			String _room, String _phone, int _limits, int _groupID, String _expiryDate, int _notifyType, String _comment)
	{
		id = _id;
		if (_nick != null)
		{
			nick = _nick;
		}
		if (_password != null)
		{
			password = _password;
		}
		if (_name != null)
		{
			name = _name;
		}
		if (_email != null)
		{
			email = _email;
		}
		if (_room != null)
		{
			room = _room;
		}
		if (_phone != null)
		{
			phone = _phone;
		}
		// A value containing a dot loses its last two characters, so "10:00:00.0" becomes
		// "10:00:00".
		if (_expiryDate != null && _expiryDate.indexOf(".") != -1)
		{
			expiryDate = _expiryDate.substring(0, _expiryDate.length() - 2);
		}
		else if (_expiryDate != null)
		{
			expiryDate = _expiryDate;
		}
		limits = _limits;
		groupID = _groupID;
		notifyType = _notifyType;
		if (_comment != null)
		{
			comment = _comment;
		}
	}

	public static ArrayList<Object> convert2ClassArray(Connect2CS cs)
	{
		// A count of zero or less gives an empty list.
		int size = cs.nextInt();
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < size; i++)
		{
			list.add(convert2Class(cs));
		}
		return list;
	}

	public static ClassUser convert2Class(Connect2CS cs)
	{
		// Arguments are evaluated left to right, so this order must match the order in which the
		// fields were written to the stream.
		ClassUser uc = new ClassUser(cs.nextInt(), cs.nextString(), cs.nextString(),
				cs.nextString(), cs.nextString(), cs.nextString(), cs.nextString(), cs.nextInt(), cs.nextInt(), cs.nextString(),cs.nextInt(),cs.nextString());
		return uc;
	}
}
