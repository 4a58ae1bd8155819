/*
 * Dialog that lists an array of ClassSum through an AdaptBillSum and opens a FormSumShow for the
 * tapped entry.
 */
package obrimex.finance;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class FormListSum extends Dialog
{
	ActHome ah;
	private ListView lv;
	private Button btnClose;
	private AdaptBillSum abs;

	public FormListSum( ActHome context, final ClassSum[] cs )
	{
		super( context );
		ah = context;
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.form_sum );
		lv = ( ListView ) findViewById( R.id.sumListView );
		btnClose = ( Button ) findViewById( R.id.sumButtonClose );
		btnClose.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				FormListSum.this.cancel();
			}
		} );
		abs = new AdaptBillSum( ah );
		// The adapter gets the same array that the click handler indexes, so row positions map
		// directly to indices in cs.
		abs.upateData( cs );
		lv.setAdapter( abs );
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int which,
					long id )
			{
				// which is the row position; a new detail dialog is created on every tap.
				new FormSumShow( ah, cs[which] ).show();
			}

		} );
	}
}
