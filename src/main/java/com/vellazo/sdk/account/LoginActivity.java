/*
 * Builds a login panel and a registration panel in code and swaps between them with
 * setContentView, recording which one is shown in mode. Each submit button checks the input
 * locally, shows a progress dialog and calls PaymentApi with the activity as listener. onError and
 * onSuccess handle the replies. onSuccess stores the account, fills PaymentInfo and starts
 * PaymentChainTask with the activity as its Callback; onComplete then returns resultIntent and
 * finishes. Leaving the registration username field runs local checks and starts a background
 * server check through UsernameChecker.
 */
package com.vellazo.sdk.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.net.PaymentListener;
import com.vellazo.sdk.net.ResponseParser;
import com.vellazo.sdk.payment.task.Callback;
import com.vellazo.sdk.payment.task.PaymentChainTask;
import com.vellazo.sdk.payment.PaymentInfo;
import com.vellazo.sdk.util.DialogUtil;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

/**
 * One instance is the click, focus, PaymentListener and Callback target at once, so every view and
 * every request reports back to the same shared fields.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener, Callback, PaymentListener {

	private EditText usernameInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private EditText emailInput;

	/**
	 * Set in onSuccess to the launching Intent plus the account extras, then returned through
	 * setResult in onComplete.
	 */
	private Intent resultIntent;
	/**
	 * Package-private, like usernameHint, so the UsernameChecker helpers can reach them through
	 * the activity; both stay null until the registration panel is built in onClick, hence the
	 * null checks in onError and EmailErrorUpdater.
	 */
	TextView usernameError;
	TextView usernameHint;
	/**
	 * Written in onError just before showDialog(11), whose dialog text comes from this field.
	 */
	private String errorMessage;

	/**
	 * 0 while the login panel is shown, 1 for the registration panel; onComplete uses it to pick
	 * the progress dialog to dismiss, and onKeyDown uses it to decide what back does.
	 */
	private int mode;
	/**
	 * Password taken at submit time and held until onSuccess copies it into the result Intent and
	 * PaymentInfo.
	 */
	private String password;

	static final Object LOCK = new Object();
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final PaymentInfo paymentInfo = PaymentManager.getPaymentInfo();
		// onSuccess later calls setters on this PaymentInfo, so without it the activity finishes
		// before any view is built.
		if (paymentInfo == null) {
			finish();
			return;
		}

		PaymentManager.setActivity(this);
		showLoginLayout();
	}

	/**
	 * Kept across calls to showLoginLayout, so returning from registration with a saved username
	 * does not move focus to the password field a second time.
	 */
	private boolean passwordFocusRequested;
	
	/**
	 * Rebuilds the whole login tree and puts fresh EditTexts into usernameInput and passwordInput,
	 * so switching back from registration drops what was typed there. Ids serve RelativeLayout
	 * rules, and ids 5 and 6 also drive onClick.
	 */
	private void showLoginLayout() {
		mode = 0;
		
		final Context applicationContext = getApplicationContext();
		final TextView title = PaymentManager.createTitle(applicationContext, "登录");
		title.setId(10);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; a rule value of -1 is RelativeLayout.TRUE.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		title.setLayoutParams(params);

		final RelativeLayout.LayoutParams lockTips_params = new RelativeLayout.LayoutParams(-1, -2);
		lockTips_params.addRule(RelativeLayout.BELOW, title.getId());
		lockTips_params.setMargins(10, 5, 10, 10);
		
		final TextView lockTips = new TextView(applicationContext);
		lockTips.setLayoutParams(lockTips_params);
		lockTips.setId(1);
		lockTips.setCompoundDrawablePadding(10);
		lockTips.setTextColor(-13487566);
		String lockIconName = "lock.png";
		if (PaymentManager.isHighDensity()) {
			lockIconName = "lock_hdpi.png";
		}
		Drawable lockDrawable = PaymentManager.loadDrawable(lockIconName);
		lockTips.setCompoundDrawablesWithIntrinsicBounds(lockDrawable, null, null, null);
		
		// The caller's "type" extra picks the notice text; any value other than null, alipay, g or
		// phonecard leaves lockTips empty.
		String type = getIntent().getStringExtra("type");
		if (type == null) { 
			lockTips.setText("您好，购买此内容，请先登录星河账号。");
		} else if ("alipay".equals(type)) {
			lockTips.setText("您好，使用支付宝购买前，您需要先登录星河账号。\n星河网是支付宝的特约合作商家。");
		} else if ("g".equals(type)) {
			lockTips.setText("尊敬的用户，G币是星河网的货币，请先登录星河账号。");
		} else if ("phonecard".equals(type)) {
			lockTips.setText("操作已被记录。请登录星河账号，电话卡剩余金额将记录到您的星河账号内。如不登录，电话卡金额不会被扣除。");
		}
		
		final TextView divider = PaymentManager.createDivider(getApplication());
		divider.setId(11);
		RelativeLayout.LayoutParams divider_params = new RelativeLayout.LayoutParams(-1, 1);
		divider_params.addRule(RelativeLayout.BELOW, lockTips.getId());
		divider.setLayoutParams(divider_params);

		final RelativeLayout logionInput = new RelativeLayout(applicationContext);
		logionInput.setId(7);
		logionInput.setBackgroundColor(-984326);
		
		final RelativeLayout.LayoutParams usernameTitle_params = new RelativeLayout.LayoutParams(-1, -2);
		usernameTitle_params.setMargins(10, 10, 10, 5);
		
		final TextView usernameTitle = new TextView(applicationContext);
		usernameTitle.setLayoutParams(usernameTitle_params);
		usernameTitle.setId(2);
		usernameTitle.setText("星河账号:");
		usernameTitle.setTextColor(-13487566);
		
		final RelativeLayout.LayoutParams usrInputParam = new RelativeLayout.LayoutParams(-1, -2);
		usrInputParam.addRule(RelativeLayout.BELOW, usernameTitle.getId());
		usrInputParam.setMargins(10, 5, 10, 5);
		
		usernameInput = new EditText(applicationContext);
		usernameInput.setLayoutParams(usrInputParam);
		usernameInput.setSingleLine();
		usernameInput.setId(3);
		usernameInput.setHint("用户名");

		passwordInput = new EditText(applicationContext);
		passwordInput.setId(4);
		passwordInput.setHint("密码");
		passwordInput.setSingleLine();
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

		RelativeLayout.LayoutParams pwdInputParam = new RelativeLayout.LayoutParams(-1, -2);
		// The literal 3 is usernameInput's id, so changing that id also means changing this rule.
		pwdInputParam.addRule(RelativeLayout.BELOW, 3);
		pwdInputParam.setMargins(10, 5, 10, 5);
		passwordInput.setLayoutParams(pwdInputParam);

		// A saved username is filled in, so only the password needs typing.
		String username = PaymentSettings.getSavedUsername(getApplicationContext());
		if (username != null) {
			usernameInput.setText(username);
			// Move the focus to the password only the first time.
			if (!passwordFocusRequested) {
				passwordFocusRequested = true;
				passwordInput.requestFocus();
			}
		}

		// Id 5 makes a click on this text open the registration panel in onClick.
		final TextView createAccount = new TextView(applicationContext);
		createAccount.setId(5);
		createAccount.setClickable(true);
		createAccount.setFocusable(true);
		createAccount.setText(Html.fromHtml("还没有星河帐号？<br/><u><a href='http://a'>立即创建</a></u>"));
		createAccount.setOnClickListener(this);
		createAccount.setTextColor(-13487566);
		createAccount.setLinkTextColor(-24576);
		
		LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(-2, -2);
		buttonParam.weight = 1f;
		buttonParam.topMargin = 10;
		
		final Button button = new Button(applicationContext);
		button.setId(6);
		button.setLayoutParams(buttonParam);
		button.setText("确定");
		button.setOnClickListener(this);
		
		final RelativeLayout.LayoutParams linearParam = new RelativeLayout.LayoutParams(-1, -2);
		linearParam.setMargins(10, 0, 10, 5);
		linearParam.addRule(RelativeLayout.BELOW, passwordInput.getId());
		
		final LinearLayout linearButton = new LinearLayout(applicationContext);
		linearButton.setLayoutParams(linearParam);
		linearButton.addView(createAccount);
		linearButton.addView(button);

		final RelativeLayout.LayoutParams logionInputParams = new RelativeLayout.LayoutParams(-1, -2);
		logionInputParams.addRule(RelativeLayout.BELOW, divider.getId());
		logionInput.setLayoutParams(logionInputParams);
		logionInput.addView(usernameTitle);
		logionInput.addView(usernameInput);
		logionInput.addView(passwordInput);
		logionInput.addView(linearButton);

		final RelativeLayout relativeLayout = new RelativeLayout(applicationContext);
		relativeLayout.setBackgroundColor(-1);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		relativeLayout.addView(title);
		relativeLayout.addView(lockTips);
		relativeLayout.addView(divider);
		relativeLayout.addView(logionInput);
		
		// Add last divider
		final TextView lastDivider = PaymentManager.createDivider(getApplication());
		RelativeLayout.LayoutParams lastDividerParams = new RelativeLayout.LayoutParams(-1, 1);
		lastDividerParams.addRule(RelativeLayout.BELOW, logionInput.getId());
		lastDivider.setLayoutParams(lastDividerParams);
		relativeLayout.addView(lastDivider);
		
		final ScrollView main = new ScrollView(getApplication());
		main.setBackgroundColor(-1);
		main.addView(relativeLayout);
		setContentView(main);
	}
	
	@Override
	public void onClick(View view) {
		// Ids repeat across panels (confirmPasswordInput is also 5, emailInput 6, logionInput 7),
		// but only views given this listener land here: 5 create-account text, 6 login, 7
		// back-to-login text, 8 register.
		switch (view.getId()) {
		case 5: // Showing create account panel
			mode = 1; // Create account mode. onKeyDown's adaption
			
			Context applicationContext = getApplicationContext();
			LinearLayout.LayoutParams buttonParams;

			TextView registerTitle = PaymentManager.createTitle(applicationContext, "注册星河账号");
			RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
					-1, -2);
			params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			registerTitle.setLayoutParams(params4);
			registerTitle.setId(1);

			// Replaces the login-panel field; the 16-character filter matches the upper limit
			// checked in case 8 and onFocusChange.
			usernameInput = new EditText(applicationContext);
			usernameInput.setSingleLine();
			usernameInput.setId(2);
			usernameInput.setHint("用户名");
			usernameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			// Losing focus here runs onFocusChange's local checks and the background server check.
			usernameInput.setOnFocusChangeListener(this);
			
			RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
					-1, -2);
			params5.addRule(RelativeLayout.BELOW, registerTitle.getId());
			params5.setMargins(10, 5, 10, 0);
			usernameInput.setLayoutParams(params5);

			// Error and hint sit side by side under the username field. This view only ever gets
			// setError, while usernameHint carries the message text.
			usernameError = new TextView(applicationContext);
			usernameError.setId(22);
			usernameError.setGravity(Gravity.TOP);
			usernameError.setVisibility(View.INVISIBLE);
			
			RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
					-2, -2);
			params6.addRule(RelativeLayout.BELOW, usernameInput.getId());
			params6.setMargins(10, 0, 10, 5);
			usernameError.setLayoutParams(params6);

			usernameHint = new TextView(applicationContext);
			usernameHint.setId(3);
			usernameHint.setGravity(Gravity.TOP);
			usernameHint.setVisibility(View.INVISIBLE);
			usernameHint.setTextColor(-13487566);
			
			RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
					-2, -2);
			params7.addRule(RelativeLayout.BELOW, usernameInput.getId());
			params7.addRule(RelativeLayout.RIGHT_OF, usernameError.getId());
			params7.setMargins(0, 0, 10, 5);
			usernameHint.setLayoutParams(params7);

			passwordInput = new EditText(applicationContext);
			passwordInput.setId(4);
			passwordInput.setSingleLine();
			passwordInput.setTransformationMethod(new PasswordTransformationMethod());
			passwordInput.setHint("密码");
			
			RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(
					-1, -2);
			// Anchored under usernameHint, which keeps its space while INVISIBLE, so showing the
			// hint never shifts the fields below.
			params9.addRule(RelativeLayout.BELOW, usernameHint.getId());
			params9.setMargins(10, 0, 10, 20);
			passwordInput.setLayoutParams(params9);

			confirmPasswordInput = new EditText(applicationContext);
			confirmPasswordInput.setId(5);
			confirmPasswordInput.setSingleLine();
			confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
			confirmPasswordInput.setHint("确认密码");
			
			RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(
					-1, -2);
			params10.addRule(RelativeLayout.BELOW, passwordInput.getId());
			params10.setMargins(10, 5, 10, 20);
			confirmPasswordInput.setLayoutParams(params10);

			emailInput = new EditText(applicationContext);
			emailInput.setId(6);
			emailInput.setSingleLine();
			emailInput.setHint("邮箱");

			RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(
					-1, -2);
			params11.addRule(RelativeLayout.BELOW, confirmPasswordInput.getId());
			params11.setMargins(10, 5, 10, 10);
			emailInput.setLayoutParams(params11);
			
			// One LayoutParams object with weight 1 is shared by linkToLogin and buttonRegister,
			// so the two split the row evenly.
			buttonParams =  new LinearLayout.LayoutParams(-1, -1);
			buttonParams.weight = 1f;

			final TextView linkToLogin = new TextView(applicationContext);
			linkToLogin.setId(7);
			linkToLogin.setClickable(true);
			linkToLogin.setFocusable(true);
			
			linkToLogin.setTextColor(-13487566);
			linkToLogin.setLinkTextColor(-24576);
			linkToLogin.setAutoLinkMask(Linkify.WEB_URLS);
			linkToLogin.setText(Html.fromHtml("已经拥有星河账号？<br/><u><a href='http://a'>立即登录</a></u>"));
			
			// Add on click listener
			linkToLogin.setOnClickListener(this);
			linkToLogin.setLayoutParams(buttonParams);
			
			Button buttonRegister = new Button(applicationContext);
			buttonParams.weight = 1f;
			
			buttonRegister.setId(8);
			buttonRegister.setText("提交");
			buttonRegister.setOnClickListener(this);
			buttonRegister.setLayoutParams(buttonParams);
			
			LinearLayout linearLayout = new LinearLayout(applicationContext);
			RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
					-1, -2);
			params8.setMargins(10, 5, 10, 10);
			params8.addRule(RelativeLayout.BELOW, emailInput.getId());
			linearLayout.setLayoutParams(params8);
			linearLayout.addView(linkToLogin);
			linearLayout.addView(buttonRegister);

			RelativeLayout relativeLayout = new RelativeLayout(applicationContext);
			relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
			relativeLayout.addView(registerTitle);
			relativeLayout.addView(usernameInput);
			relativeLayout.addView(usernameError);
			relativeLayout.addView(usernameHint);
			relativeLayout.addView(passwordInput);
			relativeLayout.addView(confirmPasswordInput);
			relativeLayout.addView(emailInput);
			relativeLayout.addView(linearLayout);

			// The final one view. Wrap all views inside it.
			ScrollView scrollView = new ScrollView(applicationContext);
			scrollView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
			scrollView.addView(relativeLayout);
			scrollView.setBackgroundColor(-1);
			
			setContentView(scrollView);
			break;
		case 6:
			String username = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			// Both empty gives dialog 1; otherwise an empty password (2) is reported before an
			// empty username (3). For example, username "" with password "x" shows dialog 3.
			if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
				showDialog(1);
				return;
			} else if (TextUtils.isEmpty(password)) {
				showDialog(2);
				return;
			} else if (TextUtils.isEmpty(username)) {
				showDialog(3);
				return;
			}

			// Kept for onSuccess; progress dialog 0 stays up until onError type 0 or onComplete
			// dismisses it.
			this.password = password;
			showDialog(0);
			PaymentApi.login(getApplicationContext(), this, username, password);
			break;
		case 7:
			// Back to login panel from create account panel
			showLoginLayout();
			break;
		case 8:
			String username2 = usernameInput.getText().toString();
			String password2 = passwordInput.getText().toString();
			String confirmPassword = confirmPasswordInput.getText().toString();
			String email = emailInput.getText().toString();

			// Checks stop at the first failure, in this order: length 3 to 16 ("ab" gives dialog
			// 4), both passwords present and equal, then a non-empty email that matches the
			// pattern.
			if (3 > username2.length()) {
				showDialog(4);
				return;
			} else if (username2.length() > 16) {
				showDialog(5);
				return;
			} else if (TextUtils.isEmpty(password2)) {
				showDialog(6);
				return;
			} else if (TextUtils.isEmpty(confirmPassword)) {
				showDialog(7);
				return;
			} else if (!password2.equals(confirmPassword)) {
				showDialog(8);
				return;
			} else if (TextUtils.isEmpty(email)) {
				showDialog(9);
				return;
			} else if (!Pattern.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$",email)) {
				showDialog(10);
				return;
			}

			this.password = password2;
			// Dialog 12 is the registration progress dialog, dismissed by onError type 1 or by
			// onComplete when mode is 1.
			showDialog(12);
			PaymentApi.register(getApplicationContext(), this, username2,
					password2, email);
			break;
		}
	}

	@Override
	public final void onComplete() {
		setResult(RESULT_OK, resultIntent);
		finish();

		// mode tells which progress dialog is up: 12 after a registration submit, 0 after a login
		// submit.
		if (1 == mode) {
			dismissDialog(12);
			Toast.makeText(this.getApplicationContext(), "注册成功", Toast.LENGTH_SHORT)
					.show();
		} else {
			dismissDialog(0);
			Toast.makeText(this.getApplicationContext(), "登录成功", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public final void onError(int type, int errorCode) {
		switch (type) {
		case 0:
			dismissDialog(0);
			Toast.makeText(getApplicationContext(),
					PaymentManager.getErrorMessage(errorCode), Toast.LENGTH_SHORT)
					.show();
			break;
		case 1:
			errorMessage = PaymentManager.getErrorMessage(errorCode);
			// Code 214 is also shown under the username field; usernameHint exists here because
			// the registration panel is built before register can be submitted.
			if (214 == errorCode) {
				usernameHint.setText(errorMessage);
				usernameHint.setVisibility(View.VISIBLE);
			}
			dismissDialog(12);
			showDialog(11);
			break;
		case 2:
			// Only code 214 changes anything here; the null checks cover views that exist only
			// after the registration panel has been built.
			if (214 == errorCode) {
				errorMessage = PaymentManager.getErrorMessage(errorCode);
				if (usernameHint != null) {
					usernameHint.setText(errorMessage);
					usernameHint.setVisibility(View.VISIBLE);
				}
				if (usernameError != null) {
					usernameError.setError(errorMessage);
					usernameError.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	@Override
	public final void onSuccess(int type, Object value) {
		switch (type) {
		case 0:
		case 1:
			ArrayList<String> account = (ArrayList<String>) value;

			String username = account.get(0);
			int uid = Integer.parseInt(account.get(1));
			// getIntent() is reused, so the extras land on the launching Intent, which onComplete
			// passes to setResult.
			resultIntent = getIntent();
			resultIntent.putExtra("key.username", username);
			resultIntent.putExtra("key.uid", uid);
			resultIntent.putExtra("key.email", account.get(2));
			resultIntent.putExtra("key.password", this.password);

			Context context = getApplicationContext();
			PaymentSettings.saveUid(context, uid);
			PaymentSettings.saveUsername(context, username);
			PaymentSettings.markLoggedIn(context);

			final PaymentInfo paymentInfo = PaymentManager.getPaymentInfo();
			
			// The credentials are set on the shared PaymentInfo before PaymentChainTask starts
			// with this activity as its Callback.
			paymentInfo.setUsername(username);
			paymentInfo.setPassword(this.password);
			
			new PaymentChainTask(getApplicationContext(), this).execute();
			
			PaymentSettings.clearPendingLogin(getApplicationContext());
			break;
		}
	}

	@Override
	public final Object parseResponse(int type, HttpResponse response) {
		Object value = null;
		
		String body = PaymentManager.readResponse(type, response);
		if (TextUtils.isEmpty(body)) {
			return value;
		}

		switch (type) {
		case 0:
		case 1:
		case 2:
			try {
				value = ResponseParser.parse(body);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			return value;
		}
		
		return value;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = DialogUtil.createProgressDialog(this, id, "登录中");
			break;
		case 1:
			dialog = DialogUtil.createMessageDialog(this, id, "请输入账号和密码。", null);
			break;
		case 2:
			dialog = DialogUtil.createMessageDialog(this, id, "密码为空，请输入密码。", null);
			break;
		case 3:
			dialog = DialogUtil.createMessageDialog(this, id, "用户名为空，请输入用户名。", null);
			break;
		case 4:
			dialog = DialogUtil.createMessageDialog(this, id, "用户名必须大于3个字。", null);
			break;
		case 5:
			dialog = DialogUtil.createMessageDialog(this, id, "用户名必须小于17个字。", null);
			break;
		case 6:
			dialog = DialogUtil.createMessageDialog(this, id, "密码不能为空。", null);
			break;
		case 7:
			dialog = DialogUtil.createMessageDialog(this, id, "确认密码不能为空。", null);
			break;
		case 8:
			dialog = DialogUtil.createMessageDialog(this, id, "您输入的两次密码不一致，请检查。", null);
			break;
		case 9:
			dialog = DialogUtil.createMessageDialog(this, id, "邮箱不能为空。", null);
			break;
		case 10:
			dialog = DialogUtil.createMessageDialog(this, id, "非法的邮件格式。", null);
			break;
		case 11:
			// errorMessage is read when this dialog is built, so onError must set it before
			// calling showDialog(11).
			dialog = DialogUtil.createMessageDialog(this, id, errorMessage, null);
			break;
		case 12:
			dialog = DialogUtil.createProgressDialog(this, id, "注册中，请勿关闭程序。");
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	@Override
	public void onFocusChange(View view, boolean isHasFocus) {
		if (!isHasFocus) {
			String username = usernameInput.getText().toString();
			if (3 > username.length()) {
				usernameHint.setText("用户名必须大于3个字。");
				usernameHint.setVisibility(View.VISIBLE);

				usernameError.setError("用户名必须大于3个字。");
				usernameError.setVisibility(View.VISIBLE);
				
				return;
			}

			if (username.length() > 16) {
				usernameHint.setText("用户名必须小于17个字。");
				usernameHint.setVisibility(View.VISIBLE);

				usernameError.setError("用户名必须小于17个字。");
				usernameError.setVisibility(View.VISIBLE);
				
				return;
			}
			// Purely numeric usernames are rejected.
			try {
				// Any name that parses as a long counts as numeric, e.g. "12345" or "-12"; "abc1"
				// throws and falls through. Names here have at most 16 characters and a long holds
				// 19 digits, so no all-digit name slips past through overflow.
				Long.parseLong(username);
				usernameHint.setText("用户名不能使用纯数字");
				usernameError.setError("用户名不能使用纯数字");
				usernameHint.setVisibility(View.VISIBLE);
				usernameError.setVisibility(View.VISIBLE);
				return;
			} catch (NumberFormatException ex) {
				;
			}
			
			// Check the username with the server in the background.
			new Thread(new UsernameChecker(this, username)).start();
			
			// Cleared right after the thread starts; results of the background check, such as
			// onError type 2, can show them again.
			usernameHint.setText(null);
			usernameHint.setVisibility(View.INVISIBLE);
			usernameError.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (1 == mode) {
				showLoginLayout();
			} else {
				isHandled = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}
}
