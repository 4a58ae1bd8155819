/*
 * Login dialog that prefills its fields from the saved login.sf config and hands clicks on its
 * buttons and help link to the listener from ActStart, which reads the values back through the
 * getters.
 */
package obrimex.finance;

import android.app.Dialog;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;

public class FormLogin extends Dialog
{

	private ActStart as;
	private EditText etName;
	private EditText etPwd;
	private Button btnLogin;
	private Button btnRegist;
	private CheckBox cbRemember;
	private CheckBox cbAutoLogin;
	private TextView tvHome;

	public FormLogin(ActStart fm, View.OnClickListener outListener)
	{
		super(fm);
		as = fm;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.form_login );
		etName = ( EditText ) findViewById( R.id.loginEditTextName );
		etPwd = ( EditText ) findViewById( R.id.loginEditTextPwd );
		btnLogin = ( Button ) findViewById( R.id.loginButtonLogin );
		btnRegist = ( Button ) findViewById( R.id.loginButtonRegist );
		cbRemember = ( CheckBox ) findViewById( R.id.loginCheckBoxRemember );
		cbAutoLogin = ( CheckBox ) findViewById( R.id.loginCheckBoxAutoLogin );
		tvHome = ( TextView ) findViewById( R.id.loginTextViewHome );
		tvHome.setText( Html.fromHtml( "<u>帮助关于</u>" ) );
		// The help link and both buttons share outListener, which must tell them apart by view.
		tvHome.setOnClickListener( outListener );
		btnLogin.setOnClickListener( outListener );
		btnRegist.setOnClickListener( outListener );

		try ( DataInputStream dis = SystemManager.getReadConfig( "login.sf" ) )
		{
			// A saved version that differs from SystemManager.VERSION skips all loading, leaving
			// the fields as the layout sets them.
			if ( SystemManager.VERSION == dis.readInt() )
			{
				cbRemember.setChecked( dis.readBoolean() );
				cbAutoLogin.setChecked( dis.readBoolean() );
				etName.setText( dis.readUTF() );
				// Reads must follow the write order; the password block is present only when the
				// remember flag read above is true.
				if ( cbRemember.isChecked() )
				{
					// A stored length of 3 consumes six bytes and keeps the second, fourth and
					// sixth; new String then decodes them with the platform default charset.
					byte[] bys = new byte[dis.readInt()];
					// each stored password byte is preceded by a padding byte
					for ( int i = 0; i < bys.length; i++ )
					{
						dis.readByte();
						bys[i] = dis.readByte();
					}
					etPwd.setText( new String( bys ) );
				}
			}
			dis.close();
		}
		catch ( Exception e )
		{
			// Any exception while reading ends here, including an end of stream on short data.
			e.printStackTrace();
			// 如果异常，保存空的
			SystemManager.getWriteConfig( true, false, "", "" );
		}
	}

	public boolean getRemember()
	{
		return cbRemember.isChecked();
	}

	public boolean getAutoLogin()
	{
		return cbAutoLogin.isChecked();
	}

	public String getName()
	{
		return etName.getText().toString();
	}

	public String getPwd()
	{
		return etPwd.getText().toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;  
		// Only the first back press, not key repeats, closes the dialog and exits the app;
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)  
		{
			cancel();
			as.exitApp(true);
		}  
		else
		{  
			result = super.onKeyDown( keyCode, event );  
		} 
		return result;
	}

}
