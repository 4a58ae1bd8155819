/*
 * Shows ClassRecord entries as numbered rows with name, formatted total, a time text and the
 * paying user's name. updateData prepares all strings up front, using getSubTime for relative
 * times measured from one shared "now", and getView binds them through a tagged ViewHolder.
 */
package obrimex.finance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AdaptRecord extends BaseAdapter {
	private int listDataSize = 0;
	private Context myContext;
	private ArrayList<Map<String, Object>> allData;
	
	/**
	 * Record build times must match this pattern for getSubTime to parse them.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private DecimalFormat dd = new DecimalFormat("##.##");
	
	public AdaptRecord(Context c) {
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
		TextView index;
		TextView name;
		TextView value;
		TextView time;
		TextView pay;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			LayoutInflater factory = LayoutInflater.from(myContext);
			convertView = factory.inflate(R.layout.css_record, null);
			holder.index = (TextView) convertView.findViewById(R.id.cssRecordIndex);
			holder.name = (TextView) convertView.findViewById(R.id.cssRecordContent);
			holder.value = (TextView) convertView.findViewById(R.id.cssRecordValue);
			holder.time = (TextView) convertView.findViewById(R.id.cssRecordTime);
			holder.pay = (TextView) convertView.findViewById(R.id.cssRecordPay);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = allData.get(position);
		holder.index.setText((String) item.get("index"));
		holder.name.setText((String) item.get("name"));
		holder.value.setText((String) item.get("value"));
		holder.time.setText((String) item.get("time"));
		holder.pay.setText((String) item.get("pay"));		
		convertView.setTag(holder);
		return convertView;
	}
	
	// Relative time text for recent records; only the date part once older than three days
	public String getSubTime(Date now, String time) {
		Date cur = null;
		try {
			cur = df.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();			
		}
		// Integer division truncates each unit: for 26 hours 10 minutes, day is 1, hour 2 and min
		// 10, and only the largest non-zero unit is used, giving "1天前".
		long l = now.getTime() - cur.getTime();
		long day = l / (24 * 60 * 60 * 1000);
		String s = "";
		// Only more than three whole days switch to the date text, so three days and 23 hours
		// still prints a relative count; a future time leaves every unit at 0 or below and falls
		// through to "刚刚".
		if (day > 3)
			s = time.substring(0, time.indexOf(" "));
		else {			
			long hour = (l / (60 * 60 * 1000) - day * 24);
			long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
			
			if (day > 0)
				s = day + "天前";
			else if (hour > 0)
				s = hour + "小时前";
			else if (min > 0)
				s = min + "分钟前";
			else
				s = "刚刚";
		}
		return s;
	}
	
	public void updateData(ArrayList<Object> records, boolean isShowTime) {
		allData = new ArrayList<Map<String, Object>>();
		// Reset first so a null list leaves the adapter empty instead of keeping the old count.
		listDataSize = 0;
		if (null != records) {			
			// One timestamp for the whole batch keeps every relative time measured against the
			// same moment.
			Date now = new Date(System.currentTimeMillis());
			listDataSize = records.size();
			
			for (int i = 0; i < listDataSize; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				ClassRecord cr = (ClassRecord)records.get(i);				
				// Row numbers start at 1, e.g. the third record shows "3".
				item.put("index", String.valueOf(i + 1));
				item.put("name", UtilSmart.trimStr(cr.name, 12));
				item.put("value", dd.format(cr.totalValue));
				if (isShowTime)
					item.put("time", cr.buildTime.substring(0, cr.buildTime.indexOf(" ")));
				else 
					item.put("time", getSubTime(now, cr.buildTime));
				item.put("pay", UtilSmart.trimStr(cr.extUserName, 8));
				allData.add(item);
			}
		}
	}
}
