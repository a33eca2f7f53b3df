/*
 * Drives PaymentApi's requests end to end against StubServer, which is started before each test,
 * and checks each answer through one Result per request. Each Result parses the raw response by
 * tag, records the outcome, and is awaited before the test asserts. One test registers and logs
 * in, and also covers a repeated name and a wrong password. The other shows that paying fails
 * while the stub's balance is zero and succeeds once the test sets a balance, which then drops by
 * the price.
 */
package com.vellazo.sdk.net;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.vellazo.sdk.payment.PaymentInfo;
import com.vellazo.sdk.payment.task.PaymentChainTaskTest;
import com.vellazo.sdk.util.PaymentManager;

import host.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentApiTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Collects one request's outcome: the value, or the error code. */
    static class Result implements PaymentListener {
        /**
         * Set by onSuccess, while error is set by onError. Use a new Result per request: await
         * returns as soon as either field is non-null, so a reused one would report the earlier
         * outcome at once.
         */
        Object value;
        Integer error;

        /**
         * Reads the body with PaymentManager.readResponse and picks a parser by tag. Balance
         * bodies go to JsonParser.parseBalance, payment bodies stay raw strings (the pay test
         * searches them for the order id), and every other body goes to ResponseParser.parse. Any
         * parse exception yields null instead of propagating.
         */
        public Object parseResponse(int tag, HttpResponse response) {
            String body = PaymentManager.readResponse(tag, response);
            try {
                return tag == PaymentApi.TAG_BALANCE ? JsonParser.parseBalance(body)
                        : tag == PaymentApi.TAG_PAY ? body : ResponseParser.parse(body);
            } catch (Exception e) {
                return null;
            }
        }

        public void onSuccess(int tag, Object value) {
            this.value = value;
        }

        public void onError(int tag, int errorCode) {
            error = errorCode;
        }

        Result await() throws InterruptedException {
            PaymentChainTaskTest.await(() -> value != null || error != null);
            return this;
        }
    }

    @Before
    public void start() throws Exception {
        StubServer.start();
    }

    @Test
    public void registerThenLogInAndTheServerRefusesWhatItShould() throws Exception {
        Result registered = new Result();
        PaymentApi.register(context, registered, "hero01", "secret", "hero@example.com");
        // The registered value is a list whose first item is the user name; the later good login
        // must return an equal value.
        assertEquals("hero01", ((ArrayList<?>) registered.await().value).get(0));
        Result taken = new Result();
        PaymentApi.register(context, taken, "hero01", "other", "x@example.com");
        // The same name again, with a different password and mail, is answered with error 214
        // instead of a value.
        assertEquals(Integer.valueOf(214), taken.await().error);
        Result wrong = new Result();
        PaymentApi.login(context, wrong, "hero01", "guess");
        assertEquals(Integer.valueOf(212), wrong.await().error);
        Result login = new Result();
        PaymentApi.login(context, login, "hero01", "secret");
        assertEquals(registered.value, login.await().value);
    }

    @Test
    public void payingNeedsABalanceThatOnlyATestSets() throws Exception {
        Result buyer = new Result();
        PaymentApi.register(context, buyer, "buyer", "pw", "b@example.com");
        buyer.await();
        PaymentInfo info = new PaymentInfo("unlock", "the full game", "all", (byte) 60);
        info.setAppKey("xlcs2012");
        info.setUsername("buyer");
        info.setPassword("pw");
        PaymentManager.setPaymentInfo(info);
        Result balance = new Result();
        PaymentApi.queryBalance(context, balance);
        // A freshly registered account starts at 0, so the pay request below must come back with
        // error 219.
        assertEquals(0, ((ArrayList<?>) balance.await().value).get(0));
        Result refused = new Result();
        PaymentApi.pay(context, refused, info);
        assertEquals(Integer.valueOf(219), refused.await().error);
        // Worked case: the balance is set to 100 in the stub, the price is 60, and the final query
        // must show 100 - 60 = 40.
        StubServer.setBalance("buyer", 100, 0);
        Result paid = new Result();
        PaymentApi.pay(context, paid, info);
        assertTrue(((String) paid.await().value).contains("<order_id>P"));
        Result after = new Result();
        PaymentApi.queryBalance(context, after);
        assertEquals(40, ((ArrayList<?>) after.await().value).get(0));
    }
}
