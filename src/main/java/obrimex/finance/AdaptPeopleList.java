/*
 * Adapts one or two lists of ClassUser members to rows of name, room, phone and a permission-state
 * text from FormMyInfo.getLimitsState. upateData flattens both lists into one string map per row,
 * and getView binds them to a recycled css_people_list row through a tagged ViewHolder.
 */
package obrimex.finance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdaptPeopleList extends BaseAdapter {
	private int listDataSize = 0;
	private Context myContext;
	private ArrayList<Map<String, Object>> allData;
	
	public AdaptPeopleList(Context c) {
		myContext = c;
	}

	@Override
	public int getCount() {
		return listDataSize;
	}

	@Override
	public Object getItem(int position) {
		return allData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView name;
		TextView addr;
		TextView phone;
		TextView state;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			LayoutInflater factory = LayoutInflater.from(myContext);
			convertView = factory.inflate(R.layout.css_people_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.cssPeopleListName);
			holder.addr = (TextView) convertView.findViewById(R.id.cssPeopleListAddr);
			holder.phone = (TextView) convertView.findViewById(R.id.cssPeopleListPhone);
			holder.state = (TextView) convertView.findViewById(R.id.cssPeopleListState);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = allData.get(position);
		holder.name.setText((String) item.get("name"));
		holder.addr.setText((String) item.get("addr"));
		holder.phone.setText((String) item.get("phone"));
		holder.state.setText((String) item.get("state"));
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * groupUsers is required and shown first with untrimmed fields; groupUsers0 may be null, and
	 * its rows follow, passed through UtilSmart.trimStr with limits 6, 20 and 11.
	 */
	public void upateData(ArrayList<Object> groupUsers, ArrayList<Object> groupUsers0) {
		allData = new ArrayList<Map<String, Object>>();
		ClassUser cu;
		for(int i = 0; i < groupUsers.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			// Elements are cast to ClassUser, so any other type in either list throws.
			cu = (ClassUser)groupUsers.get(i);
			item.put("name", cu.name);
			// The room value goes under the "addr" key, which getView shows in the address field.
			item.put("addr", cu.room);
			item.put("phone", cu.phone);
			item.put("state", FormMyInfo.getLimitsState(cu.limits));
			allData.add(item);
		}
		if (null != groupUsers0) 
			for(int i = 0; i < groupUsers0.size(); i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				cu = (ClassUser)groupUsers0.get(i);
				item.put("name", UtilSmart.trimStr(cu.name, 6));
				item.put("addr", UtilSmart.trimStr(cu.room, 20));
				item.put("phone", UtilSmart.trimStr(cu.phone, 11));
				item.put("state", FormMyInfo.getLimitsState(cu.limits));
				allData.add(item);
			}
		// With two users in the first list and three in the second, getCount becomes 5.
		listDataSize = allData.size();
	}
}
