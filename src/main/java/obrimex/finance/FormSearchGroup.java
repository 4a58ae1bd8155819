/*
 * Lets the signed-in user search for a group by numeric id and apply to join it. A search runs
 * NetClient.select_group on a Timer thread and posts code 2 to handler, which picks a prompt from
 * the user's current limits. The prompt's event id then decides in clickListener whether a button
 * opens FormGroupShow, submits a join request or closes the dialog. A join request updates the
 * user's group and limit on the server, logs in again and posts code 0, after which handler
 * rebuilds ActHome's group, member lists and myUser from the login reply.
 */
package obrimex.finance;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.sinyuee.modules.net.Connect2CS;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FormSearchGroup extends Dialog {

    /**
     * Most recent server reply, shared by the worker threads and handler; code 0 parses whatever
     * the join worker last stored here.
     */
    Connect2CS nc;
    private android.widget.Button btnSearch;
    private android.widget.Button btnClose;
    private android.widget.EditText etKey;
    private ActHome ah;
    /**
     * Group id being searched; kept after the search so a later join request sends the same id.
     */
    int key = 0;
    /**
     * Search result, or null when the server returned nothing; reset before every search so a
     * stale group is never shown.
     */
    private ClassGroup cg;
    private FormMessageBox fmb;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.searchGroupsButtonClose:
                    if (fmb.isShowing())
                        fmb.cancel();
                    FormSearchGroup.this.cancel();
                    break;
                case R.id.searchGroupsButtonSearch:
                    key = 0;
                    // A non-numeric entry such as "abc" shows an error and the break inside catch
                    // leaves the switch; "0" or a negative number parses but is refused below.
                    try {
                        key = Integer.parseInt(etKey.getText().toString());
                    } catch (Exception e) {
                        fmb.showMessageBox(null, "输入的ID不正确，请重新输入", null, 0);
                        break;
                    }
                    if (key > 0) {
                        cg = null;
                        fmb.showMessageBox(null, "正在搜索中...", 0);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                nc = NetClient.select_group(key, ActHome.uid, ActHome.pwd);
                                if (nc.hasNext()) {
                                    cg = ClassGroup.convert2Class(nc);
                                }
                                // Code 2 is sent whether or not a group was found; handler tells
                                // the two apart by cg being null.
                                handler.sendEmptyMessage(2);
                            }
                        }, 50);
                    } else
                        fmb.showMessageBox(null, "输入的ID不能为空!", null, 0);
                    break;
                case R.id.messageBoxButtonCancel:
                    // In the event-1 join prompt this button id opens the group view; in any other
                    // box it just closes the box.
                    if (fmb.getEventId() == 1) {
                        new FormGroupShow(ah, cg).show();
                    } else
                        fmb.cancel();
                    break;
                case R.id.messageBoxButtonOK:
                    fmb.cancel();
                    // Event 1 is the join prompt, event 2 the confirmation after applying, which
                    // closes the whole form, and event 12 the view-only prompt.
                    if (fmb.getEventId() == 1) {
                        fmb.showMessageBox(null, ah.getString(R.string.submit_data), 0);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                // Sets this user's group to key with limit 3, the same value that
                                // handler code 2 treats as an application already pending
                                // elsewhere.
                                nc = NetClient.update_user_gid_limit(ah.myUser.nick, key, 3, ActHome.uid, ActHome.pwd);
                                if (nc.hasNext()) {
                                    handler.sendEmptyMessage(1);
                                    // The login reply replaces nc and is what handler code 0
                                    // parses; if the update gave no reply, nc still holds that
                                    // empty reply and code 0 shows the failure message.
                                    nc = NetClient.login(ah.myUser.nick, UtilSmart.getObriMexEncode(ah.myUser.password));
                                    if (nc.hasNext()) {
                                    }
                                }
                                // Code 0 is sent in every case, after code 1 when the update
                                // succeeded.
                                handler.sendEmptyMessage(0);
                            }
                        }, 50);
                    } else if (fmb.getEventId() == 2) {
                        FormSearchGroup.this.cancel();
                    } else if (fmb.getEventId() == 12) {
                        new FormGroupShow(ah, cg).show();
                    }
                    break;
                case R.id.messageBoxButton3:
                    fmb.cancel();
                    break;
            }
        }
    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (nc.hasNext()) {
                    // Skips the leading int of the login reply to reach the group record.
                    nc.nextInt();
                    ah.myGroup = ClassGroup.convert2Class(nc);
                    ah.groupUsers = new ArrayList();
                    ah.groupUsers0 = new ArrayList();
                    ah.recordList = new ArrayList();
                    ArrayList<Object> list = ClassUser.convert2ClassArray(nc);
                    int i;
                    for (i = 0; i < list.size(); i++) {
                        ClassUser cu = (ClassUser) list.get(i);
                        // Members with limits 0, 1 or 2 go to groupUsers; anything else, e.g. -1
                        // or a pending 3, goes to groupUsers0.
                        if (cu.limits <= 2 && cu.limits > -1) {
                            ah.groupUsers.add(cu);
                        } else {
                            ah.groupUsers0.add(cu);
                        }
                    }
                    ClassUser cu;
                    // The user who just applied now has limit 3, so only groupUsers0 is searched;
                    // the server record replaces myUser but the locally held password is put back.
                    for (i = 0; i < ah.groupUsers0.size(); i++) {
                        cu = (ClassUser) ah.groupUsers0.get(i);
                        if (cu.nick.equals(ah.myUser.nick)) {
                            String tmp = ah.myUser.password;
                            ah.myUser = cu;
                            ah.myUser.password = tmp;
                            break;
                        }
                    }
                    fmb.showMessageBox(null, "已提交申请，但还需要该组管理的的审核同意，你才能正式成为该组成员!", null, 2);
                } else {
                    fmb.showMessageBox(null, "提交申请没有成功，请重新提交下吧!", null, 0);
                }
            } else if (msg.what == 1) {
                fmb.showMessageBox(null, ah.getString(R.string.relogin), 0);
            } else if (msg.what == 2) {
                if (cg == null) {
                    fmb.showMessageBox(null, "未找到组", null, 0);
                } else {
                    // Limits 1 and 2 allow only viewing (event 12); limit 3 warns that a new
                    // request replaces the earlier one; any other value gets the plain join
                    // prompt.
                    if (ah.myUser.limits == 1) {
                        fmb.showMessageBox(null, "你目前只能查看搜索到的组信息，如果想加入，必须先退出现在的组。", "查看", "取消", 12);
                    } else if (ah.myUser.limits == 2) {
                        fmb.showMessageBox(null, "你目前只能查看搜索到的组信息，如果想加入，必须先退出现在的组。", "查看", "取消", 12);
                    } else if (ah.myUser.limits == 3) {
                        fmb.showMessageBox(null, "你已经申请加入其他组了的，再次申请会覆盖上次的请求。你确定要加入 " + cg.name + " 么? ", "加入", "查看", "取消", 1);
                    } else {
                        fmb.showMessageBox(null, "你确定要加入 " + cg.name + " 么? ", "加入", "查看", "取消", 1);
                    }
                }
            }
        }
    };

    public FormSearchGroup(ActHome context) {
        super(context);
        ah = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.form_search_groups);
        btnClose = (Button) findViewById(R.id.searchGroupsButtonClose);
        btnClose.setOnClickListener(clickListener);
        btnSearch = (Button) findViewById(R.id.searchGroupsButtonSearch);
        btnSearch.setOnClickListener(clickListener);
        etKey = (EditText) findViewById(R.id.searchGroupsEditTextKey);
        etKey.setText("");
        fmb = new FormMessageBox(context, clickListener);
    }
}
