/*
 * Builds one display row per ClassSum in upateData, storing ready-made strings in maps that
 * getView binds to the css_current_bill_sum layout. getCount returns 0 until upateData has run, so
 * the list shows nothing before data arrives.
 */
package obrimex.finance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdaptBillSum extends BaseAdapter {
	private int listDataSize = 0;
	private Context myContext;
	private ArrayList<Map<String, Object>> allData;
	
	public AdaptBillSum(Context c) {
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

	/**
	 * Caches the row's four TextViews; getView stores it as the row's tag so recycled rows skip
	 * the findViewById lookups.
	 */
	private class ViewHolder {
		TextView name;
		TextView payOrGet;
		TextView pay;
		TextView consume;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row without a tag is treated as fresh and re-inflated with a new holder.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			LayoutInflater factory = LayoutInflater.from(myContext);
			convertView = factory.inflate(R.layout.css_current_bill_sum, null);
			holder.name = (TextView) convertView.findViewById(R.id.cssCurrentBillPeopleName);
			holder.payOrGet = (TextView) convertView.findViewById(R.id.cssCurrentBillPeoplePayOrGet);
			holder.pay = (TextView) convertView.findViewById(R.id.cssCurrentBillPeoplePay);
			holder.consume = (TextView) convertView.findViewById(R.id.cssCurrentBillPeopleConsume);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = allData.get(position);
		holder.name.setText((String) item.get("name"));
		holder.payOrGet.setText((String) item.get("payOrGet"));
		holder.pay.setText((String) item.get("pay"));
		holder.consume.setText((String) item.get("consume"));		
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Replaces the whole data set and row count; it does not notify the list view itself.
	 */
	public void upateData(ClassSum[] cs) {
		allData = new ArrayList<Map<String, Object>>();
		// "##.##" keeps at most two decimals and drops trailing zeros, e.g. 12.50 prints as 12.5
		// and 3.456 as 3.46.
		DecimalFormat dd = new DecimalFormat("##.##");
		for(int i = 0; i < cs.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", cs[i].name);			
			// A negative balance is shown as the underpaid text with the sign removed, e.g. -20
			// prints 20; zero and above use the overpaid text.
			if (cs[i].getAvaible() < 0)
				item.put("payOrGet", "本月少付款金额 " + dd.format(-1 * cs[i].getAvaible()) + "元");
			else
				item.put("payOrGet", "本月多付款金额 " + dd.format(cs[i].getAvaible()) + "元");
			item.put("pay", "已付款" + cs[i].payNum + "笔  总金额 " + dd.format(cs[i].payValue) + "元");
			item.put("consume", "已消费" + cs[i].getNum + "笔  总金额 " + dd.format(cs[i].getValue) + "元");
			allData.add(item);
		}
		listDataSize = allData.size();
	}
}
