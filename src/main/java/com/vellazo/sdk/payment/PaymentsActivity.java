/*
 * Runs an in-app purchase flow inside one activity. It checks the PaymentInfo passed in the intent
 * and then shows a list of payment methods. From there it switches the content view to either a
 * coupon-balance checkout or a multi-step SMS checkout. Network results arrive through
 * parseResponse, onSuccess and onError, keyed by request tag (3 order, 4 product name, 14
 * balance). User choices in managed dialogs come back through onDialogConfirm and onCancelled,
 * keyed by dialog id. The state field records which screen is showing and drives the back key,
 * activity results and SMS resend. showPurchaseList resets the per-flow fields whenever the user
 * returns to the list.
 */
package com.vellazo.sdk.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteAbortException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellazo.sdk.account.LoginActivity;
import com.vellazo.sdk.charge.ChargeActivity;
import com.vellazo.sdk.commons.ui.ItemAdapter;
import com.vellazo.sdk.model.ChargeItem;
import com.vellazo.sdk.model.MenuItem;
import com.vellazo.sdk.model.PaymentItemFactory;
import com.vellazo.sdk.net.JsonParser;
import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.net.PaymentListener;
import com.vellazo.sdk.net.ProductInfoParser;
import com.vellazo.sdk.payment.task.Callback;
import com.vellazo.sdk.payment.task.ChannelTask;
import com.vellazo.sdk.payment.task.InfoTask;
import com.vellazo.sdk.payment.task.PaymentChainTask;
import com.vellazo.sdk.payment.task.SmsInfoTask;
import com.vellazo.sdk.payment.sms.SmsException;
import com.vellazo.sdk.payment.sms.SmsSender;
import com.vellazo.sdk.util.DialogListener;
import com.vellazo.sdk.util.DialogUtil;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PaymentsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        Callback, PaymentListener, DialogListener {

    /**
     * Loaded from the intent in validatePaymentInfo. Name and description are truncated there and
     * the app key and optional cpid are filled in, then it is shared with PaymentManager; every
     * screen and request reads it afterwards.
     */
    PaymentInfo paymentInfo;

    private ListView listView;

    /**
     * Screen marker: 0 method list, 1 balance checkout (BALANCE_PAYMENT), 2 SMS checkout
     * (SMS_PAYMENT), 3 SMS confirmation page built by showSmsConfirmView. onKeyDown,
     * onActivityResult and the dialog-26 resend branch all switch on it.
     */
    int state;

    private static final int BALANCE_PAYMENT = 1;

    private static final int SMS_PAYMENT = 2;

    private Button rechargeButton;

    private Button confirmButton;

    private TextView balanceLabel;

    private TextView productNameView;

    private TextView explainLink;

    /**
     * Counts consecutive order attempts that failed with result -1. On the first and second
     * failure the order is resent; the third resets it to 0 and shows retry dialog 10, so at most
     * three requests go out per confirm.
     */
    private int retryCount;

    /**
     * Once true, showSmsPayment skips SmsInfoTask and builds the SMS view directly; set through
     * markSmsInfoLoaded and cleared by showPurchaseList.
     */
    boolean smsInfoLoaded;

    /**
     * Last balance from the tag-14 response; dialog 13 shows balance minus the amount, and
     * startChargeActivity forwards it as an extra.
     */
    private int balance;

    /**
     * Order id parsed from the tag-3 response; returned to the caller as the "number" result
     * extra.
     */
    private String orderId;

    /**
     * True while the SMS intro text is on screen. The next press of the next button then redraws
     * the page as a send step instead of sending, and the back key also treats this state as
     * cancellable.
     */
    private boolean smsIntroShown;

    /**
     * Registered for the SMS sent action when sending starts. It is unregistered on the abandon
     * paths, which swallow IllegalArgumentException because it may never have been registered.
     */
    final BroadcastReceiver smsReceiver = new SmsSentReceiver(this);

    /**
     * Posted on handler with a 60000 ms delay each time sending is armed; removed on the abandon
     * paths.
     */
    final Runnable timeoutRunnable = new PaymentTimeoutTask(this);

    /**
     * Stays null until the first send is armed, so a null handler means no SMS has been sent in
     * this flow; the cleanup code in onCancelled only runs when it is non-null.
     */
    Handler handler;

    private boolean paymentReady;

    private TextView rechargeLink;

    /**
     * When non-null, it is unregistered from the content resolver on the abandon paths;
     * showPurchaseList resets it to null.
     */
    ContentObserver observer;

    /**
     * Created at most once per SMS flow in showSmsPayView, for the full amount or, after a partial
     * payment, for the remainder; its unitPrice divides amounts into message counts.
     */
    SmsSender smsSender;

    /**
     * -1 until showSmsPayView plans the sending. After that it holds the number of messages still
     * to send, compared against the total unit count to number the next message and to decide
     * whether cancelling loses money.
     */
    int smsCount;

    /**
     * Records the unit count at the moment the plan was made, alongside smsCount.
     */
    int smsUnitCount;

    int smsId;

    /**
     * Text for dialogs 16, 20 and 21. Set it before showDialog; managed dialogs are built once per
     * id, so the text is read when that id's dialog is first created.
     */
    String errorMessage;

    /**
     * Holds number and message body joined by ",,,,"; startSmsPayment splits it back, and the
     * dialog-26 resend reuses it outside SMS_PAYMENT state.
     */
    String smsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If validation fails, a dialog is already showing and nothing else is initialised;
        // paymentReady then also stops onDestroy from releasing what was never set up.
        super.onCreate(savedInstanceState);
        paymentReady = validatePaymentInfo();
        if (paymentReady) {
            // PaymentManager must be initialised and bound to this activity before
            // showPurchaseList, which builds its title and footer through it and starts
            // PaymentChainTask.
            PaymentManager.init(getApplicationContext());
            PaymentManager.setActivity(this);
            showPurchaseList();
            PaymentSettings.loadUser(getApplicationContext());
            PaymentSettings.loadPaymentConfig(getApplicationContext());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is about to show; a cached instance that is still on
        // screen is dismissed first.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private boolean validatePaymentInfo() {
        // A missing extra, pay name or pay description is a programming error and throws
        // IllegalArgumentException rather than showing a dialog.
        paymentInfo = (PaymentInfo)getIntent().getSerializableExtra("com.mappn.sdk.paymentinfo");
        if (paymentInfo == null) {
            throw new IllegalArgumentException("must set the PaymentInfo");
        }
        int amount = paymentInfo.getAmount();
        // The amount must be 1 to 10000 and a multiple of 5: 15 passes, while 12, 0 and 10005 show
        // dialog 0, whose confirm finishes the activity.
        if (amount <= 0 || amount > 10000 || amount % 5 != 0) {
            showDialog(0);
            return false;
        }
        if (paymentInfo.getPayName() == null) {
            throw new IllegalArgumentException("must set the pay name");
        }
        if (paymentInfo.getPayDesc() == null) {
            throw new IllegalArgumentException("must set the pay desc");
        }
        // Longer values are cut rather than rejected: a 60-character name keeps its first 50
        // characters, a description keeps 100.
        if (paymentInfo.getPayName().length() > 50) {
            paymentInfo.setPayName(paymentInfo.getPayName().substring(0, 50));
        }
        if (paymentInfo.getPayDesc().length() > 100) {
            paymentInfo.setPayDesc(paymentInfo.getPayDesc().substring(0, 100));
        }
        try {
            Context context = getApplicationContext();
            // If the manifest has no meta-data block or no app key entry, get or toString throws
            // NullPointerException, which is handled like a missing package: dialog 1, then
            // finish.
            paymentInfo.setAppKey(context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(
                            "gfan_pay_appkey").toString());
        } catch (PackageManager.NameNotFoundException e) {
            showDialog(1);
            return false;
        } catch (NullPointerException e) {
            showDialog(1);
            return false;
        }
        try {
            Context context = getApplicationContext();
            // The cpid entry is optional: when it is absent the NullPointerException is ignored
            // and cpid stays unset, but a present value must pass the pattern.
            String cpid = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("gfan_cpid").toString();
            // Accepts 1 to 10 ASCII letters or digits only; "ab12" passes, while an empty value, a
            // space or 11 characters show dialog 22.
            if (!Pattern.matches("^[0-9a-zA-Z]{1,10}$", cpid)) {
                showDialog(22);
                return false;
            }
            paymentInfo.setCpid(cpid);
        } catch (PackageManager.NameNotFoundException e) {// ignored
        } catch (NullPointerException e) {// ignored
        }
        // A username supplied by the caller is persisted before PaymentManager receives the info.
        if (paymentInfo.getUsername() != null) {
            PaymentSettings.saveUsername(getApplicationContext(), paymentInfo.getUsername());
        }
        PaymentManager.setPaymentInfo(paymentInfo);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                // Dialogs built with this as listener report back to onDialogConfirm and
                // onCancelled, whose cases use these same ids; those built with null (4, 7, 8, 9,
                // 11, 18) only close.
                dialog = DialogUtil.createMessageDialog(this, id, "该应用要求支付的乐游券超过了限制，不能成功支付。", this);
                break;
            case 1:
                dialog = DialogUtil.createMessageDialog(this, id, "该应用的支付KEY无效，不能成功支付。", this);
                break;
            case 2:
                dialog = DialogUtil.createHtmlDialog(this, id, "什么是乐游券?",
                        "乐游券是<a href='http://bbs.example'>乐游网</a>提供的一种虚拟货币，主要用于购买软件和游戏里的内容（如：道具、关卡、软件、使用时长等）。<br /><br />乐游券的价值：<br />1元可兑换10乐游券。<br />60G币可以兑换1乐游券。（在乐游网，可以通过发帖获得G币）<br /><br />通过以下方式给乐游券充值：<br />支付宝<br />信用卡<br />电话卡<br />G币兑换");
                break;
            case 4:
                dialog = DialogUtil.createMessageDialog(this, id, "支付不成功，无效的应用KEY。\n请联系客服400-000-0000。",
                        null);
                break;
            case 5:
                dialog = DialogUtil.createChoiceDialog(this, id, "乐游券不足，请您充值。",
                        "充值", "取消", this);
                break;
            case 6:
                dialog = DialogUtil.createProgressDialog(this, id, "正在支付，请勿关闭程序，请稍后......");
                break;
            case 7:
                dialog = DialogUtil.createMessageDialog(this, id, "支付不成功，请确定您的账户当中的余额充足并网络连接正常。\n请联系客服400-000-0000。",
                        null);
                break;
            case 8:
                dialog = DialogUtil.createMessageDialog(this, id, "支付不成功，请确定您的账户当中的余额充足并网络连接正常。\n请联系客服400-000-0000。",
                        null);
                break;
            case 9:
                dialog = DialogUtil.createMessageDialog(this, id, "支付不成功，请确定您的账户当中的余额充足并网络连接正常。\n请联系客服400-000-0000。",
                        null);
                break;
            case 10:
                dialog = DialogUtil.createRetryDialog(this, id, "支付不成功，连接服务器超时，是否重试?",
                        this);
                break;
            case 11:
                dialog = DialogUtil.createMessageDialog(this, id, "支付不成功，请确定您的账户当中的余额充足并网络连接正常。\n请联系客服400-000-0000。",
                        null);
                break;
            case 12:
                dialog = DialogUtil.createHtmlDialog(this, id, "充值说明",
                        "充值乐游券包括以下途径：<br/><br/>支付宝：淘宝提供的安全支付工具，推荐支付宝用户使用。<br/><br/>G币兑换：乐游论坛的通用货币——G币，可通过登陆<a href='http://bbs.example'>bbs.example</a>发帖获得。"
                                + "<br/><br/>电话卡：移动和联通运营商的充值卡。"
                                + "<br/><br/>信用卡（暂未开通）");
                break;
            case 13:
                // The balance is computed when the dialog is built. Example: balance 120 and
                // amount 50 give a remaining balance of 70 in the message.
                dialog = DialogUtil.createTitledDialog(this, id, "支付成功", String.format("流水号:%s。您的余额为%d乐游券",
                        orderId, balance - paymentInfo.getAmount()), this);
                break;
            case 14:
                dialog = DialogUtil.createProgressDialog(this, id, "连接服务器，请稍等...");
                break;
            case 15:
                dialog = DialogUtil.createMessageDialog(this, id, "网络连接错误，请检查网络后再试。",
                        this);
                break;
            case 16:
                dialog = DialogUtil.createMessageDialog(this, id, errorMessage, this);
                break;
            case 17:
                dialog = DialogUtil.createProgressDialog(this, id, "发送可能持续1分钟，请耐心等待...");
                break;
            case 18:
                dialog = DialogUtil.createMessageDialog(this, id, "短信发送失败", null);
                break;
            case 19:
                dialog = DialogUtil.createProgressDialog(this, id, "正在获取信息，请稍后......");
                break;
            case 20:
                dialog = DialogUtil.createTitledDialog(this, id, "购买成功", errorMessage, this);
                break;
            case 21:
                dialog = DialogUtil.createMessageDialog(this, id, errorMessage, this);
                break;
            case 22:
                dialog = DialogUtil.createMessageDialog(this, id, "CPID为字符串和数字任意组合，不能由中文字符、标点符号或空格，长度不超过10个英文字符。",
                        this);
                break;
            case 23:
                dialog = DialogUtil.createChoiceDialog(this, id, "您已经取消了购买，将不会获得相应内容。是否删除刚收到的购买确认短信？如果不删除请勿到短信收件箱进行回复。",
                        "删除", "不删", this);
                break;
            case 24:
                dialog = DialogUtil.createChoiceDialog(this, id, Html.fromHtml("购买确认短信未删除，如需购买请再次发送短信或采用其他支付方式，"
                        + "<font color='red'>请勿到短信收件箱进行回复</font>，谢谢！"),
                        "返回购买页", "返回应用", this);
                break;
            case 25:
                dialog = DialogUtil.createChoiceDialog(this, id, "购买确认短信已删除，如需购买请再次发送短信或采用其他支付方式，谢谢！",
                        "返回购买页", "返回应用", this);
                break;
            case 26:
                dialog = DialogUtil.createMessageDialog(this, id, "支付超时，点击确定重新验证支付结果。最多 需要1分钟，请耐心等待...",
                        this);
                break;
            case 27:
                // The first figure is getRemainingSms plus the amount paid in earlier sessions.
                // Example: total 10, earlier paid 4, unit 2, one message left gives 4 + 4 = 8. The
                // confirm button does nothing extra, while cancel goes to onCancelled case 27.
                dialog = DialogUtil.createChoiceDialog(this, id, String.format(
                        "您已经支付过【%d】元短信，现在取消发送将不能成功购买【%s】。如取消发送已付金额不会返还，只能计算到您下次购买【%s】中。请再次确认是否取消这次支付？",
                        this.getRemainingSms() + PaymentSettings.getPaidSmsAmount(getApplicationContext()),
                        paymentInfo.getPayName(), paymentInfo.getPayName()), "返回继续支付", "确认取消", this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without validation nothing was initialised, so there is nothing to release.
        if (!paymentReady) {
            return;
        }
        PaymentSettings.release(getApplicationContext());
        PaymentManager.clear();
        PaymentItemFactory.clear();
        // The task classes keep static state, so it is reset here for the next activity instance
        // to start fresh.
        ChannelTask.resetState();
        InfoTask.resetState();
        SmsInfoTask.resetState();
    }

    private void showPurchaseList() {
        // Returning to the list discards all SMS and balance progress: state, retry count, SMS
        // counts, flags and the handler and observer references. Callers that need the timeout
        // cancelled do that before calling here.
        state = 0;
        retryCount = 0;
        smsUnitCount = smsCount = -1;
        smsInfoLoaded = false;
        smsIntroShown = false;
        handler = null;
        observer = null;
        TextView title = PaymentManager.createTitle(this.getApplicationContext(), "购买内容");
        TextView tipsOne = new TextView(getApplicationContext());
        tipsOne.setTextSize(16);
        tipsOne.setTextColor(0xFF323232);
        tipsOne.setPadding(10, 10, 0, 10);
        tipsOne.setText("尊敬的用户，该内容需要乐游券购买，请阅读以下信息，确认所购内容无误。");
        TextView orderName = new TextView(getApplicationContext());
        orderName.setTextSize(16);
        orderName.setPadding(20, 0, 20, 0);
        orderName.setText(String.format("所购内容 : %s", paymentInfo.getPayDesc()));
        orderName.setTextColor(0xFF323232);
        // Coupons convert to currency at 10 to 1: 50 becomes "5.00" and 15 becomes "1.50".
        String yuan = new DecimalFormat("##0.00").format(paymentInfo.getAmount() / 10.0f);
        TextView priceTip = new TextView(getApplicationContext());
        priceTip.setTextSize(16);
        priceTip.setPadding(20, 0, 0, 0);
        priceTip.setText(String.format("支付数额 : %d乐游券（价值%s元）", paymentInfo.getAmount(), yuan));
        priceTip.setTextColor(0xFF323232);
        TextView whatIsCouponLink = new TextView(getApplicationContext());
        // Id 0 routes a click to onClick case 0, which opens the coupon explanation dialog 2.
        whatIsCouponLink.setId(0);
        whatIsCouponLink.setTextSize(16);
        whatIsCouponLink.setPadding(20, 0, 0, 20);
        whatIsCouponLink.setFocusable(true);
        whatIsCouponLink.setClickable(true);
        whatIsCouponLink.setLinkTextColor(0xFFFFA000);
        whatIsCouponLink.setText(Html.fromHtml("<u><a href='http://a'>什么是乐游券?</a></u>"));
        whatIsCouponLink.setOnClickListener(this);
        LinearLayout header = new LinearLayout(getApplicationContext());
        header.setBackgroundColor(Color.WHITE);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        header.addView(title, lp);
        header.addView(tipsOne, lp);
        header.addView(orderName, lp);
        header.addView(priceTip, lp);
        header.addView(whatIsCouponLink, lp);
        listView = new ListView(getApplicationContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setCacheColorHint(Color.WHITE);
        // The header is adapter position 0 and the footer the last position; onItemClick skips
        // both and shifts the index by one.
        listView.addHeaderView(header, null, true);
        listView.setOnItemClickListener(this);
        listView.addFooterView(PaymentManager.createFooter(this), null, true);
        setContentView(listView);
        // Fills the list from cached settings right away; the PaymentChainTask started next gets
        // this activity, and its onComplete callback reloads the list.
        loadPaymentItems();
        new PaymentChainTask(getApplicationContext(), this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 login and 1 charge started from the list both lead to the balance
        // checkout; 3 is a charge from the balance screen and only refreshes the balance.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 0:
                    showBalancePayment();
                    break;
                case 1:
                    showBalancePayment();
                    break;
                case 3:
                    refreshPayment();
                    break;
            }
        } else {
            // State 0 means a charge started from the list came back without success, so only the
            // items are reloaded. showBalancePayment sets state 1 before launching login, so a
            // cancelled login (code 0) lands in the else branch and returns to the list.
            if (state == 0) {// 支付渠道返回
                loadPaymentItems();
            } else {
                switch (requestCode) {
                    case 0:
                        showPurchaseList();
                        break;
                }
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                switch (state) {
                    // The balance screen has no unfinished work, so back returns to the list
                    // instead of leaving the activity.
                    case BALANCE_PAYMENT:
                        showPurchaseList();
                        return true;
                    case SMS_PAYMENT:
                        // The next branch only runs when the sender is idle or the intro is
                        // showing; while a message is in flight, back is consumed without effect.
                        if (smsSender == null) {
                            // Nothing sent yet: the SMS screen is still being prepared.
                            showPurchaseList();
                        } else if (smsSender.isIdle() || smsIntroShown) {
                            // The full unit count is compared with smsCount. Example: amount 6,
                            // unit 2 gives 3; smsCount 3 (none sent) or -1 returns to the list,
                            // while smsCount 2 shows warning dialog 27.
                            int currentUnits = PaymentManager.getSmsAmount()
                                    / smsSender.unitPrice;
                            if (smsCount == -1 || smsCount == currentUnits) {
                                showPurchaseList();
                            } else {
                                showDialog(27);
                            }
                        }
                        return true;
                    // On the confirmation page back behaves like its cancel button and asks
                    // whether to delete the confirmation SMS.
                    case 3:
                        showDialog(23);
                        return true;
                }
                break;
        }
        // In state 0 and for other keys the default handling applies, so back on the list leaves
        // the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        if (position == 0 || position == adapterView.getCount() - 1) {
            // header and footer items no deal
            return;
        }
        // The wrapped adapter has no header, so list position 1 is item 0.
        int pos = position - 1;
        HeaderViewListAdapter listAdapter = (HeaderViewListAdapter)adapterView.getAdapter();
        MenuItem item = ((ItemAdapter)listAdapter.getWrappedAdapter()).getItem(pos);
        String key = item.getType();
        // Item types decide the route: the coupon type opens the balance checkout, "sms" the SMS
        // checkout, and any ChargeItem opens ChargeActivity with its type under request code 1.
        if ("jifengquan".equals(key)) {
            showBalancePayment();
        } else if ("sms".equals(key)) {
            showSmsPayment();
        } else if (item instanceof ChargeItem) {// 充值
            startActivityForResult(
                    new Intent(getApplicationContext(), ChargeActivity.class).putExtra("type", key),
                    1);
        }
    }

    private void showBalancePayment() {
        // State is set before the login check so that a cancelled login result can be told apart
        // from the list state.
        state = BALANCE_PAYMENT;
        if (!PaymentSettings.isLoggedIn(getApplicationContext())) {
            // After a successful login, onActivityResult calls this method again and the logged-in
            // branch builds the screen.
            startActivityForResult(new Intent(getApplication(), LoginActivity.class),
                    0);
        } else {
            TextView account = new TextView(getApplicationContext());
            account.setTextSize(16);
            account.setTextColor(0xFF323232);
            account.setPadding(20, 10, 0, 0);
            account.setText(String.format("付款账号 : %s", paymentInfo.getUsername()));
            balanceLabel = new TextView(getApplicationContext());
            balanceLabel.setTextSize(16);
            balanceLabel.setTextColor(0xFF323232);
            balanceLabel.setPadding(20, 0, 0, 0);
            balanceLabel.setText("账户余额 : ");
            rechargeLink = new TextView(getApplicationContext());
            // Id 1 makes onClick forward a tap on this link to the recharge button.
            rechargeLink.setId(1);
            rechargeLink.setTextSize(16);
            rechargeLink.setTextColor(0xFF323232);
            rechargeLink.setPadding(20, 0, 0, 0);
            rechargeLink.setFocusable(true);
            rechargeLink.setClickable(true);
            rechargeLink.setLinkTextColor(0xFFFFA000);
            rechargeLink.setText(Html.fromHtml("<u><a href='http://a'>我要充值</a></u>"));
            rechargeLink.setOnClickListener(this);
            LinearLayout subHeader = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            balanceParams.bottomMargin = 20;
            subHeader.addView(balanceLabel, balanceParams);
            LinearLayout.LayoutParams rechargeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rechargeParams.bottomMargin = 20;
            subHeader.addView(rechargeLink, rechargeParams);
            TextView payNameView = new TextView(getApplicationContext());
            payNameView.setTextSize(16);
            payNameView.setPadding(20, 0, 20, 0);
            payNameView.setTextColor(0xFF323232);
            payNameView.setText(String.format("支付名称 : %s", paymentInfo.getPayName()));
            productNameView = new TextView(getApplicationContext());
            productNameView.setTextSize(16);
            productNameView.setPadding(20, 0, 20, 0);
            productNameView.setText("产品名 : ");
            productNameView.setTextColor(0xFF323232);
            String yuan = new DecimalFormat("##0.00").format(paymentInfo.getAmount() / 10.0f);
            TextView productPrice = new TextView(getApplicationContext());
            productPrice.setTextSize(16);
            productPrice.setPadding(20, 0, 20, 0);
            productPrice.setText(String.format("支付数额 : %d乐游券（价值%s元）", paymentInfo.getAmount(), yuan));
            productPrice.setTextColor(0xFF323232);
            TextView orderName = new TextView(getApplicationContext());
            orderName.setTextSize(16);
            orderName.setPadding(20, 0, 20, 20);
            orderName.setText(String.format("所购内容 : %s", paymentInfo.getPayDesc()));
            orderName.setTextColor(0xFF323232);
            // Both action buttons and the explain link start hidden; the tag-14 balance result
            // decides which of them appear.
            rechargeButton = new Button(getApplicationContext());
            rechargeButton.setText("乐游券不足，请您充值。");
            rechargeButton.setOnClickListener(this);
            rechargeButton.setVisibility(View.GONE);
            confirmButton = new Button(getApplicationContext());
            confirmButton.setText("确认购买");
            confirmButton.setOnClickListener(this);
            confirmButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(300,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout buttonArea = new LinearLayout(getApplicationContext());
            buttonArea.addView(rechargeButton, buttonParams);
            buttonArea.addView(confirmButton, buttonParams);
            buttonArea.setGravity(Gravity.CENTER_HORIZONTAL);
            explainLink = new TextView(getApplicationContext());
            explainLink.setTextSize(16);
            explainLink.setPadding(4, 10, 0, 10);
            explainLink.setClickable(true);
            explainLink.setFocusable(true);
            explainLink.setLinkTextColor(0xFFFFA000);
            explainLink.setAutoLinkMask(Linkify.WEB_URLS);
            explainLink.setText(Html.fromHtml("<u><a href='http://a'>充值说明</a></u>"));
            explainLink.setOnClickListener(this);
            explainLink.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout subContent = new LinearLayout(getApplicationContext());
            subContent.setOrientation(LinearLayout.VERTICAL);
            subContent.setBackgroundColor(Color.WHITE);
            subContent.addView(PaymentManager.createTitle(getApplicationContext(), "购买内容"), layoutParams);
            subContent.addView(account, layoutParams);
            subContent.addView(subHeader, layoutParams);
            subContent.addView(payNameView, layoutParams);
            subContent.addView(productNameView, layoutParams);
            subContent.addView(productPrice, layoutParams);
            subContent.addView(orderName, layoutParams);
            subContent.addView(buttonArea, layoutParams);
            LinearLayout.LayoutParams linkP = new LinearLayout.LayoutParams(
                    300, LinearLayout.LayoutParams.WRAP_CONTENT);
            linkP.gravity = Gravity.CENTER_HORIZONTAL;
            subContent.addView(explainLink, linkP);
            ScrollView scrollView = new ScrollView(getApplicationContext());
            scrollView.setBackgroundColor(Color.WHITE);
            scrollView.addView(subContent);
            setContentView(scrollView);
            // Progress dialog 14 stays up through two requests: the product-name query (tag 4) and
            // then, from either of its outcomes, the balance query (tag 14), whose handlers
            // dismiss it.
            showDialog(14);
            PaymentApi.queryProductName(getApplicationContext(), this, paymentInfo.getAppKey());
        }
    }

    /**
     * Requires smsSender to be set. It returns the money sent in this session: units left to pay
     * for this order minus messages still pending, times the unit price. Example: total 10,
     * earlier paid 4, unit 2 gives units 3; smsCount 1 gives (3 - 1) * 2 = 4. Integer division
     * drops any remainder below one unit.
     */
    final int getRemainingSms() {
        int units = (PaymentManager.getSmsAmount() - PaymentSettings
                .getPaidSmsAmount(getApplicationContext()))
                / smsSender.unitPrice;
        return units * smsSender.unitPrice - (smsCount) * smsSender.unitPrice;
    }

    final void showSmsPayment() {
        // Entered from the list and again after the intro is acknowledged; smsId is reset each
        // time.
        state = SMS_PAYMENT;
        smsId = 0;
        RelativeLayout layout = new RelativeLayout(getApplicationContext());
        layout.setBackgroundColor(Color.WHITE);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // ----title region
        View title = PaymentManager.createTitle(getApplicationContext(),
                "购买内容");
        title.setId(1);
        title.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(title);
        // ----name ,price, tips region
        final TextView tips = new TextView(this);
        tips.setId(2);
        tips.setTextSize(18);
        tips.setTextColor(0xFF323232);
        tips.setPadding(10, 10, 0, 0);
        tips.setFocusable(true);
        tips.setClickable(true);
        tips.setLinkTextColor(Color.parseColor("#FFA000"));
        tips.setText("尊敬的用户，正在获取信息，请稍后......");
        RelativeLayout.LayoutParams tipP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipP.addRule(RelativeLayout.BELOW, 1);
        tips.setLayoutParams(tipP);
        layout.addView(tips);
        final TextView smsName = new TextView(this);
        smsName.setId(3);
        smsName.setTextSize(16);
        smsName.setTextColor(Color.GRAY);
        smsName.setPadding(10, 30, 0, 0);
        smsName.setFocusable(true);
        smsName.setClickable(true);
        smsName.setLinkTextColor(Color.parseColor("#FFA000"));
        RelativeLayout.LayoutParams priceP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        priceP.addRule(RelativeLayout.BELOW, 2);
        smsName.setLayoutParams(priceP);
        layout.addView(smsName);
        final Button nextButton = new Button(getApplicationContext());
        nextButton.setText("下一步");
        // onClick case 3 handles this button: it either moves past the intro or sends the next
        // message.
        nextButton.setId(3);
        nextButton.setOnClickListener(this);
        final Button cancelButton = new Button(getApplicationContext());
        cancelButton.setText("取消");
        cancelButton.setId(4);
        cancelButton.setOnClickListener(this);
        try {
            // When SMS cannot be used, dialog 16 shows the exception message and its confirm
            // returns to the list; no view is built.
            PaymentManager.checkSmsAvailable(this.getApplicationContext());
        } catch (SmsException e) {
            errorMessage = e.getMessage();
            showDialog(16);
            return;
        }
        int amount = PaymentManager.getSmsAmount();
        // If earlier sessions already paid the full amount, dialog 20 reports success, and its
        // confirm clears the stored paid amount and finishes with RESULT_OK.
        if (amount <= PaymentSettings.getPaidSmsAmount(getApplicationContext())) {
            errorMessage = null;
            showDialog(20);
        } else if (!smsInfoLoaded) {
            // The first visit loads channel information in the background under progress dialog
            // 19; PaymentDialogCallback gets the views so it can build the page when the task
            // finishes.
            showDialog(19);
            new SmsInfoTask(getApplicationContext(),
                    new PaymentDialogCallback(this, tips,
                            smsName, amount, cancelButton, nextButton, layout)).execute();
        } else {
            showSmsPayView(tips, smsName, amount, cancelButton,
                    nextButton, layout);
        }
    }

    /**
     * Package-level hook so helper classes can mark the SMS channel data as loaded; always returns
     * true.
     */
    static boolean markSmsInfoLoaded(PaymentsActivity activity) {
        activity.smsInfoLoaded = true;
        return true;
    }

    final void showSmsPayView(TextView tips, TextView smsName, int amount,
            Button cancelButton, Button nextButton,
            RelativeLayout relativeLayout) {
        // Next-button layout, shared by both branches; in the send-step case CENTER_HORIZONTAL is
        // added before the bottom alignment below.
        final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                150, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            int paidAmount = PaymentSettings.getPaidSmsAmount(getApplicationContext());
            if (paidAmount == 0) {
                // The sender is created once, for the whole amount here, and kept across redraws
                // so unitPrice and send progress persist.
                if (smsSender == null) {
                    smsSender = PaymentManager.getSmsInfo().createSender(getApplicationContext(),
                            amount);
                    smsSender.setup(getApplicationContext(), paymentInfo);
                }
                // 一条短信即可付清
                if (amount == smsSender.unitPrice) {
                    tips.setText(String.format(
                            "尊敬的用户，点击下一步即同意向%s发送短信以确认购买【%s】，费用为【%s】元，客服【%s】",
                            this.smsSender.getPort(), paymentInfo.getPayName(),
                            amount, PaymentManager.getSmsInfo().servicePhone));
                } else {
                    // Multi-message case. Example: amount 6, unit 2 gives units 3. The first call
                    // sets smsCount to 3 and shows the intro; later calls with smsCount 3 announce
                    // message 3 - 3 + 1 = 1, and with smsCount 2 message 2.
                    int units = amount / smsSender.unitPrice;
                    if (smsCount == -1) {
                        smsCount = units;
                        smsUnitCount = smsCount;
                        tips.setText(String.format(
                                "您好，您需要发送%d条【%d】元的短信，购买【%s】，"
                                        + "共计%d元，点击下一步开始发送。请注意发送开始后，您不能中断发送，否则购买将不成功。",
                                        smsCount, smsSender.unitPrice,
                                        paymentInfo.getPayName(), amount));
                        smsIntroShown = true;
                    } else {
                        tips.setText(String.format(
                                "您好，点击【确定】按钮，发送第%d条短信。",
                                units - smsCount + 1));
                        // Once sending has begun, cancel is hidden and the next button is
                        // relabelled and centred, so the user can only continue.
                        cancelButton.setVisibility(View.GONE);
                        nextButton.setText("确定");
                        p.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    }
                    smsName.setText(smsSender.getDescription());
                }
            } else {
                // Only the unpaid part is sent. Example: amount 10, paid 4, unit 2 gives
                // remainAmount 6 and a plan of 3 messages.
                int remainAmount = amount - paidAmount;
                if (smsSender == null) {
                    smsSender = PaymentManager.getSmsInfo().createSender(getApplicationContext(), remainAmount);
                    smsSender.setup(getApplicationContext(), paymentInfo);
                }
                if (smsCount == -1) {
                    smsIntroShown = true;
                    smsUnitCount = smsCount = remainAmount / smsSender.unitPrice;
                    tips.setText(String.format("您以前成功发送过【%d】元的"
                            + "短信购买【%s】，请再次点击下一步开始发送【%d】条【%d】元短信继续购买。",
                            paidAmount, paymentInfo.getPayName(), smsCount,
                            smsSender.unitPrice));
                } else {
                    tips.setText(String.format(
                            "您好，点击【确定】按钮，发送第%d条短信。",
                            remainAmount / smsSender.unitPrice - smsCount + 1));
                    cancelButton.setVisibility(View.GONE);
                    nextButton.setText("确定");
                    p.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                }
                smsName.setText(smsSender.getDescription());
            }
            // Makes phone numbers in both texts tappable.
            Linkify.addLinks(tips, Linkify.PHONE_NUMBERS);
            Linkify.addLinks(smsName, Linkify.PHONE_NUMBERS);
        } catch (SmsException e) {
            errorMessage = e.getMessage();
            showDialog(16);
        }
        // -1 is RelativeLayout.TRUE; next sits bottom-left (or centred), cancel bottom-right.
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        p.setMargins(10, 20, 10, 10);
        nextButton.setLayoutParams(p);
        relativeLayout.addView(nextButton);
        final RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                150, ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        p1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        p1.setMargins(10, 20, 10, 10);
        cancelButton.setLayoutParams(p1);
        relativeLayout.addView(cancelButton);
        setContentView(relativeLayout);
    }

    /**
     * 显示向指定号码发送指定内容短信的确认页面
     */
    static void showSmsConfirmView(PaymentsActivity activity, String number, String content, String servicePhone) {
        // State 3 is set before the availability check, so back and cancel on this page both lead
        // to dialog 23.
        activity.state = 3;
        try {
            PaymentManager.checkSmsAvailable(activity.getApplicationContext());
        } catch (SmsException e) {
            activity.errorMessage = e.getMessage();
            activity.showDialog(16);
            return;
        }
        RelativeLayout layout = new RelativeLayout(activity.getApplicationContext());
        layout.setBackgroundColor(Color.WHITE);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        View title = PaymentManager.createTitle(activity.getApplicationContext(), "购买内容");
        title.setId(1);
        title.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(title);
        TextView tips = new TextView(activity);
        tips.setId(2);
        tips.setTextSize(16);
        tips.setTextColor(0xFF323232);
        tips.setPadding(10, 10, 0, 0);
        tips.setFocusable(true);
        tips.setClickable(true);
        tips.setLinkTextColor(0xFFFFA000);
        tips.setText(String.format("再次点击下一步即同意向\n%s发送短信以完成支付【%s】，金额【%d】元。客服%s",
                number, activity.paymentInfo.getPayName(), PaymentManager.getSmsAmount(), servicePhone));
        Linkify.addLinks(tips, Linkify.PHONE_NUMBERS);
        RelativeLayout.LayoutParams tipP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipP.addRule(RelativeLayout.BELOW, 1);
        tips.setLayoutParams(tipP);
        layout.addView(tips);
        Button nextButton = new Button(activity.getApplicationContext());
        nextButton.setText("下一步");
        // Ids 5 and 6 route this page's buttons to onClick cases 5 and 6.
        nextButton.setId(5);
        // The ",,,," separator lets onClick case 5 check that data exists and lets startSmsPayment
        // split it back into number and body.
        activity.smsData = number + ",,,," + content;
        nextButton.setTag(activity.smsData);
        nextButton.setOnClickListener(activity);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                150, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        p.setMargins(10, 20, 10, 10);
        nextButton.setLayoutParams(p);
        layout.addView(nextButton);
        Button cancelButton = new Button(activity.getApplicationContext());
        cancelButton.setText("取消");
        cancelButton.setId(6);
        cancelButton.setOnClickListener(activity);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                150, ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        p1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        p1.setMargins(10, 20, 10, 10);
        cancelButton.setLayoutParams(p1);
        layout.addView(cancelButton);
        activity.setContentView(layout);
    }

    private void loadPaymentItems() {
        MenuItem[] smsItems = null;
        MenuItem[] items = null;
        // Charge items are added only for the "overage" and "all" filters; they fill slots 1..n,
        // leaving slot 0 for the coupon item.
        if ("overage".equals(paymentInfo.getPayTypeFilter())
                || "all".equals(paymentInfo.getPayTypeFilter())) {
            smsItems = PaymentSettings.getChargeItems(getApplicationContext(),
                    false);
        }
        ArrayList<MenuItem> payItems = PaymentSettings.getPaymentItems(getApplicationContext(), paymentInfo.getPayTypeFilter());
        if (smsItems == null) {
            // Slots not matched below stay null. For the default branch, example "all" with 2 pay
            // items and 3 charge items gives [coupon, c1, c2, c3, sms].
            items = new MenuItem[payItems.size()];
        } else {
            items = new MenuItem[payItems.size() + smsItems.length];
            System.arraycopy(smsItems, 0, items, 1, smsItems.length);
        }
        if ("overage".equals(paymentInfo.getPayTypeFilter())) {
            for (MenuItem item : payItems) {
                if ("jifengquan".equals(item.getType())) {
                    items[0] = item;
                    break;
                }
            }
        } else {
            if ("sms".equals(paymentInfo.getPayTypeFilter())) {
                // With the "sms" filter and no payment items, the array is rebuilt as a
                // factory-made coupon item followed by the charge items.
                if (!payItems.isEmpty()) {
                    for (MenuItem item : payItems) {
                        if ("sms".equals(item.getType())) {
                            items[0] = item;
                            break;
                        }
                    }
                } else {
                    MenuItem[] chargeItems = PaymentSettings.getChargeItems(getApplicationContext(), false);
                    items = new MenuItem[chargeItems.length + 1];
                    items[0] = PaymentItemFactory.create("jifengquan");
                    System.arraycopy(chargeItems, 0, items, 1, chargeItems.length);
                }
            } else {
                // Other filters: the coupon item goes first and the "sms" item last; with no
                // charge items, two pay items give [coupon, sms].
                for (MenuItem item : payItems) {
                    if ("jifengquan".equals(item.getType())) {
                        items[0] = item;
                    } else if ("sms".equals(item.getType())) {
                        items[items.length - 1] = item;
                    }
                }
            }
        }
        listView.setAdapter(new ItemAdapter(getApplicationContext(),items));
    }

    @Override
    public void onClick(View v) {
        // Identity checks come first because these views belong to the balance screen; every other
        // view is dispatched by id.
        if (explainLink == v) {
            showDialog(12);
        } else if (v == rechargeButton) {
            startChargeActivity();
        } else if (v == confirmButton) {
            // Disabled to block duplicate orders; the onError branches for tag 3 enable it again,
            // while success leads to dialog 13 instead.
            confirmButton.setEnabled(false);
            requestOrder();
        } else {
            switch (v.getId()) {
                case 0:
                    showDialog(2);
                    break;
                case 1:
                    rechargeButton.performClick();
                    break;
                case 3:
                    // The first click after the intro only redraws the page as a send step; the
                    // flag is cleared after the redraw so the next click sends.
                    if (smsIntroShown) {
                        showSmsPayment();
                        smsIntroShown = false;
                    } else {
                        if (smsSender != null) {
                            // The timeout and sent-receiver are armed once, on the first message;
                            // later messages reuse them.
                            if (handler == null) {
                                handler = new Handler();
                                handler.postDelayed(timeoutRunnable, 60000);
                                registerReceiver(smsReceiver, new IntentFilter(
                                        "com.vellazo.sdk.SMS_SENT_ACTION"));
                            }
                            sendSms(smsSender);
                        }
                    }
                    break;
                case 4:
                    showPurchaseList();
                    break;
                case 5:
                    // Each click here posts a fresh 60-second timeout and registers the receiver
                    // before sending the stored message.
                    if (smsData != null && smsData.contains(",,,,")) {
                        if (handler == null) {
                            handler = new Handler();
                        }
                        handler.postDelayed(timeoutRunnable, 60000);
                        registerReceiver(smsReceiver, new IntentFilter(
                                "com.vellazo.sdk.SMS_SENT_ACTION"));
                        startSmsPayment(smsData);
                    }
                    break;
                case 6:
                    showDialog(23);
                    break;
            }
        }
    }

    private void requestOrder() {
        // The order result comes back under tag 3: onSuccess shows dialog 13, and onError maps
        // result codes to dialogs or retries.
        showDialog(6);
        PaymentApi.pay(getApplicationContext(), this, paymentInfo);
    }

    private void startChargeActivity() {
        // The charge screen receives the default pay type when one is stored, the original extras
        // (so the payment info travels along) and the current balance; request code 3 refreshes
        // the balance on success.
        String type = PaymentSettings.getDefaultPayType(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), ChargeActivity.class);
        if (type != null) {
            intent.putExtra("type", type);
        }
        intent.putExtras(getIntent());
        intent.putExtra("jifengquan_balance", balance);
        startActivityForResult(intent, 3);
    }

    @Override
    public final Object parseResponse(int tag, HttpResponse response) {
        // Tags 5 and 8 count as success without reading the body.
        if (5 == tag || 8 == tag) {
            return true;
        }
        String data = PaymentManager.readResponse(tag, response);
        // An empty body yields null for every tag that is parsed.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        switch (tag) {
            case 3:
                try {
                    if(TextUtils.isEmpty(data)){
                        return "";
                    }
                    XmlPullParser parser = XmlPullParserFactory
                            .newInstance().newPullParser();
                    parser.setInput(new StringReader(data));
                    parser.nextTag();
                    // The first element must be order_id; for "<order_id>123</order_id>" this
                    // returns "123". Any other shape throws, is logged and falls through to null.
                    parser.require(XmlPullParser.START_TAG, "",
                            "order_id");
                    return parser.nextText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    return ProductInfoParser.parseProductName(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 14:
                try {
                    // The result is a list whose first element onSuccess reads as the Integer
                    // balance.
                    return JsonParser.parseBalance(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return null;
    }

    private void startSmsPayment(String data) {
        showDialog(17);
        // Index 0 is the destination number and index 1 the message body.
        SmsSender.sendText(getApplicationContext(),
                data.split(",,,,")[0], data.split(",,,,")[1]);
    }

    private void sendSms(SmsSender sender) {
        // Progress dialog 17 stays up while the message is sent.
        showDialog(17);
        sender.send(getApplicationContext());
    }

    private void refreshPayment() {
        // Its result is handled by the tag-14 branches, which update the balance screen or show
        // network dialog 15.
        PaymentApi.queryBalance(getApplicationContext(), this);
    }

    @Override
    public final void onComplete() {
        // The task chain has finished, so the list is rebuilt from updated settings.
        loadPaymentItems();
    }

    @Override
    public final void onDialogConfirm(int step) {
        switch (step) {
            // Invalid amount, app key or cpid: the purchase cannot start, so the activity closes.
            case 0:
            case 1:
            case 22:
                finish();
                break;
            case 5:
                startChargeActivity();
                break;
            case 10:
                requestOrder();
                break;
            case 20:
                // Falls through to 13: a fully prepaid SMS purchase clears the stored paid amount
                // and then ends like a successful order.
                PaymentSettings.clearPaidSmsAmount(getApplicationContext());
                // 继续按支付成功处理
            case 13:
                // The result carries orderId under "number" and the caller's extra data under
                // "orderId", the key names as used here.
                setResult(RESULT_OK,
                        new Intent().putExtra("number", orderId)
                                .putExtra("orderId",
                                        paymentInfo.getExtraData()));
                finish();
                break;
            case 15:
            case 16:
            case 24:
                showPurchaseList();
                break;
            case 21:
            case 25:
                // Abandoning the SMS flow: cancel the pending timeout, drop the observer and
                // unregister the receiver (ignoring the error if it was never registered), then
                // return to the list.
                if (handler != null && timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                if (observer != null) {
                    getContentResolver().unregisterContentObserver(observer);
                }
                try {
                    unregisterReceiver(smsReceiver);
                } catch (IllegalArgumentException e) {
                }
                showPurchaseList();
                break;
            case 23:
                try {
                    // Deletes the received confirmation message by smsId; afterwards dialog 25
                    // offers a return to the purchase page or to the app.
                    this.getContentResolver().delete(
                            Uri.parse("content://sms/" + smsId),
                            null,
                            null);
                } catch (SQLiteAbortException e) {
                    e.printStackTrace();
                }
                showDialog(25);
                break;
            case 26:
                // Resend after a timeout: the SMS checkout resends through its sender, while the
                // confirmation page resends the stored number and body.
                if (state == SMS_PAYMENT) {
                    sendSms(smsSender);
                } else {
                    startSmsPayment(smsData);
                }
                break;
        }
    }

    @Override
    public final void onError(int tag, int result) {
        switch (tag) {
            case 3:
                switch (result) {
                    // 219 means insufficient balance: the balance is re-queried and dialog 5
                    // offers a recharge; its cancel re-queries again through onCancelled.
                    case 219:
                        refreshPayment();
                        // removeDialog discards the cached progress dialog so the next order
                        // builds a fresh one.
                        removeDialog(6);
                        showDialog(5);
                        break;
                    case 425:
                        confirmButton.setEnabled(true);
                        removeDialog(6);
                        showDialog(8);
                        break;
                    case 426:
                        confirmButton.setEnabled(true);
                        removeDialog(6);
                        showDialog(4);
                        break;
                    case 500:
                        confirmButton.setEnabled(true);
                        removeDialog(6);
                        showDialog(11);
                        break;
                    case -1:
                        retryCount++;
                        if (retryCount < 3) {
                            PaymentApi.pay(getApplicationContext(),
                                    this, paymentInfo);
                        } else {
                            retryCount = 0;
                            confirmButton.setEnabled(true);
                            removeDialog(6);
                            showDialog(10);
                        }
                        break;
                    default:
                        confirmButton.setEnabled(true);
                        removeDialog(6);
                        showDialog(7);
                        break;
                }
                break;
            case 4:
                // Without a product name the screen still goes on to query the balance, so
                // checkout is not blocked.
                productNameView.setText("获取支付产品名称失败");
                refreshPayment();
                break;
            case 8: {
                // 本次报文
                StringBuilder builder = new StringBuilder();
                builder.append(paymentInfo.getAppKey());
                builder.append(",");
                builder.append(paymentInfo.getPayName());
                builder.append(",");
                builder.append(smsSender.unitPrice);
                builder.append(",");
                builder.append(smsSender.getChannelCode());
                builder.append(",");
                builder.append(paymentInfo.getCpid() == null ? "" : paymentInfo.getCpid());
                builder.append(",");
                builder.append(PaymentSettings.isLoggedIn(getApplicationContext()) ? PaymentSettings.getUid(getApplicationContext()) : "");
                // 持久化
                Context context = getApplicationContext();
                try {
                    // Each failure is written to its own file in the app's files directory, named
                    // by the current millisecond time with a ".smspayment" suffix; write errors
                    // are only logged.
                    String fileName = "" + System.currentTimeMillis();
                    BufferedWriter writer = new BufferedWriter(new FileWriter(context.getFilesDir()
                            .getAbsolutePath() + "/" + fileName + ".smspayment"));
                    writer.write(builder.toString());
                    writer.flush();
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 14:
                // Balance query failed: the progress dialog closes and dialog 15 returns the user
                // to the list on confirm.
                dismissDialog(14);
                showDialog(15);
                break;
        }
    }

    @Override
    public final void onSuccess(int tag, Object object) {
        switch (tag) {
            case 3:
                orderId = (String)object;
                // The payment is reported to the server and the success dialog shows at once;
                // dialog 13's confirm sets the result and finishes.
                PaymentApi.reportPayment(getApplicationContext(), this,
                        paymentInfo.getExtraData(), paymentInfo.getAppKey());
                removeDialog(6);
                showDialog(13);
                break;
            case 4:
                String productName = (String)object;
                if (!TextUtils.isEmpty(productName)) {
                    productNameView.setText("产品名 : " + productName);
                } else {
                    productNameView.setText("获取支付产品名称失败");
                }
                refreshPayment();
                break;
            case 14:
                ArrayList<?> list = (ArrayList<?>) object;
                // Example: balance 40 and amount 50 show the recharge button and explain link;
                // balance 50 or more shows confirm and the recharge link.
                balance = (Integer)list.get(0);
                balanceLabel.setText("账户余额 : "
                        + String.format("%d乐游券", balance));
                if (balance >= paymentInfo.getAmount()) {
                    confirmButton.setVisibility(View.VISIBLE);
                    rechargeButton.setVisibility(View.GONE);
                    rechargeLink.setVisibility(View.VISIBLE);
                    explainLink.setVisibility(View.GONE);
                } else {
                    confirmButton.setVisibility(View.GONE);
                    rechargeButton.setVisibility(View.VISIBLE);
                    rechargeLink.setVisibility(View.GONE);
                    explainLink.setVisibility(View.VISIBLE);
                }
                // Ends the progress dialog shown by showBalancePayment.
                dismissDialog(14);
                break;
        }
    }

    @Override
    public final void onCancelled(int type) {
        switch (type) {
            // The user declined to recharge, so the balance is re-read in case it changed.
            case 5:
                refreshPayment();
                break;
            // The user kept the confirmation SMS, so dialog 24 warns not to reply to it.
            case 23:
                showDialog(24);
                break;
            case 24:
            case 25:
                // 清除回调
                if (handler != null && timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (observer != null) {
                        this.getContentResolver().unregisterContentObserver(observer);
                    }
                    try {
                        unregisterReceiver(smsReceiver);
                    } catch (IllegalArgumentException e) {
                    }
                }
                finish();
                break;
            // The user confirmed cancelling a partly sent SMS payment: stop the timeout and
            // listeners, then go back to the list.
            case 27:
                if (handler != null && timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (observer != null) {
                        this.getContentResolver().unregisterContentObserver(observer);
                    }
                    try {
                        unregisterReceiver(smsReceiver);
                    } catch (IllegalArgumentException e) {
                    }
                }
                this.showPurchaseList();
                break;
        }
    }
}
