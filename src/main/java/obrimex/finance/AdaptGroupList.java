/*
 * Adapts a list of ClassGroup objects to rows of name, address and creation time, shortening the
 * text in upateData so getView only copies strings into a recycled css_groups_list row.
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

public class AdaptGroupList extends BaseAdapter {
	private int listDataSize = 0;
	private Context myContext;
	private ArrayList<Map<String, Object>> allData;
	
	public AdaptGroupList(Context c) {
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
		TextView time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are reused through the ViewHolder kept in the view's tag; an untagged view gets a
		// fresh inflate.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			LayoutInflater factory = LayoutInflater.from(myContext);
			convertView = factory.inflate(R.layout.css_groups_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.cssGroupsListName);
			holder.addr = (TextView) convertView.findViewById(R.id.cssGroupsListAddr);
			holder.time = (TextView) convertView.findViewById(R.id.cssGroupsListCreateTime);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = allData.get(position);
		holder.name.setText((String) item.get("name"));
		holder.addr.setText((String) item.get("addr"));
		holder.time.setText((String) item.get("time"));
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Each element must be a ClassGroup or the cast fails; name and address pass through
	 * UtilSmart.trimStr with limits 12 and 15, and buildDate is shown as the constructor stored
	 * it.
	 */
	public void upateData(ArrayList<Object> gcs) {
		allData = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < gcs.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			ClassGroup cg = (ClassGroup)gcs.get(i);
			item.put("name", UtilSmart.trimStr(cg.name, 12));
			item.put("addr", UtilSmart.trimStr(cg.addr, 15));
			item.put("time", cg.buildDate);
			allData.add(item);
		}
		// getCount reads this size, so rows appear only after this call and drop to zero for an
		// empty list.
		listDataSize = allData.size();
	}
}
