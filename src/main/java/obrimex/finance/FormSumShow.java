/*
 * Dialog filling text views from a ClassSum: name, paid count and total, consumed count and total,
 * the balance from getAvaible, and the list of methods, one per line.
 */
package obrimex.finance;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * use to show the record summary
 */
public class FormSumShow extends Dialog {

	private Button btnClose;

	public FormSumShow(ActHome ah, ClassSum cs) {
		super(ah);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.form_sum_check);

		btnClose = (Button) findViewById(R.id.sumCheckButtonClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FormSumShow.this.cancel();
			}
		});
		// "##.##" prints at most two decimals and drops trailing zeros, e.g. 12.50 gives "12.5"
		// and 3.456 gives "3.46".
		DecimalFormat dd = new DecimalFormat("##.##");
		((TextView) findViewById(R.id.sumCheckTextViewName))
				.setText(cs.name);
		((TextView) findViewById(R.id.sumCheckTextViewPay)).setText("已付款"
				+ cs.payNum + "笔  总金额 " + dd.format(cs.payValue) + "元");
		((TextView) findViewById(R.id.sumCheckTextViewConsume)).setText("已消费"
				+ cs.getNum + "笔  总金额 " + dd.format(cs.getValue) + "元");
		String tmp = "";
		// A negative balance is negated for display under the underpaid label, e.g. -20.5 shows
		// "20.5"; zero takes the overpaid label.
		if (cs.getAvaible() < 0) {
			tmp = "本月少付款金额 "
					+ dd.format(cs.getAvaible() * (-1))
					+ "元";
		} else {
			tmp = "本月多付款金额 " + dd.format(cs.getAvaible()) + "元";
		}
		((TextView) findViewById(R.id.sumCheckTextViewGetOrPay)).setText(tmp);
		tmp = "";
		// Joins every method with a newline after each, leaving a trailing newline; an empty list
		// gives an empty text.
		for (int i = 0; i < cs.methods.size(); i++) {
			tmp += cs.methods.get(i) + "\n";
		}
		((TextView) findViewById(R.id.sumCheckTextViewMethods)).setText(tmp);

	}
}
