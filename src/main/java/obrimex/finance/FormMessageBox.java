/*
 * Reusable message dialog with up to four buttons. The public overloads choose how many buttons to
 * show by setting buttonNum and passing the same count as buttonType to one private method. That
 * method sets the title, text, visibility and labels, records eventId and shows the dialog. All
 * four buttons share the listener given at construction, so the listener tells them apart by view
 * and reads getEventId to know which prompt was answered.
 */
package obrimex.finance;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class FormMessageBox extends Dialog
{
	private TextView tvTitle;
	private TextView tvContent;
	private Button btnOk;
	private Button btnCancel;
	private Button btn3;
	private Button btn4;
	private int eventId;
	/**
	 * Mirrors the buttonType last passed by a public overload; 0 means no buttons are shown.
	 */
	public int buttonNum = 1;

	public FormMessageBox( Context context, View.OnClickListener listener )
	{
		super( context );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.form_messagebox );
		tvTitle = ( TextView ) findViewById( R.id.messageBoxTextViewTitle );
		tvContent = ( TextView ) findViewById( R.id.messageBoxTextViewContent );
		btnOk = ( Button ) findViewById( R.id.messageBoxButtonOK );
		btnCancel = ( Button ) findViewById( R.id.messageBoxButtonCancel );
		btn3 = ( Button ) findViewById( R.id.messageBoxButton3 );
		btn4 = ( Button ) findViewById( R.id.messageBoxButton4 );
		btnOk.setOnClickListener( listener );
		btnCancel.setOnClickListener( listener );
		btn3.setOnClickListener( listener );
		btn4.setOnClickListener( listener );
	}
	
	public void showMessageBox( String title, String content,  int eventId )
	{
		// Count 0 reaches the final else branch, which hides all four buttons.
		buttonNum = 0;
		showMessageBox( title, content, 0, null, null, null, null, eventId );
	}
	
	public void showMessageBox( String title, String content, String btnOkName,  int eventId )
	{
		buttonNum = 1;
		showMessageBox( title, content, 1, btnOkName, null, null, null, eventId );
	}

	public void showMessageBox( String title, String content, String okName,
			String cancelName, int eventId )
	{
		buttonNum=2;
		showMessageBox( title, content, 2, okName, cancelName, null, null, eventId );
	}
	
	public void showMessageBox( String title, String content, String okName,
			String cancelName, String btn3, int eventId )
	{
		buttonNum=3;
		showMessageBox( title, content, 3, okName, cancelName, btn3, null, eventId );
	}
	
	public void showMessageBox( String title, String content, String okName,
			String cancelName, String btn3, String btn4, int eventId )
	{
		buttonNum=4;
		showMessageBox( title, content, 4, okName, cancelName, btn3, btn4, eventId );
	}

	private void showMessageBox( String title, String content, int buttonType,
			String btnOkName, String btnCancelName, String btn3Name, String btn4Name, int eventId )
	{
		// A null title shows the default "提示" rather than the previous title.
		if ( title != null )
		{
			tvTitle.setText( title );
		}
		else
		{
			tvTitle.setText( "提示" );
		}
		tvContent.setText( content );
		// Button counts outside 1 to 4 fall to the last branch and hide every button.
		if ( buttonType == 1 )
		{
			btnCancel.setVisibility( View.GONE );
			btnOk.setVisibility( View.VISIBLE );
			btn3.setVisibility( View.GONE );
			btn4.setVisibility( View.GONE );
		}
		else if ( buttonType == 2 )
		{
			btnCancel.setVisibility( View.VISIBLE );
			btnOk.setVisibility( View.VISIBLE );
			btn3.setVisibility( View.GONE );
			btn4.setVisibility( View.GONE );
		}
		else if ( buttonType == 3 )
		{
			btnCancel.setVisibility( View.VISIBLE );
			btnOk.setVisibility( View.VISIBLE );
			btn3.setVisibility( View.VISIBLE );
			btn4.setVisibility( View.GONE );
		}
		else if ( buttonType == 4 )
		{
			btnCancel.setVisibility( View.VISIBLE );
			btnOk.setVisibility( View.VISIBLE );
			btn3.setVisibility( View.VISIBLE );
			btn4.setVisibility( View.VISIBLE );
		}
		else
		{
			btnCancel.setVisibility( View.GONE );
			btnOk.setVisibility( View.GONE );
			btn3.setVisibility( View.GONE );
			btn4.setVisibility( View.GONE );
		}
		// OK and Cancel fall back to default labels even when hidden, so a reused dialog never
		// keeps old labels on them.
		if ( btnCancelName != null )
		{
			btnCancel.setText( btnCancelName );
		}
		else
		{
			btnCancel.setText( "取消" );
		}
		if ( btnOkName != null )
		{
			btnOk.setText( btnOkName );
		}
		else
		{
			btnOk.setText( "确定" );
		}
		// btn3 and btn4 have no default, so a null name keeps whatever label an earlier call set.
		if ( btn3Name != null )
		{
			btn3.setText( btn3Name );
		}
		if ( btn4Name != null )
		{
			btn4.setText( btn4Name );
		}
		// Overwrites the previous prompt's id, so getEventId reports only the most recent call.
		this.eventId = eventId;
		show();
	}
	
	public int getEventId()
	{
		return eventId;
	}
}
