/*
 * Shows one record read-only: name, price times quantity equals total, payer, sharers, input user,
 * time, comment and the share per person. User ids are turned into names with
 * ActHome.findUserNameById against the given user list, and the close button only cancels the
 * dialog.
 */
package obrimex.finance;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FormRecordShow extends Dialog{
	private TextView tvName, tvPrice, tvPayUser, tvShare, tvTime, tvInputUser, tvComment, 
		tvAverage;
	private Button btnClose;
	public FormRecordShow(ActHome context, ClassRecord cr, ArrayList<Object> uses) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_record_show);
		
		tvName = (TextView)findViewById(R.id.recordShowTextViewName);
		tvPrice = (TextView)findViewById(R.id.recordShowTextPrice);
		tvPayUser = (TextView)findViewById(R.id.recordShowTextViewPayUser);
		tvShare = (TextView)findViewById(R.id.recordShowTextViewShare);
		tvTime = (TextView)findViewById(R.id.recordShowTextViewTime);
		tvInputUser = (TextView)findViewById(R.id.recordShowTextViewInputUser);
		tvComment = (TextView)findViewById(R.id.recordShowTextViewComment);
		tvAverage = (TextView)findViewById(R.id.recordShowTextViewAverage);
		btnClose = (Button)findViewById(R.id.recordShowButtonClose);
		
		//初始化界面显示对象
		tvName.setText(cr.name);
		DecimalFormat dd = new DecimalFormat("##.##");
		tvPrice.setText(dd.format(cr.singlePrice) + "*" + cr.num + "=" + 
				dd.format(cr.totalValue) + "元");
		tvPayUser.setText(ActHome.findUserNameById(cr.payUserID, uses));
		tvShare.setText(ActHome.findUserNameById(cr.sharePeople, uses));
		tvTime.setText(cr.buildTime);
		tvInputUser.setText(ActHome.findUserNameById(cr.inputDataUserID, uses));
		tvComment.setText(cr.comment);
		//计算平均到人每人出的钱
		int num = cr.sharePeople.split(",").length;
		if (num <= 0) {
			num = 1;
		}
		tvAverage.setText(dd.format(cr.totalValue/num) + "元");
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
	}

}
