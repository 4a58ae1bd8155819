/*
 * Dialog listing the groups passed in obj through an AdaptGroupList, handing item clicks straight
 * to the caller's listener. Its close button only cancels it, but the Back key also resets the two
 * FormBill radio buttons so "my info" is checked and "share info" is not.
 */
package obrimex.finance;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FormShareGroupList extends Dialog {
	private TextView tvTitle;
	private ListView lv;
	private AdaptGroupList agl;

	private FormBill fb;

	public FormShareGroupList(ActHome ah, ArrayList<Object> obj,
			AdapterView.OnItemClickListener listener, FormBill fb) {
		super(ah);
		this.fb = fb;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.form_group_list);
		tvTitle = (TextView) findViewById(R.id.groupListTextViewTitle);
		lv = (ListView) findViewById(R.id.groupEntryListViewEntry);
		tvTitle.setText("请选择一个组查看");
		agl = new AdaptGroupList(ah);
		agl.upateData(obj);
		lv.setAdapter(agl);
		lv.setOnItemClickListener(listener);

		btnClose = (Button) findViewById(R.id.groupListButtonClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FormShareGroupList.this.cancel();
			}
		});
	}

	/**
	 * Declared after the constructor but assigned inside it, before any click can reach it.
	 */
	private Button btnClose;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Handles only the first Back press (repeat count 0); other keys return false so the
		// default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			fb.rbMyInfo.setChecked(true);
			fb.rbShareInfo.setChecked(false);
			FormShareGroupList.this.cancel();
		} else {
			result = false;
		}
		return result;
	}
}
