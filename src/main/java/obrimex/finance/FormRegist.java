/*
 * Registers a new account from a dialog shown over ActStart. The OK button validates the form,
 * builds a ClassUser and, on a Timer thread, asks NetClient whether the login name is taken before
 * submitting the registration; the Check button runs only the name lookup. Worker threads report
 * back by sending integer codes to handler, which runs on the thread that built the dialog and
 * updates the shared FormMessageBox. On success it saves the credentials and opens ActHome. The
 * response object nc is shared: the worker stores the registration reply in it and handler reads
 * the new user id from that same object.
 */
package obrimex.finance;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.sinyuee.modules.net.Connect2CS;

import java.util.Timer;
import java.util.TimerTask;

public class FormRegist extends Dialog {

    private android.widget.Button btnOk;
    private android.widget.Button btnCancel;
    private android.widget.Button btnClose;
    private android.widget.Button btnCheck;
    private android.widget.EditText etNick;
    private android.widget.EditText etName;
    private android.widget.EditText etEmail;
    private android.widget.EditText etRoom;
    private android.widget.EditText etPhone;
    private android.widget.EditText etComment;
    private android.widget.EditText etPwd;
    private android.widget.EditText etPwd2;
    /**
     * Launching activity; it is finished and used to start ActHome once registration succeeds.
     */
    private ActStart as;
    /**
     * Message box built with clickListener, so its OK and Cancel buttons are routed through the
     * same switch as the form's buttons.
     */
    private FormMessageBox fmb;
    /**
     * Latest server reply, written on a Timer thread and read in handler for code 0; each new
     * request replaces it.
     */
    private Connect2CS nc;
    /**
     * Built on the UI thread before the registration timer starts, so the worker thread only reads
     * it.
     */
    private ClassUser cu;
    /**
     * Handles both the form buttons and the message box buttons, since fmb was given this
     * listener; for the box, OK and Cancel both just close it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.messageBoxButtonCancel:
                    fmb.cancel();
                    break;
                case R.id.messageBoxButtonOK:
                    fmb.cancel();
                    break;
                // Closing the form also removes any open message box first; the Cancel button
                // below does not.
                case R.id.registButtonClose:
                    if (fmb.isShowing())
                        fmb.cancel();
                    FormRegist.this.cancel();
                    break;
                case R.id.registButtonCheck: {
                    if (etNick.getText().toString().length() > 0) {
                        try {
                            // A name that parses as an int, such as "12345", is rejected; a name
                            // like "abc1" throws and takes the catch branch, which is the normal
                            // path.
                            Integer.parseInt(etNick.getText().toString());
                            fmb.showMessageBox(null, "登录名称不能是数字!", null, 0);
                        } catch (Exception e) {
                            fmb.showMessageBox(null, "正在检查用户名...", 0);
                            // The lookup runs on a one-shot Timer thread after 50 ms, away from
                            // the thread that owns the views; results come back only as handler
                            // messages.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling inside the task lets this Timer's thread end once
                                    // its single task has started.
                                    timer.cancel();
                                    nc = NetClient.search_user(etNick.getText().toString().toString());
                                    if (nc.hasNext()) {
                                        // The first int of the reply counts matching users: above
                                        // zero sends code 2 (name taken), otherwise code 3 (name
                                        // free); a reply with no data sends code 1.
                                        if (nc.nextInt() > 0)
                                            handler.sendEmptyMessage(2);
                                        else
                                            handler.sendEmptyMessage(3);
                                    } else
                                        handler.sendEmptyMessage(1);
                                }
                            }, 50);
                        }
                    } else
                        fmb.showMessageBox(null, "登录名不能为空!", null, 0);
                    break;
                }
                case R.id.registButtonOk: {
                    // Checks run in order and stop at the first failure: login name present, real
                    // name present, passwords equal, password length, then the numeric-name test.
                    if (etNick.getText().length() > 0) {
                        if (etName.getText().length() > 0) {
                            if (etPwd.getText().toString().equals(etPwd2.getText().toString())) {
                                // Accepted length is 3 to 18 characters inclusive: "ab" (2) is
                                // rejected, "abc" (3) passes, and 19 characters are rejected.
                                if (etPwd.getText().length() < 3 || etPwd.getText().length() > 18) {
                                    fmb.showMessageBox(null, "输入的密码应在3位到18位之间!", null, 0);
                                } else {
                                    try {
                                        Integer.parseInt(etNick.getText().toString());
                                        fmb.showMessageBox(null, "登录名称不能是数字!", null, 0);
                                    } catch (Exception e) {
                                        fmb.showMessageBox(null, "正在检查用户名...", 0);
                                        // Captures every field value now, on the UI thread, so the
                                        // worker never reads the views for the registration
                                        // itself; the fixed 0, -1, -1 and 0 arguments and the
                                        // current time are passed as given.
                                        cu = new ClassUser(0, etNick.getText().toString(), etPwd.getText().toString(), etName.getText().toString(), etEmail.getText().toString(), etRoom.getText().toString(), etPhone.getText().toString(), -1, -1, SystemManager.getCurrentTime(), 0, etComment.getText().toString());
                                        final Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                nc = NetClient.search_user(etNick.getText().toString().toString());
                                                if (nc.hasNext()) {
                                                    if (nc.nextInt() > 0)
                                                        handler.sendEmptyMessage(2);
                                                    else {
                                                        // Code 4 switches the box to the registering notice
                                                        // before the second, blocking request is made on
                                                        // this same worker thread.
                                                        handler.sendEmptyMessage(4);
                                                        nc = NetClient.regist(cu);
                                                        // Code 0 is sent only when the registration reply
                                                        // has data; handler then reads the user id from that
                                                        // same nc.
                                                        if (nc.hasNext())
                                                            handler.sendEmptyMessage(0);
                                                        else
                                                            handler.sendEmptyMessage(1);
                                                    }
                                                } else
                                                    handler.sendEmptyMessage(1);
                                            }
                                        }, 50);
                                    }
                                }
                            } else
                                fmb.showMessageBox(null, "两次输入的密码不同!", null, 0);
                        } else
                            fmb.showMessageBox(null, "真实姓名不能为空!", null, 0);
                    } else
                        fmb.showMessageBox(null, "登录名不能为空!", null, 0);
                    break;
                }
                case R.id.registButtonCancel:
                    FormRegist.this.cancel();
                    break;
            }
        }
    };
    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread
     * constructing the dialog, so handleMessage can touch views for messages sent from Timer
     * threads. Codes: 0 registration reply, 1 no reply, 2 name taken, 3 name free, 4 registering.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (nc.hasNext()) {
                    int id = nc.nextInt();
                    // A positive id means the account was created; zero, a negative value or an
                    // empty reply falls through to the failure message.
                    if (id > 0) {
                        fmb.cancel();
                        FormRegist.this.cancel();
                        // finish() only schedules ActStart's end, so as can still start ActHome a
                        // few lines later.
                        as.finish();
                        // The plain name and password go to config and URI storage, while
                        // ActHome's static fields receive the new id and the encoded password
                        // before ActHome is started.
                        SystemManager.getWriteConfig(true, false, etNick.getText().toString(), etPwd.getText().toString());
                        SystemManager.clearUri();
                        SystemManager.setUri("usernick", etNick.getText().toString());
                        SystemManager.setUri("userpwd", etPwd.getText().toString());
                        ActHome.uid = id;
                        ActHome.pwd = UtilSmart.getObriMexEncode(etPwd.getText().toString());
                        Intent it = new Intent(as, ActHome.class);
                        // SINGLE_TOP reuses an ActHome already at the top of the task instead of
                        // stacking another.
                        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        as.startActivity(it);
                        return;
                    }
                }
                fmb.showMessageBox(null, "很抱歉，注册失败了，请检查后重新提交下吧!", null, 0);
            } else if (msg.what == 1)
                fmb.showMessageBox(null, "很抱歉，网络连接失败了!", null, 0);
            else if (msg.what == 2)
                fmb.showMessageBox(null, "登录名已经被人注册了，请换个其他试试!", null, 0);
            else if (msg.what == 3)
                fmb.showMessageBox(null, "恭喜!这个登录名还没有被注册。", null, 0);
            else if (msg.what == 4)
                fmb.showMessageBox(null, "正在注册...", 0);
        }

    };

    public FormRegist(ActStart context) {
        super(context);
        as = context;
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.form_regist);
        etNick = (EditText) findViewById(R.id.registEditTextNick);
        etName = (EditText) findViewById(R.id.registEditTextName);
        etEmail = (EditText) findViewById(R.id.registEditTextEmail);
        etRoom = (EditText) findViewById(R.id.registEditTextRoom);
        etPhone = (EditText) findViewById(R.id.registEditTextPhone);
        etComment = (EditText) findViewById(R.id.registEditTextComment);
        etPwd = (EditText) findViewById(R.id.registEditTextPwd);
        etPwd2 = (EditText) findViewById(R.id.registEditTextPwd2);
        btnOk = (Button) findViewById(R.id.registButtonOk);
        btnCancel = (Button) findViewById(R.id.registButtonCancel);
        btnCheck = (Button) findViewById(R.id.registButtonCheck);
        btnClose = (Button) findViewById(R.id.registButtonClose);
        btnClose.setOnClickListener(clickListener);
        // Created with this listener, which is why clickListener's switch also handles the
        // messageBox button ids.
        fmb = new FormMessageBox(context, clickListener);
        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        btnCheck.setOnClickListener(clickListener);
    }
}
