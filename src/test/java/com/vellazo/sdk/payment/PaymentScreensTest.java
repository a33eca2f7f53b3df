/*
 * Runs the payment screens the way a game would, under Robolectric and against StubServer: each
 * test opens PaymentsActivity from an intent, taps list entries and buttons, and follows the
 * activities it starts for result. Robolectric does not launch those activities, so started builds
 * each one from the recorded intent and handBack delivers its result to the caller. Before each
 * test the stub restarts, the static state of the four setup tasks is reset, and PaymentChainTask
 * runs until a payment amount is known. Views are found by id, by text or by walking the window's
 * view tree, and the main looper is idled after clicks so posted work runs before assertions.
 */
package com.vellazo.sdk.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellazo.sdk.account.LoginActivity;
import com.vellazo.sdk.charge.ChargeActivity;
import com.vellazo.sdk.commons.ui.ItemAdapter;
import com.vellazo.sdk.payment.task.ChannelTask;
import com.vellazo.sdk.payment.task.InfoTask;
import com.vellazo.sdk.payment.task.PaymentChainTask;
import com.vellazo.sdk.payment.task.SmsCacheTask;
import com.vellazo.sdk.payment.task.SmsInfoTask;
import com.vellazo.sdk.statistics.CommentActivity;
import com.vellazo.sdk.util.PaymentSettings;

import host.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, so it keeps counting across tests in one run and every logInFrom registers a name
     * not used before; the stub refuses a repeated name.
     */
    private static int accounts;

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        com.vellazo.sdk.payment.task.PaymentChainTaskTest.await(done);
    }

    @Before
    public void gameStart() throws Exception {
        StubServer.start();
        // Clears each task's static state so nothing left by an earlier test carries into this
        // test's chain run.
        ChannelTask.resetState();
        InfoTask.resetState();
        SmsInfoTask.resetState();
        SmsCacheTask.resetState();
        new PaymentChainTask(app).execute();
        // Blocks until the chain has stored a positive amount; the first test expects the screen's
        // info to report 60 although the intent built below carries 0.
        await(() -> PaymentSettings.getPaymentAmount() > 0);
    }

    /** The purchase screen as the game opens it. */
    private PaymentsActivity openPurchase() {
        Intent intent = new Intent(app, PaymentsActivity.class).putExtra("com.mappn.sdk.paymentinfo",
                new PaymentInfo("unlock", "pets, music and videos", "all", (byte) 0));
        // setup() drives the activity through create, start and resume, so its list exists before
        // a test taps it.
        return Robolectric.buildActivity(PaymentsActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        return (ListView) shadowOf(activity).getContentView();
    }

    /** Taps the purchase list's entry of that type. */
    private static void choose(Activity activity, String type) {
        ListView list = list(activity);
        // The list wraps ItemAdapter in a HeaderViewListAdapter with one header ahead of the
        // items, so item i sits at list position i + 1; for example, the third item (i = 2) is
        // clicked at position 3.
        ItemAdapter items = (ItemAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).getType().equals(type)) {
                list.performItemClick(null, i + 1, i + 1);
                return;
            }
        }
        fail("no " + type);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread, such as a dialog, before the
        // caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog, then idles the main looper so
     * its handler runs.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Plays Android's part: the started activity, built from the intent, hands back its result. */
    private <T extends Activity> T started(Activity caller, Class<T> type) {
        // Takes the caller's next recorded start-for-result, checks that it targets the expected
        // class, then builds that activity from the same intent so it sees the same extras.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void handBack(Activity caller, Activity callee, int requestCode) {
        Intent intent = new Intent(app, callee.getClass());
        // Delivers the callee's result code and result intent to the caller's onActivityResult, as
        // finishing would on a device; the request intent names only the callee's component, which
        // is what the shadow matches against the earlier start.
        shadowOf(caller).receiveResult(intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Logs in from the purchase screen's balance entry, registering the account first. */
    private String logInFrom(PaymentsActivity purchase) throws Exception {
        String name = "player" + (++accounts);
        choose(purchase, "jifengquan");
        LoginActivity login = started(purchase, LoginActivity.class);
        click(login, 5);
        type(login, 2, name);
        type(login, 4, "secret");
        type(login, 5, "secret");
        type(login, 6, name + "@example.com");
        click(login, 8);
        // Waiting for the login screen to finish means the register request has returned;
        // RESULT_OK is checked before the result is passed back.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        handBack(purchase, login, 0);
        return name;
    }

    private static TextView text(Activity activity, String prefix) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        // findViewsWithText matches views whose text contains the given string, ignoring case, so
        // a partial label is enough; returning null lets callers assert that a view is absent.
        activity.getWindow().getDecorView().findViewsWithText(found, prefix, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    @Test
    public void theGamesPurchaseListsEveryWayToPayEachTimeItIsOpened() throws Exception {
        for (int time = 0; time < 2; time++) {
            PaymentsActivity purchase = openPurchase();
            assertEquals(60, purchase.paymentInfo.getAmount());
            // The count includes the list's header, so 7 entries means the list is filled and
            // position 6 is its last row.
            await(() -> list(purchase).getAdapter().getCount() == 7);
            list(purchase).performItemClick(null, 6, 6);
            assertEquals("xlcs2012", purchase.paymentInfo.getAppKey());
            // Destroyed before the second pass, so the reopened screen starts fresh and must list
            // every way again.
            purchase.onDestroy();
        }
    }

    @Test
    public void payingFromABalanceOfZeroIsRefusedAndCancelsThenATestsBalancePays() throws Exception {
        PaymentsActivity purchase = openPurchase();
        String name = logInFrom(purchase);
        // Waits for the refusal text that the zero balance brings up; the balance line must read 0
        // and no confirm entry may be offered.
        await(() -> text(purchase, "乐游券不足") != null);
        assertNotNull(text(purchase, "账户余额 : 0乐游券"));
        assertNull(text(purchase, "确认购买"));
        button(purchase, "乐游券不足，请您充值。").performClick();
        ChargeActivity ways = started(purchase, ChargeActivity.class);
        // Picks the last way in the charge list, calls onItemClick for position 1 and ticks the
        // make-default box. The next tap on the refusal button must then start a request whose
        // type is alipay, which shows the choice was kept.
        list(ways).performItemClick(null, list(ways).getCount() - 1, 0);
        ways.onItemClick(null, null, 1, 1);
        ((android.widget.CheckBox) text(ways, "将此方式设为默认方式")).setChecked(true);
        button(purchase, "乐游券不足，请您充值。").performClick();
        assertEquals("alipay", shadowOf(purchase).getNextStartedActivityForResult().intent.getStringExtra("type"));
        // Only after both the back key and onBackPressed must the screen be finishing with
        // RESULT_CANCELED.
        purchase.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        purchase.onBackPressed();
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());

        // With the stub's balance now 100, the new screen goes straight to the confirm entry
        // without a second login in this test.
        StubServer.setBalance(name, 100, 0);
        PaymentsActivity again = openPurchase();
        choose(again, "jifengquan");
        await(() -> text(again, "确认购买") != null);
        text(again, "确认购买").performClick();
        // The dialog's title can still be null while the payment is in flight, so the wait checks
        // for null before comparing with the success title.
        await(() -> shadowOf(ShadowDialog.getLatestDialog()).getTitle() != null
                && "支付成功".contentEquals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        confirmDialog();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The order number handed back starts with P, the same prefix the order_id is checked for
        // in PaymentApiTest.
        assertTrue(shadowOf(again).getResultIntent().getStringExtra("number").startsWith("P"));
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        PaymentsActivity purchase = openPurchase();
        choose(purchase, "jifengquan");
        LoginActivity login = started(purchase, LoginActivity.class);
        // Submitting with nothing typed must raise an alert rather than send a request; the wrong
        // password that follows is reported by a toast, and the screen stays open.
        click(login, 6);
        assertEquals("请输入账号和密码。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirmDialog();
        type(login, 3, "nobody-here");
        type(login, 4, "wrong");
        click(login, 6);
        await(() -> "用户名或密码错误。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aGCoinExchangeAndAPhoneCardTopUpAreAnsweredUnpaid() throws Exception {
        PaymentsActivity purchase = openPurchase();
        String name = logInFrom(purchase);
        // The second amount, 600, is what the exchange screen is awaited to show below.
        StubServer.setBalance(name, 0, 600);
        purchase.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        choose(purchase, "g");
        ChargeActivity exchange = started(purchase, ChargeActivity.class);
        await(() -> text(exchange, "600G币") != null);
        click(exchange, 7);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("兑换"));
        confirmDialog();
        assertEquals(Activity.RESULT_OK, shadowOf(exchange).getResultCode());

        choose(purchase, "phonecard");
        ChargeActivity card = started(purchase, ChargeActivity.class);
        await(() -> text(card, "选择电话卡类型") != null);
        View types = text(card, "选择电话卡类型");
        types.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        text(card, "选择充值金额").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        // Switching the card type after an amount was chosen makes the submit below answer with
        // the empty-amount message, so the switch clears the amount.
        types.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Filled by a breadth-first walk, so fields[0] and fields[1] are the first two edit fields
        // met in the layout.
        EditText[] fields = editTexts(card);
        fields[0].setText("123456789012345");
        fields[1].setText("1234567890123456789");
        click(card, 100);
        assertEquals("面额不能为空", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirmDialog();
        types.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        text(card, "选择充值金额").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Second attempt with type 0 and amount position 1, confirmed in the dialog; the stub then
        // records the top-up with 224.
        fields[0].setText("12345678901234567");
        fields[1].setText("123456789012345678");
        click(card, 100);
        confirmDialog();
        await(() -> StubServer.topUps.containsValue(224));
        // The wait is on the stub's side, so idling lets the screen handle the answer before the
        // checks that it stays unpaid with a dialog shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Needs an exact label match through contentEquals, unlike text, which matches on containment.
     */
    private static Button button(Activity activity, String label) {
        for (View view : views(activity)) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static EditText[] editTexts(Activity activity) {
        java.util.ArrayList<EditText> found = new java.util.ArrayList<EditText>();
        for (View view : views(activity)) {
            if (view instanceof EditText) {
                found.add((EditText) view);
            }
        }
        return found.toArray(new EditText[0]);
    }

    /**
     * Breadth-first walk from the decor view using a queue; the root and every nested group and
     * leaf are listed, parents before children.
     */
    private static java.util.List<View> views(Activity activity) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            found.add(view);
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return found;
    }

    @Test
    public void anSmsPurchaseSendsItsSmsAndWithoutASentResultTimesOutUnpaid() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Must precede openPurchase, since the screen is built and set up inside that call.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        PaymentsActivity purchase = openPurchase();
        choose(purchase, "sms");
        await(() -> text(purchase, "您需要发送3条") != null);
        button(purchase, "下一步").performClick();
        button(purchase, "确定").performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The shadow SmsManager records the send instead of sending, and the last recorded message
        // must go to the expected number.
        assertEquals("10660000", sms.getDestinationAddress());
        // Advances the main looper's clock by 61 seconds with no sent-result broadcast, so the
        // timeout message shows, the paid SMS count stays 0 and RESULT_OK is never set.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("支付超时"));
        assertEquals(0, PaymentSettings.getPaidSmsAmount(app));
        assertNotEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
    }

    @Test
    public void theOperatorsConfirmationIsSentFromItsPageOnTheNextButton() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        PaymentsActivity purchase = openPurchase();
        // Builds the confirm page directly, with no list or server; the number and text passed
        // here are what the Next button must send.
        PaymentsActivity.showSmsConfirmView(purchase, "10660001", "Y", "400-000-0000");
        button(purchase, "下一步").performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10660001", sms.getDestinationAddress());
        assertEquals("Y", sms.getText());
    }

    @Test
    public void feedbackReachesTheServerAndAnEmptyTextIsNotSent() throws Exception {
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class).setup().get();
        EditText input = editTexts(comment)[0];
        // With the input empty, the send must leave the screen open; idling first lets any posted
        // work run before the check.
        text(comment, "发送").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(comment.isFinishing());
        input.setText("more maps please");
        text(comment, "发送").performClick();
        await(comment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        // The newest stored comment must end with the typed text; the stored entry may carry more
        // in front of it.
        assertTrue(StubServer.comments.get(StubServer.comments.size() - 1).endsWith("more maps please"));
    }
}
