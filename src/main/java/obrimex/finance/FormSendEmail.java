/*
 * Emails a caller-supplied title and content to the signed-in user's address from ActHome. The
 * Send button shows a progress notice and sends the message over authenticated SMTP on port 25
 * from a one-shot Timer thread, then posts code 0 or 1 to handler, which reports the outcome. The
 * success box carries event 1, so its OK button also closes this form.
 */
package obrimex.finance;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class FormSendEmail extends Dialog {

    private android.widget.Button btnSend;
    private android.widget.TextView tvTitle;
    private android.widget.Button btnClose;
    private android.widget.TextView tvEmails;
    private FormMessageBox fmb;
    /**
     * Subject and body, set once by the constructor and read by the Timer thread when sending.
     */
    private String title, content;
    private ActHome ah;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.messageBoxButtonOK:
                    fmb.cancel();
                    if (fmb.getEventId() == 1) {
                        FormSendEmail.this.cancel();
                    }
                    break;
                case R.id.sendMailButtonClose:
                    FormSendEmail.this.cancel();
                    break;
                case R.id.sendEmailButtonSend:
                    fmb.showMessageBox(null, "正在发送邮件...", 0);
                    // Mail is sent off the thread that owns the views; the task cancels its timer
                    // so the timer's thread ends after this one send.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            ClassMailSenderInfo mailInfo = new ClassMailSenderInfo();
                            mailInfo.setMailServerHost("smtp.163.com");
                            mailInfo.setMailServerPort("25");
                            mailInfo.setValidate(true);
                            mailInfo.setUserName("sender@mail.example");
                            mailInfo.setPassword("YOUR_MAIL_PASSWORD");
                            mailInfo.setFromAddress("sender@mail.example");
                            // Recipient is the same address the constructor shows in tvEmails.
                            mailInfo.setToAddress(ah.myUser.email);
                            mailInfo.setSubject(title);
                            mailInfo.setContent(content);
                            ClassSendEmailClient sms = new ClassSendEmailClient();
                            // A true result from sendTextMail posts code 0, anything else code 1.
                            if (sms.sendTextMail(mailInfo)) {
                                handler.sendEmptyMessage(0);
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }, 50);
                    break;
            }
        }
    };
    /**
     * Runs on the thread that built the dialog, so it may update fmb for results posted by the
     * Timer thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Event 1 makes this box's OK button close the form too; the failure box uses
                    // 0, so OK only closes the box.
                    fmb.showMessageBox(null, "邮件已经发送，注意查收!", null, 1);
                    break;
                case 1:
                    fmb.showMessageBox(null, "邮件发送失败，请检查网络和你的邮箱地址!", null, 0);
                    break;
            }
        }
    };

    public FormSendEmail(ActHome context, String title, String content) {
        super(context);
        ah = context;
        this.title = title;
        this.content = content;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.form_send_mail);
        btnClose = (Button) findViewById(R.id.sendMailButtonClose);
        btnSend = (Button) findViewById(R.id.sendEmailButtonSend);
        tvTitle = (TextView) findViewById(R.id.sendMailTextViewTitle);
        tvEmails = (TextView) findViewById(R.id.sendMailTextViewEmails);
        btnClose.setOnClickListener(clickListener);
        btnSend.setOnClickListener(clickListener);
        tvTitle.setText(title);
        tvEmails.setText(ah.myUser.email);
        fmb = new FormMessageBox(ah, clickListener);
    }
}
