/*
 * Runs a dialog that either adds a new bill record or edits an existing one. The constructor
 * builds parallel user arrays from ah.groupUsers and fills the inputs from the given record, or
 * fills defaults when it is null. The text watcher keeps the total at quantity times unit price.
 * One click listener serves the dialog buttons, the payer and sharer pickers and the message box
 * buttons. In add mode OK only queues the record in ah.newRecords; in edit mode it changes cRecord
 * in place, sends it to the server on a timer thread, and handler shows the result on the thread
 * that built the dialog.
 */
package obrimex.finance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sinyuee.modules.net.Connect2CS;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class FormRecordModify extends Dialog{
	private TextView tvTitle, tvTotalValue;//标题和总费用
	private EditText etName, etNum, etSinglePrice, etComment;
	private Button btnCancel, btnChangeShare, btnChangePayUser, btnOk;
	private TextView tvPayUser, tvSharePeople;//显示付款人和承担者
	private Button btnClose;//关闭窗口的按钮
	/**
	 * 总金额由数量和单价计算得来,因此作为成员变量保存
	 */
	private double totalValue = 0;
	private int payUserId = 0;//默认的付款人id是登录用户
	/**
	 * True when OK should create a new record and queue it locally rather than submit an edit of
	 * cRecord.
	 */
	private boolean isAdd = false;
	public AdaptRecord adaptRecord;
	
	/**
	 * 提交修改需要用到 handler, 详见代码中对 handler 的实现
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// what 0 is sent by the timer task when the server reply holds a positive integer, and
			// 1 is sent in every other case.
			if(msg.what == 0){
				fmb.showMessageBox(null, "这笔账修改成功了!", null, 0);
				adaptRecord.updateData(ah.recordList, false);//通知自适应器Record数据更改
				adaptRecord.notifyDataSetChanged();//通知UI更新
				if(ah.groupUsers.size() == 1){
					SystemManager.writeLocalCurrentRecords(ah);
				}
				cancel();
			}else if(msg.what == 1){
				fmb.showMessageBox(null, "这笔账修改失败了!", null, 0);
			}
		}
	};
	
	TextWatcher twatch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			try {
				int n = Integer.parseInt(etNum.getText().toString());
				double p = Double.parseDouble(etSinglePrice.getText().toString());
				// For example quantity 3 and price 2.5 give 7.5, shown as "7.5"; "##.##" keeps at
				// most two decimals and drops trailing zeros.
				totalValue = n * p;
				tvTotalValue.setText(new DecimalFormat("##.##").format(totalValue));
			} catch (Exception e) {}//若输入框自己在修改,那么在输入格式不正确时可以不做出响应
		}
	};
	/**
	 * ids, names and isChecked are parallel arrays in ah.groupUsers order, so index i means the
	 * same user in all three.
	 */
	private int[] ids;//用在一个选择框中,对应名字的ID序列
	private String[] names;//选择框需要显示名字给用户
	private boolean[] isChecked;//选择框选择结果
	private ActHome ah;
	
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// The message box is built with this same listener, so its OK and Cancel buttons are
			// handled here as well.
			case R.id.messageBoxButtonOK:
				fmb.cancel();//如果被影响,该窗口正等待某种结果,但是另一个窗口先执行了cancel,这样当输入数据速度过快时会带来麻烦,可能点完提交,不能马上知道结果.
				break;
			case R.id.messageBoxButtonCancel:
				fmb.cancel();
				break;
			case R.id.recordModifyButtonClose:
				if(fmb.isShowing()){
					//如果信息框没有关闭还在工作(没停匀就到这里来啦,说明是提交时退出的窗口,需要让信息框也停止工作)
					fmb.cancel();
				}
				cancel();
				ah.crError = null;//如果在执行中突然按了退出键,那么删掉报错对象引用
				break;
			case R.id.recordModifyButtonCancel:
				cancel();
				ah.crError = null;
				break;
			case R.id.recordModifyButtonChangeShare://重新选择这笔账的所有者是谁
				new AlertDialog.Builder(ah).setTitle("选择这笔账的承担者们")
				.setMultiChoiceItems(names, isChecked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isCheck) {
						// Picks are written straight into isChecked, so they are kept even if the
						// picker is left with Cancel; only the displayed names wait for OK.
						isChecked[which] = isCheck;
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tvSharePeople.setText(getNamesList(isChecked));
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
				break;
			case R.id.recordModifyButtonChangePayUser:
				// The current payer is preselected through getMyIndex, and tapping a row sets
				// payUserId and closes the picker at once.
				new AlertDialog.Builder(ah).setTitle("选择这笔账的付款人")
				.setSingleChoiceItems(names, getMyIndex(payUserId), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						payUserId = ids[which];
						tvPayUser.setText(ActHome.findUserNameById(payUserId,ah.groupUsers));
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
				break;
			case R.id.recordModifyButtonOk:
				/* 确认修改数据 */
				String s = null;
				// Builds the comma-separated ids of the checked users in group order, e.g. ids
				// {3,5,8} with checks {true,false,true} give "3,8"; with nobody checked s stays
				// null and the check below fails.
				for (int i=0; i<ids.length; i++) {
					if(isChecked[i]){
						if (s == null) {
							s = String.valueOf(ids[i]);
						}else{
							s += "," + ids[i];
						}
					}
				}
				if(s != null && etName.getText().length() > 0 && etNum.getText().length() > 0 && etSinglePrice.getText().length() > 0){
					//其他参数判断仍需添加,这里只判断字符串长度为零的情况
					if (isAdd) {
						//把新记录添加到集合中去
						cRecord = new ClassRecord(0, etName.getText().toString(), 
								Integer.parseInt(etNum.getText().toString()),
								Double.parseDouble(etSinglePrice.getText().toString()),
								totalValue,
								SystemManager.getCurrentTime(), ah.myUser.id, payUserId, 
								etComment.getText().toString(), s, 0, ah.myUser.groupID);
						cRecord.ext = 0;
						cRecord.extUserName = ActHome.findUserNameById(payUserId, ah.groupUsers);
						// Add mode sends nothing to the server; the new record is added to
						// ah.newRecords and put at the top of ah.recordList under one lock, so
						// both change as a single step.
						synchronized(ah.newRecords){
							ah.newRecords.add(cRecord);
							if(ah.recordList != null) ah.recordList.add(0, cRecord);//如果该列表没有打开(此时没加载会进行加载)
						}
						cancel();
						ah.crError = null;
						return;
					}
					//提交数据到服务器
					fmb.showMessageBox(null, ah.getString(R.string.submit_update_data), 0);
					// The object passed in as cr is changed in place here, whatever the server
					// answers afterwards.
					cRecord.name = etName.getText().toString();
					cRecord.singlePrice = Double.parseDouble(etSinglePrice.getText().toString());
					cRecord.num = Integer.parseInt(etNum.getText().toString());
					cRecord.totalValue = totalValue;
					cRecord.payUserID = payUserId;
					cRecord.comment = etComment.getText().toString();
					cRecord.sharePeople = s;
					cRecord.ext = 0;//该字段的更改比较特殊,但是可以在提交前更改好,这里就不用改来改去了
					cRecord.extUserName = ActHome.findUserNameById(payUserId, ah.groupUsers);//优化显示效果
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The network call runs on the timer's own thread after 50 ms;
							// cancelling the timer lets that thread end after this single run, and
							// the result goes through handler so the views are only touched on the
							// thread that created the dialog.
							timer.cancel();
							//使用本机记录来更新
							Connect2CS nc = NetClient.update_record(cRecord, ActHome.uid, ActHome.pwd);
							// An empty reply, or one whose first integer is zero or less, counts
							// as failure.
							if (nc.hasNext() && nc.nextInt() > 0) {
								handler.sendEmptyMessage(0);
							}else{
								handler.sendEmptyMessage(1);
							}
						}
					}, 50);
				}else{
					fmb.showMessageBox(null, "晕，这笔账的名称、价格、数量和费用承担者都不能为空!",null, 0);
				}
				break;
			default:
				break;
			}
		}
	};
	public ClassRecord cRecord;
	public FormMessageBox fmb;
	
	public FormRecordModify(ActHome ah, boolean isAdd, ClassRecord cr, AdaptRecord ar){
		super(ah);
		this.ah = ah;
		adaptRecord = ar;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.form_record_modify);
		tvTitle = (TextView)findViewById(R.id.recordModifyTextViewTitle);
		tvTotalValue = (TextView)findViewById(R.id.recordModifyTextViewTotalValue);
		etName = (EditText)findViewById(R.id.recordModifyEditTextName);
		etNum = (EditText)findViewById(R.id.recordModifyEditTextNum);
		etSinglePrice = (EditText)findViewById(R.id.recordModifyEditTextSinglePrice);
		etComment = (EditText)findViewById(R.id.recordModifyEditTextComment);
		btnCancel = (Button)findViewById(R.id.recordModifyButtonCancel);
		btnChangeShare = (Button)findViewById(R.id.recordModifyButtonChangeShare);
		btnChangePayUser = (Button)findViewById(R.id.recordModifyButtonChangePayUser);
		btnOk = (Button)findViewById(R.id.recordModifyButtonOk);
		tvPayUser = (TextView)findViewById(R.id.recordModifyTextViewPayUser);
		tvSharePeople = (TextView)findViewById(R.id.recordModifyTextViewSharePeople);
		btnClose = (Button)findViewById(R.id.recordModifyButtonClose);
		
		btnClose.setOnClickListener(clickListener);
		btnCancel.setOnClickListener(clickListener);
		btnChangeShare.setOnClickListener(clickListener);
		btnChangePayUser.setOnClickListener(clickListener);
		btnOk.setOnClickListener(clickListener);
		etSinglePrice.addTextChangedListener(twatch);
		etNum.addTextChangedListener(twatch);
		
		fmb = new FormMessageBox(ah, clickListener);
		/*
		 * 初始化一些付款人和承担者的相关对象
		 */
		ids = new int[ah.groupUsers.size()];
		names = new String[ids.length];
		isChecked = new boolean[ids.length];
		// Both the share string built on OK and getMyIndex depend on this group order.
		for(int i=0; i<ids.length; i++){
			names[i] = ((ClassUser) ah.groupUsers.get(i)).name;
			ids[i] = ((ClassUser) ah.groupUsers.get(i)).id;
		}
		
		this.isAdd = isAdd;//是否是添加一个新的数据
		// A null record gives a blank form: quantity 1, the logged-in user as payer, and every
		// group member checked as a sharer.
		if(cr == null){
			etNum.setText("1");
			tvTotalValue.setText("0.00");
			etComment.setText("");
			tvPayUser.setText(ah.myUser.name);
			payUserId = ah.myUser.id;//默认的付款人是登录用户
			for (int i=0; i<isChecked.length; i++) {
				isChecked[i] = true;//默认全部承担
			}
			tvSharePeople.setText(getNamesList(isChecked));
			totalValue = 0;
		}else{//处理一个记录操作(用户点击列表中的一个元素)
			etName.setText(cr.name);
			etNum.setText(String.valueOf(cr.num));
			etComment.setText(cr.comment);
			etSinglePrice.setText(new DecimalFormat("##.##").format(cr.singlePrice));
			tvTotalValue.setText(new DecimalFormat("##.##").format(cr.totalValue));
			tvPayUser.setText(ActHome.findUserNameById(cr.payUserID, ah.groupUsers));
			tvSharePeople.setText(ActHome.findUserNameById(cr.sharePeople, ah.groupUsers));
			payUserId = cr.payUserID;
			// The watchers are already attached, so setting the quantity and price above
			// recomputed totalValue from the formatted price; this assignment restores the stored
			// total.
			totalValue = cr.totalValue;//初始化总费用(特别是在不修改总价格时)
			for (int i=0; i<isChecked.length; i++) {
				//按逗号分隔的完整ID匹配,避免 1 与 11 这样的ID互相误配
				if(("," + cr.sharePeople + ",").indexOf("," + ids[i] + ",") != -1){
					isChecked[i] = true;
				}else{
					isChecked[i] = false;
				}
			}
		}
		if(isAdd)tvTitle.setText("添加一笔账");
		else{
			tvTitle.setText("修改这笔账");
			// Only edit mode keeps cr in cRecord, and OK in edit mode writes into it, so editing
			// needs a non-null record.
			this.cRecord = cr;//修改数据必须这样做
		}
	}
	/**
	 * 把选中了的人的名字显示出来,用于在确定框中显示哪些人对象 boolean 数组对应的人承担这笔账
	 * @param isc 选中的情况
	 * @return 选中者的名字,以空格分隔
	 */
	private String getNamesList(boolean[] isc){
		// Each selected name is followed by two spaces; with nobody selected the result is an
		// empty string.
		String rev = "";
		for (int i=0; i<isc.length; i++) {
			if(isc[i])rev += names[i] + "  ";
		}
		return rev;
	}
	
	/**
	 * 通过一个用户ID，得到在用户列表中对应的索引
	 * @param uid
	 * @return 对应的索引，若没有找到则返回 0
	 */
	private int getMyIndex(int uid){
		for (int i=0; i<ids.length; i++){
			if(ids[i] == uid){
				return i;
			}
		}
		// Falling back to 0 preselects the first group user in the payer picker when the id is not
		// in the group.
		return 0;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held Back key clears the error reference and closes the
		// dialog; the event still goes on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			ah.crError = null;
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
}
