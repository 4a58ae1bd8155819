/*
 * A read-only dialog that shows one ClassUser's nick, name, email, room, phone, limits state,
 * expiry date and comment. Its only button closes it.
 */
package obrimex.finance;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**************************************************
 *      function:栏目=我的信息=用户信息=用户信息查看
 *      features:显示框形式
 **************************************************/
public class FormPeopleShow extends Dialog {
	private Button btnClose;
	/**
	 * cu is read once, while the dialog is built. Later changes to it are not shown.
	 */
	public FormPeopleShow(ActHome context,ClassUser cu) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_people_show);
		btnClose=(Button)findViewById(R.id.peopleShowButtonClose);
		btnClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {cancel();}
		});
		((TextView)findViewById(R.id.peopleShowTextViewNick)).setText(cu.nick);
		((TextView)findViewById(R.id.peopleShowTextViewName)).setText(cu.name);
		((TextView)findViewById(R.id.peopleShowTextViewEmail)).setText(cu.email);
		((TextView)findViewById(R.id.peopleShowTextViewAddr)).setText(cu.room);
		((TextView)findViewById(R.id.peopleShowTextViewPhone)).setText(cu.phone);
		((TextView)findViewById(R.id.peopleShowTextViewState)).setText(FormMyInfo.getLimitsState(cu.limits));
		((TextView)findViewById(R.id.peopleShowTextViewDate)).setText(cu.expiryDate);
		((TextView)findViewById(R.id.peopleShowTextViewComment)).setText(cu.comment);
	}
}
