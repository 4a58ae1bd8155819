package obrimex.finance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;

/**
 * The README's start: the service stand-in and the SMTP server on this machine, then the real
 * ActStart in Robolectric, printing what its screen shows. Not one of the tests (surefire skips the
 * name unless -Dtest=AppLauncher asks for it).
 */
public class AppLauncher extends AppDriver {

	@Test
	public void run() {
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		mail.start();
		try {
			start();
			System.out.println("==== ActStart shows: " + dialog().getClass().getSimpleName());
			print(dialog().getWindow().getDecorView());
		} finally {
			mail.stop();
		}
	}

	private void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof EditText)
			System.out.println("[输入框] " + ((EditText) v).getHint() + ": " + ((EditText) v).getText());
		else if (v instanceof CompoundButton)
			System.out.println("[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText());
		else if (v instanceof Button)
			System.out.println("[按钮] " + ((Button) v).getText());
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
