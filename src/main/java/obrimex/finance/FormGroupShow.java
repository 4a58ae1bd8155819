/*
 * Untitled dialog that fills read-only text views with one group's fields when it is constructed,
 * and closes on its close button.
 */
package obrimex.finance;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class FormGroupShow extends Dialog
{
	private Button btnClose;
	public FormGroupShow(Context context, ClassGroup cg )
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView must come before findViewById, which otherwise finds no views.
		setContentView(R.layout.form_group_show);
		btnClose = (Button) findViewById(R.id.groupShowButtonClose);
		// Cancel dismisses the dialog; the text views are filled once in the constructor, so later
		// changes to cg are not shown.
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FormGroupShow.this.cancel();
			}
		});
		(( TextView ) ( findViewById( R.id.groupShowTextViewID ) )).setText( String.valueOf( cg.id ) );
		(( TextView ) ( findViewById( R.id.groupShowTextViewName ) )).setText( cg.name );
		(( TextView ) ( findViewById( R.id.groupShowTextViewAddr ) )).setText( cg.addr );
		(( TextView ) ( findViewById( R.id.groupShowTextViewTime ) )).setText( cg.buildDate );
		(( TextView ) ( findViewById( R.id.groupShowTextViewComment ) )).setText( FormMyInfo.showGroupComment( cg.comment ) );	
	}
}
