/*
 * Builds and runs the top-up screen for the logged-in account, with every view created in code,
 * for three payment types: phone card, Alipay and G-coin exchange. onCreate either builds the form
 * for the type given in the intent through buildPayView, or shows the type list through
 * showPayTypeList. Each network call goes through PaymentApi with this activity as listener;
 * parseResponse turns the body into an object keyed by request code, and then onSuccess or onError
 * moves the screen to its next state, mostly by showing dialogs that are numbered by id.
 * typeHistory records navigation so that Back returns to the previous type or to the list. The
 * phone-card flow loads card data (11), takes the type, amount and card fields, confirms with
 * dialog 5, submits the order (10), and then checks the result (12) until it succeeds, fails or
 * the order is over 174 seconds old.
 */
package com.vellazo.sdk.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vellazo.sdk.account.LoginActivity;
import com.vellazo.sdk.charge.alipay.AlipayInstallChecker;
import com.vellazo.sdk.charge.alipay.AlipayPayTask;
import com.vellazo.sdk.charge.card.CardInfo;
import com.vellazo.sdk.charge.card.CardOrder;
import com.vellazo.sdk.charge.card.CardType;
import com.vellazo.sdk.commons.ui.ItemAdapter;
import com.vellazo.sdk.commons.ui.TitleSpinner;
import com.vellazo.sdk.net.JsonParser;
import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.net.PaymentListener;
import com.vellazo.sdk.net.ResponseParser;
import com.vellazo.sdk.payment.task.Callback;
import com.vellazo.sdk.payment.task.PaymentChainTask;
import com.vellazo.sdk.payment.PaymentInfo;
import com.vellazo.sdk.model.MenuItem;
import com.vellazo.sdk.paytype.PayType;
import com.vellazo.sdk.util.Constants;
import com.vellazo.sdk.util.DialogListener;
import com.vellazo.sdk.util.DialogUtil;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ChargeActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Callback, PaymentListener, DialogListener{

	/** 以下部分是本页面存储的状态数据。 */
	/** 当前选择的充值方式。 */
	String payType;
	/** 最近一次请求返回的错误代码，用于错误提示。 */
	private int errorCode;
	/** 用户登录账号信息 */
	private PaymentInfo account;
	/** 记录充值方式的切换历史，"null"表示充值方式列表。 */
	private Stack typeHistory;
	/** 电话卡页面的状态切换控件，第0页为连接状态，第1页为充值表单。 */
	private ViewAnimator stateAnimator;
	/** 电话卡的充值金额下拉列表。 */
	private TitleSpinner amountSpinner;
	/** 当前选择的电话卡类型。 */
	private CardType selectedCardType;
	/** 充值时获取到的订单号。 */
	String orderNo;
	/** 发起充值订单的时间，用于判断是否超时。 */
	long orderIssuedAt;
	/** 电话卡充值的订单信息。 */
	private CardOrder orderRequest;
	/** 用户的G币余额。 */
	int gBalance;
	/**
	 * Passed to AlipayPayTask.pay in onSuccess for request 15 as the handler for the Alipay
	 * result.
	 */
	private Handler alipayHandler = new AlipayResultHandler(this);
	/**
	 * Attached to amountEdit in setupFromIntent and detached again in onDestroy.
	 */
	private TextWatcher amountWatcher = new AmountWatcher(this);
	/**
	 * One listener instance is shared by the card-number and password fields of the phone-card
	 * form.
	 */
	private NumberKeyListener mKeyListener = new CardKeyListener(this);


	/** 以下为界面元素对象。 */

	private LinearLayout errorLayout;
	/**
	 * The progress bar, loadingText and retryButton form the loading row inside errorLayout, which
	 * is page 0 of stateAnimator; the bar is visible while card data loads and hidden when request
	 * 11 fails.
	 */
	private ProgressBar progressBar;
	private TextView loadingText;
	/**
	 * retryButton has no id, so onClick(View) matches it by identity before switching on ids.
	 */
	private Button retryButton;
	/**
	 * Id 7 routes its clicks to case 7 of onClick(View); it starts disabled and is enabled only by
	 * the balance checks in setupFromIntent and onSuccess.
	 */
	Button payButton;
	/** 用户余额。 */
	private TextView balanceText;
	/**
	 * Id 2 is the anchor for amountEdit and unitLabel, which are both laid out below it.
	 */
	TextView errorText;
	/**
	 * 充值方式列表上方的提示控件，需要提示时显示该控件，
	 * 否则该控件隐藏。
	 */
	private TextView hintText;
	/** 选择充值方式的列表。 */
	private ListView payTypeList;
	/** 列表项目上的充值方式信息保存在这个数组中。 */
	private MenuItem[] payTypes;
	/** 充值方式页面，改变默认充值方式的带字的checkbox。 */
	private CheckBox defaultCheck;
	/** 充值金额的单位。 */
	TextView unitLabel;
	/** 用户输入的充值金额缓存在这个控件中。 */
	private EditText amountEdit;

	/** 以下是电话卡充值方式的数据。 */
	/** 可选的电话卡类型。 */
	private ArrayList cardTypes;
	/** 当前电话卡类型的各个面值。 */
	private int[] amountValues;
	/** 选中的面值索引，点击充值按钮时会判断这个索引是否有效。 */
	int selectedIndex;

	/** 电话卡类型下拉列表。 */
	private TitleSpinner typeSpinner;
	/** 充值卡的充值卡号输入框。 */
	private EditText cardNumberEdit;
	/** 充值卡的充值密码输入框。 */
	private EditText passwordEdit;

	/**
	 * 创建界面中的电话卡充值的view
	 * 
	 * @param responseData
	 */
	private void showCardForm(CardInfo responseData) {
		// stateAnimator is created holding only errorLayout, so a count of 1 means the form has
		// not yet been built for this view; once built it becomes child 1, and later calls here
		// only switch pages.
		if(1==stateAnimator.getChildCount()){
			
			ViewAnimator container = this.stateAnimator;
			// onClick(DialogInterface, int) looks up cardTypes by the position chosen in the
			// spinner, so this list and the names from getTypeNames must be in the same order.
			cardTypes = responseData.cardTypes;

			/** 整体显示的scrollview */
			ScrollView cContainer = new ScrollView(this
					.getApplicationContext());

			/** 整体显示内容的布局 */
			LinearLayout contentContainer = new LinearLayout(this
					.getApplicationContext());

			contentContainer.setOrientation(LinearLayout.VERTICAL);

			// The type spinner only lists names; the chosen index is mapped back to a CardType
			// through cardTypes.
			ArrayAdapter adapter = new ArrayAdapter(
					this.getApplicationContext(),
					android.R.layout.simple_spinner_item,
					responseData.getTypeNames());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner = new TitleSpinner(this);
			typeSpinner.setText("选择电话卡类型");
			typeSpinner.setTitle("选择电话卡类型");

			typeSpinner.setAdapter(adapter);

			typeSpinner.setTag(responseData);
			// This activity is the listener, and its onClick(DialogInterface, int) handles the
			// chosen card type.
			typeSpinner.setChoiceListener(this);

			// 电话卡充值面值
			amountSpinner = new TitleSpinner(this);
			amountSpinner.setText("选择充值金额");
			amountSpinner.setTitle("选择充值金额");
			
			cardNumberEdit = new EditText(this.getApplicationContext());
			cardNumberEdit.setHint("输入卡号");
			cardNumberEdit.setSingleLine(true);
			// The same key listener limits which keys both the card number field and the password
			// field accept.
			cardNumberEdit.setKeyListener(mKeyListener);

			passwordEdit = new EditText(this.getApplicationContext());
			passwordEdit.setHint("输入密码");
			passwordEdit.setSingleLine(true);
			passwordEdit.setKeyListener(mKeyListener);

			TextView helpText = new TextView(this.getApplicationContext());
			helpText.setText("请仔细确认以上信息后再进行下一步操作。如需帮助请点击这里。");
			helpText.setTextColor(0xff323232);
			helpText.setFocusable(true);
			helpText.setClickable(true);
			// helpText has no id, so a click on it reaches the default branch of onClick(View),
			// which shows help dialog 15.
			helpText.setOnClickListener(this);

			Button charge = new Button(this.getApplicationContext());
			// Id 100 is the case in onClick(View) that checks the form fields and starts the card
			// order.
			charge.setId(100);
			charge.setText("开始充值");
			charge.setOnClickListener(this);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = 10;
			lp.leftMargin = 10;
			lp.rightMargin = 10;

			contentContainer.addView(typeSpinner, lp);
			contentContainer.addView(amountSpinner, lp);
			contentContainer.addView(cardNumberEdit, lp);
			contentContainer.addView(passwordEdit, lp);
			contentContainer.addView(helpText, lp);
			// defaultCheck is created in buildPayView before this method runs, and it is placed in
			// this form rather than in the amount layout.
			contentContainer.addView(defaultCheck, lp);
			contentContainer.addView(charge, lp);

			cContainer.addView(contentContainer);

			// The scrolling form becomes child 1 of stateAnimator, next to the loading page at 0.
			container.addView(cContainer,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}
		// Runs on both the first build and later calls, so the form replaces the loading row.
		stateAnimator.setDisplayedChild(1);
	}

	/**
	 * 显示列表
	 */
	private void showPayTypeList(boolean isFailed) {
		// 显示列表之前的检测，如果历史记录顶部是列表标记则移除
		if (!typeHistory.empty() && "null".equals(typeHistory.peek())) {
			// A "null" marker on top means Back from a type would lead back to the list; it is
			// dropped because the list is now shown, so Back does not show the list a second time.
			typeHistory.pop();
		}

		// 列表布局
		PaymentManager.setActivity(this);

		// Id 1 is the anchor for the RelativeLayout rule that puts hintText below the title.
		TextView choiceCharge = PaymentManager.createTitle(this.getApplicationContext(), "选择充值方式");
		choiceCharge.setId(1);

		choiceCharge.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		hintText = new TextView(this.getApplicationContext());
		hintText.setId(2);
		hintText.setPadding(10, 10, 10, 10);
		hintText.setTextColor(0xff323232);
		hintText.setBackgroundColor(0xff94c8e4);
		hintText.setTextSize(12);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.BELOW, 1);
		hintText.setLayoutParams(rp);
		// The hint names the type in payType, so payType must already be set whenever isFailed is
		// true; all callers that pass true run after a type was chosen.
		if (isFailed) {
			String typeName = PayType.fromType(payType).getName();
			// The type is still available when the payment itself failed, which gives the "failed"
			// message; otherwise the "unavailable" message is shown.
			if (PaymentSettings.isPayTypeAvailable(this.getApplicationContext(), payType)) {
				hintText.setText(String.format("提示：您的%s方式失败了，请更换充值方式。",
						typeName));
			} else {
				hintText.setText(String.format("提示：您的%s方式不可用了，请更换充值方式。",
						typeName));
			}

			hintText.setVisibility(View.VISIBLE);
		} else {
			hintText.setVisibility(View.GONE);
		}

		RelativeLayout header = new RelativeLayout(this.getApplicationContext());
		header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.FILL_PARENT));
		header.addView(choiceCharge);
		header.addView(hintText);

		payTypeList = new ListView(this.getApplicationContext());
		// The header takes list position 0, which is why onItemClick subtracts one from the
		// position.
		payTypeList.addHeaderView(header, null, true);

		payTypeList.addFooterView(
				PaymentManager.createFooter(this), null, true);
		payTypeList.setBackgroundColor(0xffffffff);
		payTypeList.setCacheColorHint(0xffffffff);
		payTypeList.setOnItemClickListener(this);
		// onItemClick reads the chosen entry from this array, so it must match the adapter's
		// order.
		payTypes = PaymentSettings.getChargeItems(this.getApplicationContext(), true);
		payTypeList.setAdapter(new ItemAdapter(this.getApplicationContext(),
				payTypes));
		// Replaces the whole content view; any form built earlier is discarded, and buildPayView
		// builds it again when a type is chosen.
		this.setContentView(payTypeList);
	}

	/**
	 * 创建充值界面
	 */
	private void buildPayView() {
		// 默认参数
		this.setTitle("星橙支付");
		// The loading and error widgets are created again on every build, because each build
		// replaces the previous view tree.
		this.progressBar = new ProgressBar(this.getApplicationContext());
		this.progressBar.setIndeterminate(true);
		this.loadingText = new TextView(this.getApplicationContext());
		this.loadingText.setTextColor(0xff323232);
		LinearLayout loadingRow = new LinearLayout(this.getApplicationContext());
		loadingRow.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		// The spinner in the loading row is fixed at 18 by 18 pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(18, 18);
		lp.rightMargin = 3;
		loadingRow.addView(progressBar, lp);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		loadingRow.addView(loadingText, lp);
		this.retryButton = new Button(this.getApplicationContext());
		this.retryButton.setText("重新连接");
		this.retryButton.setOnClickListener(this);
		this.errorLayout = new LinearLayout(this.getApplicationContext());
		this.errorLayout.setOrientation(LinearLayout.VERTICAL);
		this.errorLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		this.errorLayout.addView(loadingRow, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.errorLayout.addView(this.retryButton,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView headerText = new TextView(this.getApplicationContext());
		headerText.setGravity(Gravity.CENTER_VERTICAL);
		headerText.setTextSize(23);
		headerText.setPadding(0, 10, 0, 10);
		// Only the first 7 characters of the type name appear in the header; a name of 10
		// characters shows its first 7, and a shorter one shows in full.
		String typeText = PayType.fromType(payType).getName();
		headerText.setText(typeText.subSequence(0, Math.min(7,
				typeText.length())));
		headerText.setCompoundDrawablePadding(10);
		headerText.setCompoundDrawablesWithIntrinsicBounds(PayType.fromType(payType)
				.getIcon(), null,
				null, null);

		TextView typeLink = new TextView(this.getApplicationContext());
		typeLink.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		typeLink.setSingleLine();
		// Id 1 sends clicks to case 1 of onClick(View), which pushes the current type and shows
		// the list.
		typeLink.setId(1);
		typeLink.setFocusable(true);
		typeLink.setClickable(true);
		typeLink.setLinkTextColor(0xff6bbb01);

		// The anchor markup only gives the text its underline and link colour; the click itself is
		// handled by the OnClickListener set next.
		typeLink.setText(Html.fromHtml("<u><a href='http://a'>更改充值方式</a></u>"));
		typeLink.setOnClickListener(this);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = 10;
		LinearLayout titleRow = new LinearLayout(this.getApplicationContext());
		titleRow.setBackgroundColor(0xffe4f6ff);
		headerText.setTextColor(0xff323232);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		titleRow.addView(headerText, lp1);

		lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.rightMargin = 10;
		titleRow.addView(typeLink, lp1);

		LinearLayout layout = new LinearLayout(this.getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleRow, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setBackgroundColor(0xffffffff);

		defaultCheck = new CheckBox(this.getApplicationContext());
		defaultCheck.setText("将此方式设为默认方式");
		defaultCheck.setTextColor(0xff323232);
		// The box starts checked only when this type equals the stored default type.
		defaultCheck.setChecked(payType.equals(PaymentSettings.getDefaultPayType(this.getApplicationContext())));
		defaultCheck.setOnCheckedChangeListener(this);

		// 电话卡充值方式特殊处理
		if ("phonecard".equals(payType)) {
			// -1 means no face value is chosen yet; onClick case 100 rejects it with dialog 0.
			selectedIndex = -1;

			// Page 0 shows the loading row until card data arrives, when showCardForm adds and
			// shows page 1.
			this.stateAnimator = new ViewAnimator(this.getApplicationContext());
			this.stateAnimator.addView(errorLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			layout.addView(this.stateAnimator, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
			stateAnimator.setDisplayedChild(0);
			progressBar.setVisibility(View.VISIBLE);

			loadingText.setText("正在连接，请稍等。");
			retryButton.setVisibility(View.GONE);

			// Cached card data skips the request; otherwise request 11 runs, and onSuccess caches
			// its result and starts PaymentChainTask with this activity as the callback, whose
			// onComplete shows the form.
			if (PaymentManager.getCardInfo() == null) {
				// 请求电话卡相关数据
				PaymentApi.requestCardInfo(this.getApplicationContext(), this);
			}else{
				showCardForm(PaymentManager.getCardInfo());
			}
		} else {
			// An unavailable type shows the list with a failure hint, and the return skips the
			// setContentView at the end so the list stays on screen.
			if (!PaymentSettings.isPayTypeAvailable(this.getApplicationContext(), payType)) {
				showPayTypeList(true);
				return;
			}
			// The ids give the layout chain: balance (1), divider (11), then in basicContent hint
			// (5), errorText (2), amountEdit (3) with unitLabel (4) to its right, defaultCheck (6)
			// and payButton (7), with basicContent (8) above the bottom divider.
			RelativeLayout _content = new RelativeLayout(this.getApplicationContext());
			_content.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			balanceText = new TextView(this.getApplicationContext());
			balanceText.setId(1);
			balanceText.setTextSize(16);
			balanceText.setPadding(20, 20, 20, 20);
			balanceText.setTextColor(0xff323232);
			balanceText.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			TextView topDivider = PaymentManager.createDivider(this.getApplication());
			topDivider.setId(11);
			RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 1);
			rp2.addRule(RelativeLayout.BELOW, 1);
			topDivider.setLayoutParams(rp2);

			TextView hint = new TextView(this.getApplicationContext());
			hint.setId(5);
			hint.setTextSize(16);
			hint.setTextColor(0xff323232);
			// The Alipay hint states the rate of 1 yuan to 10 coupons, and the icon file gets a
			// "_hdpi" suffix on high-density screens.
			if ("alipay".equals(payType)) {
				hint.setText(Html
						.fromHtml("请输入充值金额。<br/><small>1元等于10星橙券</small>"));
				String alipayIconName = "alipay";
				if (PaymentManager.isHighDensity()) {
					alipayIconName += "_hdpi";
				}
				hint.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						PaymentManager
						.loadDrawable(alipayIconName + ".png"),
						null);
				hint.setCompoundDrawablePadding(10);
			} else if ("g".equals(payType)) {
				// The G-coin hint states the rate of 60 G coins to 1 coupon.
				hint.setText(Html
						.fromHtml("请输入充值金额。<br/><small>60G币兑换1星橙券</small>"));
			}
			RelativeLayout.LayoutParams rp3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp3.setMargins(20, 0, 20, 10);
			hint.setLayoutParams(rp3);

			errorText = new TextView(this.getApplicationContext());
			errorText.setId(2);
			errorText.setTextSize(16);
			errorText.setPadding(20, 0, 20, 0);
			errorText.setVisibility(View.GONE);
			errorText.setTextColor(0xffffa000);
			rp3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp3.addRule(RelativeLayout.BELOW, 5);
			rp3.setMargins(20, 0, 10, 10);
			errorText.setLayoutParams(rp3);

			amountEdit = new EditText(this.getApplicationContext());
			amountEdit.setId(3);
			amountEdit.setSingleLine();
			amountEdit.setMaxWidth(100);
			// Only digits are accepted, and case 7 of onClick(View) depends on this because it
			// parses the text with Integer.parseInt.
			amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			rp3 = new RelativeLayout.LayoutParams(100, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp3.addRule(RelativeLayout.BELOW, 2);
			rp3.setMargins(20, 0, 10, 10);
			amountEdit.setLayoutParams(rp3);

			unitLabel = new TextView(this.getApplicationContext());
			unitLabel.setId(4);
			unitLabel.setTextSize(16);
			unitLabel.setTextColor(0xff323232);
			rp3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp3.addRule(RelativeLayout.BELOW, 2);
			rp3.addRule(RelativeLayout.RIGHT_OF, 3);
			rp3.setMargins(0, 10, 0, 0);
			unitLabel.setLayoutParams(rp3);

			defaultCheck.setId(6);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.BELOW, 3);
			rp.setMargins(20, 0, 20, 10);
			defaultCheck.setLayoutParams(rp);

			payButton = new Button(this.getApplicationContext());
			payButton.setId(7);
			payButton.setOnClickListener(this);
			// Stays disabled until the balance checks in setupFromIntent or onSuccess enable it.
			payButton.setEnabled(false);
			rp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.setMargins(20, 0, 20, 10);
			rp.addRule(RelativeLayout.BELOW, 6);
			rp.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.NO_ID);
			payButton.setLayoutParams(rp);

			_content.addView(balanceText);
			_content.addView(topDivider);

			RelativeLayout basicContent = new RelativeLayout(this.getApplicationContext());
			basicContent.setId(8);
			basicContent.setBackgroundColor(0xfff0fafa);
			basicContent.setPadding(0, 10, 0, 10);
			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.BELOW, 11);
			basicContent.setLayoutParams(rp);

			basicContent.addView(hint);
			basicContent.addView(errorText);
			basicContent.addView(amountEdit);
			basicContent.addView(unitLabel);

			basicContent.addView(defaultCheck);
			basicContent.addView(payButton);
			_content.addView(basicContent);

			TextView bottomDivider = PaymentManager.createDivider(this.getApplication());
			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
			rp.addRule(RelativeLayout.BELOW, 8);
			bottomDivider.setLayoutParams(rp);
			_content.addView(bottomDivider);

			ScrollView contentContainer = new ScrollView(this.getApplicationContext());

			contentContainer.addView(_content);

			layout.addView(contentContainer);

			// Without a login, LoginActivity is started with request code 1, and onActivityResult
			// fills the form from the Intent it returns.
			if (PaymentSettings.isLoggedIn(this.getApplicationContext())) {
				setupFromIntent(this.getIntent());
			} else {
				// 用户未登录
				this.startLogin();
			}
		}
		// Both the phone-card branch and the Alipay or G-coin branch end here; only the early
		// return for an unavailable type skips this line.
		this.setContentView(layout);
	}

	/**
	 * 判断充值订单是否已超时
	 * 
	 * @return
	 */
	private boolean isOrderExpired() {
		// An order counts as expired 174000 ms (174 seconds) after orderIssuedAt. Once past this,
		// a pending result is no longer polled and timeout dialog 7 is shown instead.
		// orderIssuedAt is set in onSuccess when request 10 returns an order number.
		return (System.currentTimeMillis() - orderIssuedAt) > 174000L;
	}

	/**
	 * 取得G币和星橙券数量并显示在界面上
	 */
	private void setupFromIntent(Intent intent) {
		// G-coin mode uses the balances stored in the intent when they are present; otherwise
		// progress dialog 17 is shown and request 14 is sent, and its onSuccess fills these same
		// fields.
		if ("g".equals(payType)) {
			payButton.setText("确定兑换");
			balanceText.setText(String.format("您好，%s。", 
					this.account.getUsername()));
			amountEdit.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(
							Constants.G_AMOUNT_LENGTH) });
			unitLabel.setText("星橙券");
			amountEdit.addTextChangedListener(amountWatcher);
			if (intent.hasExtra("g_balance")) {
				gBalance = intent.getIntExtra("g_balance", 0);
				int couponBalance = intent.getIntExtra(
						"jifengquan_balance", 0);
				balanceText
				.setText(String
						.format("您好，%s。\n您有%dG币和%d星橙券。",
								this.account
								.getUsername(),gBalance,couponBalance));
				// t is the number of coupons the G coins can buy minus the account's amount. For
				// example, 600 G coins buy 10 coupons; with an amount of 4, t is 6 and 6 is filled
				// in.
				int t = gBalance / 60
						- this.account.getAmount();
				if (t > 0) {
					amountEdit.setText(t + "");
					payButton.setEnabled(true);
				} 
				else {
					// If t is not positive, the full number of coupons that can be bought is
					// filled in instead. For example, 600 G coins with an amount of 12 gives 10,
					// while 50 G coins give 0 and the button is disabled.
					t = gBalance / 60;
					if (t <= 0) {
						payButton.setEnabled(false);
					} else {
						payButton.setEnabled(true);
					}
					amountEdit.setText(t + "");
				}
				// Puts the cursor after the filled-in amount.
				Selection.setSelection(amountEdit.getText(),
						amountEdit.length());
			} else {
				showDialog(17);
				PaymentApi.queryBalance(getApplicationContext(), this);
			}
		} else if ("alipay".equals(payType)) {
			payButton.setText("去支付宝付款");
			int couponBalance;
			// For Alipay only the coupon balance is used; when it is missing, 0 is assumed and a
			// balance query is sent.
			if (intent.hasExtra("jifengquan_balance")) {
				couponBalance = intent.getIntExtra("jifengquan_balance", 0);
				balanceText.setText(String.format(
						"您好，%s，您有%d星橙券。",
						this.account.getUsername(),couponBalance));
			} else {
				balanceText.setText(String.format("您好，%s。",
						this.account.getUsername()));
				couponBalance = 0;
				showDialog(17);
				PaymentApi.queryBalance(getApplicationContext(), this);
			}
			amountEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					Constants.ALIPAY_AMOUNT_LENGTH) });
			unitLabel.setText("元");
			amountEdit.addTextChangedListener(amountWatcher);
			// t is the number of coupons still needed, turned into yuan and rounded up at 10
			// coupons per yuan. For example, 25 gives 3, 30 gives 3, and 0 or less gives the
			// default of 10.
			int t = this.account.getAmount() - couponBalance;

			if (t > 0) {
				if (t % 10 == 0) {
					amountEdit.setText(t / 10 + "");
				} else {
					amountEdit.setText((t / 10 + 1) + "");
				}
			} else {
				amountEdit.setText("10");
			}
			Selection.setSelection(amountEdit.getText(), amountEdit
					.length());

		}
	}

	/**
	 * Request code 1 is the only case that onActivityResult handles; the type extra passes the
	 * current type to the login screen.
	 */
	private void startLogin() {
		this.startActivityForResult(new Intent(
				this.getApplicationContext(), LoginActivity.class)
		.putExtra("type", this.payType), 1);
	}

	/**
	 * Turns each response body into the object that onSuccess expects for that request code: 10
	 * gives the order number, 11 gives CardInfo, 12, 13 and 16 give true or an Integer code, 14
	 * gives balances, and 15 gives a two-item list.
	 */
	@Override
	public final Object parseResponse(int requestCode, HttpResponse response) {
		String str = PaymentManager.readResponse(requestCode, response);
		Object result=null;
		// An empty body returns null without any parsing.
		if (!TextUtils.isEmpty(str)) {
			try {
				int resultCode;
				switch (requestCode) {
				case 10:
					result= ResponseParser.parseOrderNo(str);
					break;
				case 11:
					result= ResponseParser.parseCardInfo(str);
					break;
				case 12:
					resultCode = ResponseParser.parseChargeResult(str);
					// Request 12 counts only code 200 as success; any other code is returned as an
					// Integer.
					if (200 == resultCode) {
						result=true;
					} else {
						result= resultCode;
					}
					break;
				case 13:
					resultCode = new JSONObject(str)
					.getInt("resultCode");
					// Requests 13 and 16 count resultCode 1 as success.
					if (1 == resultCode) {
						result= true;
					} else {
						result= resultCode;
					}
					break;
				case 14:
					result= JsonParser.parseBalance(str);
					break;
				case 15:
					JSONObject alipayInfo = new JSONObject(
							str);
					if (1 == alipayInfo.getInt("resultCode")) {
						// Item 0 is the Alipay parameter string and item 1 is the order number,
						// the order that case 15 of onSuccess reads them in.
						ArrayList arr = new ArrayList(2);
						arr.add(alipayInfo.getString("alipayParam"));
						arr.add(alipayInfo.getString("orderNo"));
						result= arr;
					}
					break;
				case 16:
					resultCode = new JSONObject(str)
					.getInt("resultCode");
					if (1 == resultCode) {
						result= true;
					} else {
						result= resultCode;
					}
					break;
				}
			} catch (Exception err) {
				// A JSON or parsing failure gives null, the same result as an empty body.
				result = null;
			}
		}
		return result;
	}

	/** 电话卡数据处理完成时的回调方法。 */
	@Override
	public final void onComplete() {
		// Checks availability again once card data is processed, so a type that has become
		// unavailable goes back to the list.
		if (!PaymentSettings.isPayTypeAvailable(this.getApplicationContext(), payType)) {
			showPayTypeList(true);
		} else {
			this.showCardForm(PaymentManager.getCardInfo());
		}
	}

	@Override
	public final void onCancelled(int id) {
		// Nothing to do.
	}

	/** 对话框确认按钮的回调方法，根据对话框id处理。 */
	@Override
	public final void onDialogConfirm(int id) {
		switch (id) {
		// Dialogs 1 to 4 are the field-check errors from onClick case 100; confirming one focuses
		// the field it names (1 and 3 for the card number, 2 and 4 for the password).
		case 1:
			cardNumberEdit.requestFocus();
			break;
		case 2:
			passwordEdit.requestFocus();
			break;
		case 3:
			cardNumberEdit.requestFocus();
			break;
		case 4:
			passwordEdit.requestFocus();
			break;
		case 5:
			// Progress dialog 6 stays up while the order is submitted, and the reply comes back as
			// request 10.
			showDialog(6);
			PaymentApi.submitPhoneCardOrder(getApplicationContext(), this, this.orderRequest,
					this.account.getAppKey(), this.account.getCpid());
			break;
		case 7:
		case 8:
			// Both the timeout dialog and the success dialog finish the screen with RESULT_OK.
			setResult(RESULT_OK);
			finish();
			break;
		// Failure dialogs 9, 10, 12 and 14 return to the list with the failure hint for the
		// current type.
		case 9:
			showPayTypeList(true);
			break;
		case 10:
			showPayTypeList(true);
			break;
		case 12:
			showPayTypeList(true);
			break;
		case 14:
			// errorCode is cleared before the list is shown.
			this.errorCode = 0;
			showPayTypeList(true);
			break;
		case 18:
			// Dialog 18 says the G coins are not enough; confirming it queries the balance again
			// through request 14.
			showDialog(17);
			PaymentApi.queryBalance(getApplicationContext(), this);
			break;
		default:
			break;
		}
	}

	/**
	 * 网络访问失败的回调方法，requestCode确定执行的请求，errorCode用于确定错误原因。
	 * 
	 * @param errorCode
	 *            错误代码，进一步提供错误原因信息
	 */
	@Override
	public final void onError(int requestCode, int errorCode) {
		// Stored first so that the error dialogs can put the code into their messages.
		this.errorCode = errorCode;
		switch (requestCode) {
		// Request 10 (card order submit): -1 gives network dialog 12, 1 gives timeout dialog 7,
		// and any other code gives dialog 10.
		case 10:
			removeDialog(6);
			switch (errorCode) {
			case -1:
				showDialog(12);
				return;
			case 1:
				showDialog(7);
				return;
			}
			showDialog(10);
			return;
		case 11:
			// Card data failed to load: the loading page stays, shows a failure message and
			// reveals the retry button.
			this.stateAnimator.setDisplayedChild(0);
			this.progressBar.setVisibility(View.GONE);
			this.loadingText.setText("话费充值卡服务连接失败，请确认已联网。");
			this.retryButton.setVisibility(View.VISIBLE);
			return;
		// Request 12 (card result): 224 means not finished yet and another check is started unless
		// the order has expired; 220, 222, 223 and -1 each get their own dialog; 221 and any other
		// code fall through to dialog 9.
		case 12:
			this.errorCode = errorCode;
			switch (errorCode) {
			case 224:
				if (isOrderExpired()) {
					this.removeDialog(6);
					showDialog(7);
					return;
				}
				// PhoneCardResultPoller runs on a new thread while progress dialog 6 stays on
				// screen.
				new Thread(new PhoneCardResultPoller(this)).start();
				return;
			case 220:
				removeDialog(6);
				// Dialog 11 reports that the card balance is not enough.
				showDialog(11);
				return;
			case 221:
				this.removeDialog(6);
				break;
			case 222:
				this.removeDialog(6);
				showDialog(14);
				return;
			case 223:
				this.removeDialog(6);
				// Dialog 13 reports a wrong card number or password.
				showDialog(13);
				return;
			case -1:
				removeDialog(6);
				this.showDialog(12);
				return;
			default:
				this.removeDialog(6);
				break;
			}
			break;
		// Request 13 (G-coin exchange): -4 gives dialog 19 for a wrong coupon amount, -7 gives
		// dialog 18 for too few G coins, and any other code falls through to dialog 9.
		case 13:
			this.removeDialog(6);
			switch (errorCode) {
			case -1:
				this.showDialog(12);
				return;
			case -4:
				this.showDialog(19);
				return;
			case -7:
				this.showDialog(18);
				return;
			}
			this.errorCode = errorCode;
			break;
		// Request 14 (balance query): -1 and 1 get their own dialogs; any other code falls through
		// to dialog 9.
		case 14:
			this.removeDialog(17);
			this.errorCode = errorCode;
			switch (errorCode) {
			case -1:
				this.showDialog(12);
				return;
			case 1:
				this.showDialog(7);
				return;
			}
			break;
		// Request 15 (Alipay order) ends in dialog 12 for -1 and in dialog 9 for any other code.
		case 15:
			this.removeDialog(6);
			if (-1 == errorCode) {
				this.showDialog(12);
				return;
			} else {
				showDialog(9);
				return;
			}
		// Request 16: 2 means still pending and hands off to ChargeResultPoller unless the order
		// has expired; -1 gives the network dialog.
		case 16:
			switch (errorCode) {
			case -1:
				this.removeDialog(6);
				this.showDialog(12);
				return;
			case 2:
				if (isOrderExpired()) {
					this.removeDialog(6);
					this.showDialog(7);
					return;
				}
				new Thread(new ChargeResultPoller(this)).start();
				return;
			default:
				this.errorCode = errorCode;
				this.removeDialog(6);
				break;
			}
			break;
		default:
			// Request codes not listed here are ignored.
			return;
		}
		// Reached only by the cases above that break instead of returning.
		this.showDialog(9);
	}

	/**
	 * 网络请求成功的回调方法，responseData是在parseResponse中解析得到的数据对象。
	 * 
	 * @param requestCode
	 *            请求代码
	 * @param responseData
	 *            解析后的服务器返回数据
	 */
	@Override
	public final void onSuccess(int requestCode, Object responseData) {
		switch (requestCode) {
		// Index 0 holds the coupon balance and index 1 the G-coin balance; both are written into
		// the intent so that a later setupFromIntent can use them without another query.
		case 14:
			removeDialog(17);
			ArrayList balances = (ArrayList) responseData;
			int couponBalance = (Integer) (balances.get(0));
			gBalance = (Integer) (balances.get(1));
			getIntent().putExtra("jifengquan_balance", couponBalance)
			.putExtra("g_balance", gBalance);
			if ("g".equals(payType)) {
				balanceText
				.setText(String
						.format("您好，%s。\n您有%dG币和%d星橙券。",
								this.account
								.getUsername(),gBalance,couponBalance));
				if (gBalance <= 0) {
					// With no G coins, the amount is set to 0 and the break skips the cursor move
					// below.
					amountEdit.setText(0+"");
					break;
				} 
				else {
					// Uses the same prefill rule as setupFromIntent: coupons that can be bought
					// minus the account's amount, or else all coupons that can be bought.
					int t = gBalance / 60
					- this.account.getAmount();
					if (t > 0) {
						amountEdit.setText(t + "");
						payButton.setEnabled(true);
					} 
					else {
						t = gBalance / 60;
						if (t <= 0) {
							payButton.setEnabled(false);
						} else {
							payButton.setEnabled(true);
						}
						amountEdit.setText(t + "");
					}
				}
			} else {
				balanceText
				.setText(String
						.format("您好，%s，您有%d星橙券。",
								this.account
								.getUsername(),couponBalance));
				// Coupons still needed are converted to yuan and rounded up, with 10 when none are
				// needed, as in setupFromIntent.
				int t = this.account.getAmount() - couponBalance;

				if (t > 0) {
					if (t % 10 == 0) {
						amountEdit.setText(t / 10 + "");
					} else {
						amountEdit.setText((t / 10 + 1) + "");
					}
				} else {
					amountEdit.setText("10");
				}
			}
			Selection.setSelection(amountEdit.getText(),
					amountEdit.length());
			break;
		case 12:
		case 13:
		case 16:
			// Success for the card result, the G-coin exchange or request 16 closes the progress
			// dialog and shows success dialog 8.
			removeDialog(6);
			showDialog(8);
			break;
		case 10:
			String orderNo = (String) responseData;
			// The order number and its start time are stored before the first result check;
			// isOrderExpired measures from orderIssuedAt.
			this.orderNo = orderNo;
			orderIssuedAt = System.currentTimeMillis();
			// The result arrives as request 12, either success or an error code that onError
			// handles.
			PaymentApi.queryPhoneCardResult(getApplicationContext(), this,orderNo);
			break;
		case 15:
			ArrayList al = (ArrayList) responseData;
			String alipayParam = (String) (al.get(0));
			this.orderNo = (String) (al.get(1));
			AlipayPayTask pay = new AlipayPayTask();
			// If pay returns false, the progress dialog is closed and failure dialog 9 is shown.
			if (!pay.pay(alipayParam,alipayHandler,this)) {
				this.removeDialog(6);
				showDialog(9);
			}

			break;
		case 11:
			// The card data is cached so that later builds of the phone-card page skip request 11;
			// the chain task then leads to onComplete.
			PaymentManager.setCardInfo((CardInfo) responseData);
			new PaymentChainTask(this.getApplicationContext(),this).execute();
			PaymentSettings.markCardInfoLoaded(this.getApplicationContext());

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1, the login started by startLogin, is handled here.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 1:
				// A phone-card login always follows a form that has already passed its checks, so
				// the flow goes straight to confirm dialog 5.
				if ("phonecard".equals(payType)) {
					// 登录后确认电话卡充值
					this.showDialog(5);
					break;
				}
				// For Alipay and G coins, the form is filled from the Intent that LoginActivity
				// returned.
				this.setupFromIntent(data);
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				// A cancelled login closes the screen for Alipay and G coins, while the phone-card
				// form stays open.
				if ("alipay".equals(payType)
						|| "g".equals(payType)) {
					finish();
				}
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Checking the box saves the current type as the default, and unchecking it clears the
		// default to null.
		if (isChecked) {
			PaymentSettings.setDefaultPayType(getApplicationContext(),
					this.payType);
		} else {
			PaymentSettings.setDefaultPayType(getApplicationContext(), null);
		}
	}

	/**
	 * 电话卡类型选择的响应。
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the spinner position, used to index cardTypes.
		selectedCardType = (CardType) cardTypes
		.get(which);
		// The face values are a comma-separated list: "10,20,50" gives amountValues {10, 20, 50}
		// and labels with the yuan unit appended; each entry must be an integer string, or
		// Integer.parseInt throws.
		String[] amounts = selectedCardType.amounts
		.split(",");
		int i = amounts.length;
		amountValues = new int[i];
		String[] amountNames = new String[i];

		for (int ii = 0; ii < i; ++ii) {
			amountValues[ii] = Integer
			.parseInt(amounts[ii]);
			amountNames[ii] = amountValues[ii]
			+ "元";
		}
		// A new order holding only the type id; onClick case 100 treats a null orderRequest as "no
		// type chosen" and shows dialog 16.
		orderRequest = new CardOrder();
		orderRequest.typeId = selectedCardType.id;
		// Any earlier face-value choice is cleared because the list of values has changed.
		selectedIndex = -1;
		amountSpinner.setText("选择充值金额");
		ArrayAdapter adapter = new ArrayAdapter(
				this.getApplicationContext(),
				android.R.layout.simple_spinner_item,
				amountNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		amountSpinner.setAdapter(adapter);
		amountSpinner
		.setChoiceListener(new AmountChoiceListener(this));

		String cardNoHint = null != selectedCardType ? String
				.format("(%d位)", selectedCardType.cardNumberLength)
				: "";
				// The hint shows the required length, for example "(17位)" for a 17-digit card, and
				// the length filter stops input beyond it.
				cardNumberEdit.setHint("输入卡号" + cardNoHint);
				cardNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						selectedCardType.cardNumberLength) });
				String pwdHint = null != selectedCardType ? String
						.format("(%d位)", selectedCardType.passwordLength)
						: "";
						// The password field gets the same kind of length hint and limit, from
						// passwordLength.
						passwordEdit.setHint("密码" + pwdHint);
						passwordEdit
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								selectedCardType.passwordLength) });
					
	}

	/** 页面上各种控件元素的点击事件。 */
	@Override
	public void onClick(View view) {
		// The retry button sends the card-data request 11 again.
		if (view == this.retryButton) {
			PaymentApi.requestCardInfo(this.getApplicationContext(), this);
		}else{
			switch (view.getId()) {
			case 1:
				// Pushing the current type lets Back from the list return to this type's form.
				typeHistory.push(payType);
				showPayTypeList(false);
				break;
			case 7: {
				// The amount comes from the digits-only amountEdit, parsed as an integer for the
				// Alipay request (in yuan) or the G-coin exchange (in coupons).
				String amount = this.amountEdit.getText().toString();
				if ("alipay".equals(payType)) {//alipay
					AlipayInstallChecker installChecker = new AlipayInstallChecker(
							this);
					// The Alipay order request is sent only when AlipayInstallChecker.check()
					// returns true.
					if (installChecker.check()) {
						showDialog(6);
						String subject = "星橙券充值";
						String desc = "充值星橙券";
						PaymentApi.requestAlipayOrder(getApplicationContext(), this,
								Integer.parseInt(amount), subject, desc,this.account.getAppKey(), this.account.getCpid());
					}
				} 
				else {//g币
					showDialog(6);
					// The G-coin exchange goes out as request 13, with progress dialog 6 on
					// screen.
					PaymentApi.exchangeGCoin(getApplicationContext(),this, Integer
							.parseInt(amount), this.account.getAppKey(), account.getCpid());
				}
			}
			break;
			case 100:// 充值卡充值
				String cardnumber = cardNumberEdit.getText()
				.toString();
				String password = this.passwordEdit
				.getText().toString();

				// The checks run in a fixed order, and the first failure shows its dialog: no type
				// (16), no amount (0), empty card number (1), wrong card length (3), empty
				// password (2), wrong password length (4).
				if (null == this.orderRequest) {
					showDialog(16);
				} else if (selectedIndex == -1) {
					showDialog(0);// 以下为出错处理
				}
				else if (TextUtils.isEmpty(cardnumber)) {
					showDialog(1);
				} else if (cardnumber.length() != selectedCardType.cardNumberLength) {
					showDialog(3);
				} else if (TextUtils.isEmpty(password)) {
					showDialog(2);
				} else if (password.length() != selectedCardType.passwordLength) {
					showDialog(4);
				} else {
					this.orderRequest.cardNumber = cardnumber;
					this.orderRequest.password = password;
					// The chosen face value is multiplied by 100, so a 50 yuan card is sent as
					// 5000.
					this.orderRequest.amount = amountValues[selectedIndex] * 100;
					// Without a login, the filled order waits; onActivityResult then shows confirm
					// dialog 5.
					if (!PaymentSettings.isLoggedIn(this.getApplicationContext())) {
						// show login activity
						this.startLogin();
					} else {
						showDialog(5);
					}
				}
				break;
			default:
			// Any other clickable view, such as helpText, shows help dialog 15.
			showDialog(15);
			break;
			}
		}
	}

	/** 此方法是该Activity的构造 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without PaymentInfo the screen finishes at once and builds nothing.
		account = PaymentManager.getPaymentInfo();
		if (this.account != null) {
			PaymentManager.setActivity(this);
			this.errorCode=0;
			// The history stack must exist before any list or form is built, because both push to
			// it and pop from it.
			this.typeHistory = new Stack();
			if (getIntent().hasExtra("type")) {
				payType = getIntent().getStringExtra("type");
				buildPayView();
			} else {
				showPayTypeList(false);
			}
		} else {
			this.finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android keeps the dialog it creates for each id, so a message built from errorCode or
		// the current selection reflects the values at its first creation until removeDialog drops
		// it. Dialogs built with this as the listener are the ids that onDialogConfirm handles.
		Dialog alertDialog;
		switch (id) {
		case 0:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					"面额不能为空", null);
			break;
		case 1:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					"卡号不能为空", this);
			break;
		case 2:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					"密码不能为空", this);
			break;
		case 3:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					"您输入的卡号位数不对，请检查。", this);
			break;
		case 4:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("您输入的密码位数有误，%s的密码应为%d位",
							selectedCardType.name,
							selectedCardType.passwordLength), this);
			break;
		case 5:
			// Reads amountValues[selectedIndex], so it must follow the checks in onClick case 100,
			// which guarantee a valid index before dialog 5 is shown.
			alertDialog = DialogUtil.createConfirmDialog(this, id,
					Html
					.fromHtml(String
							.format("您将使用一张%d元面额的%s充值，请确认。<br /><font color='red'>如果您选择的面值与充值卡不一致，将导致充值失败。</font>",
									this.amountValues[selectedIndex],
									selectedCardType.name)),
									this);
			break;
		case 6:
			// One progress dialog serves every submission, and each result handler removes it by
			// id 6.
			alertDialog = DialogUtil.createProgressDialog(this, id,
					"充值可能持续2-3分钟，请耐心等待。");
			break;
		case 7:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("充值操作已超时，但可能已经充值成功，请点击确定查看星橙券是否已增加。",
							this.errorCode), this);
			break;
		case 8:
			String msg = "充值成功";
			// Phone card: yuan times 10 coupons, so 50 yuan shows 500. G coins: the entered
			// coupons times 60 G coins, so 5 shows 300. Any other type gets the plain success
			// text.
			if ("phonecard".equals(payType)) {
				msg = String
				.format("成功充值%d元，兑换%d星橙券",
						amountValues[selectedIndex],
						amountValues[selectedIndex] * 10);
			} else if ("g".equals(payType)) {
				int charge = Integer
				.parseInt(this.amountEdit.getText()
						.toString());
				msg = String.format("兑换成功！\n您使用了%dG币兑换了%d星橙券。", charge * 60,charge);
			}
			alertDialog = DialogUtil.createTitledDialog(this, id, "注意",
					Html.fromHtml(msg), this);
			break;
		case 9:
			alertDialog = DialogUtil.createMessageDialog(
					this,
					id,
					String.format(
							"充值失败，代码：%d。请稍后登录xingcheng.example查询充值记录，或致电星橙网客服400-000-0000",
							this.errorCode), this);
			break;
		case 10:
			alertDialog = DialogUtil.createMessageDialog(
					this,
					id,
					String.format(
							"充值失败，代码：%d。请稍后登录xingcheng.example查询充值记录，或致电星橙网客服400-000-0000",
							this.errorCode), this);
			break;
		case 11:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("该卡余额已不足，请更换充值卡后再试",
							this.errorCode), null);
			break;
		case 12:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("网络连接错误，请检查网络后再试。", this.errorCode), this);
			break;
		case 13:
			// 电话卡充值报错
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("十分抱歉，卡号或者密码错误，请更换充值卡后再试",
							this.errorCode), null);
			break;
		case 14:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("充值失败，代码：%d。请稍后登录xingcheng.example查询充值记录，或致电星橙网客服400-000-0000",
							this.errorCode), this);
			break;
		case 15:
			alertDialog = DialogUtil.createTitledDialog(
					this,
					id,
					"注意",
					"用户可购买以下各种充值卡进行充值：\n中国移动充值卡：全国通用的神州行等移动品牌的话费充值卡（17位序列号），及广东、辽宁、江苏、浙江、福建充值卡。各地报刊亭及移动特约销售点有售。\n中国联通一卡充：全国通用的联通品牌话费充值卡，各地报刊亭及联通特约销售点有售。\n中国电信充值卡：全国通用的电信品牌话费充值卡，各地报刊亭及电信特约销售点有售。\n用户在充值后，对应的金额将存放在用户的帐号中，可用于兑换购买星橙市场中各种应用和服务，1元面值可兑换10星橙券，并同样适用星橙论坛所有商品兑换。",
					null);
			break;
		case 16:
			alertDialog = DialogUtil.createMessageDialog(this, id, String
					.format("请选择电话卡类型", this.errorCode), null);
			break;
		case 17:
			// The progress dialog used while balances are queried through request 14.
			alertDialog = DialogUtil.createProgressDialog(this, id, "连接服务器，请稍等...");
			break;
		case 18:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("您的G币余额不足", this.errorCode), this);
			break;
		case 19:
			alertDialog = DialogUtil.createMessageDialog(this, id,
					String.format("您输入的星橙券数量有误，请重新输入", this.errorCode), null);
			break;
		default:
			// Unknown ids are passed to the Activity default.
			alertDialog = super.onCreateDialog(id);
			break;
		}
		return alertDialog;
	}

	/** 释放Watcher。 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.amountEdit != null) {
			// amountEdit exists only after a non-phone-card form was built, so the null check
			// covers the phone-card and list-only cases.
			this.amountEdit.removeTextChangedListener(this.amountWatcher);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		// Position 0 is the list header, so the pay types are offset by one, and the footer
		// follows them. A "null" marker is pushed unless one is already on top, so Back from the
		// chosen type returns to the list exactly once.
		if (position != 0 && position <= this.payTypes.length) {
			// The marker is also pushed when no type has been chosen yet or the history is empty.
			if (this.payType == null
					|| typeHistory.empty() || (!typeHistory.empty() && !((String) typeHistory
							.peek()).equals("null"))) {
				typeHistory.push("null");
			}
			// Position 1 maps to payTypes[0] because of the header.
			payType = this.payTypes[position - 1]
			                        .getType();
			// Clears any failure hint before the new type's form replaces the list.
			this.hintText.setVisibility(View.GONE);
			buildPayView();
		}
	}

	/** 响应该Activity的back事件。 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back pops one entry: a "null" marker shows the list again, and a type name rebuilds
			// that type's form.
			if (!typeHistory.empty()) {
				String prevType = (String) typeHistory
				.pop();
				if ("null".equals(prevType)) {
					showPayTypeList(false);
				} else {
					payType = prevType;
					this.buildPayView();
				}
				result = true;
				break;
			}
			// 没有历史记录时交给系统处理
		default:
			// With an empty history, Back is passed to the Activity default.
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A dialog still on screen when its id is requested again is dismissed first.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}


}
