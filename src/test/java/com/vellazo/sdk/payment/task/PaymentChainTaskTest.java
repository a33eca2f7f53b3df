package com.vellazo.sdk.payment.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.os.Looper;

import com.vellazo.sdk.payment.PaymentInfo;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;

import host.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentChainTaskTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.smsPayments.clear();
        // These resets are static calls, so the tasks keep class-level state that would otherwise
        // carry over from the previous test.
        ChannelTask.resetState();
        InfoTask.resetState();
        SmsInfoTask.resetState();
        SmsCacheTask.resetState();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 25 ms, about 15 s, before the final assert fails. The looper is
        // idled after each sleep so that callbacks posted from background work get to run.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File record(String name, String uid) throws Exception {
        File file = new File(app.getFilesDir(), name + ".smspayment");
        FileWriter writer = new FileWriter(file);
        // One line per file in the cached record format. Only the last field, the uid, differs,
        // and the upload order is checked by it.
        writer.write("xlcs2012,unlock,2,S2,zzsoft01," + uid + "\n");
        writer.close();
        return file;
    }

    @Test
    public void theStartChainStoresTheServersSettingsAndUploadsEveryCachedRecord() throws Exception {
        File first = record("1", "7");
        File second = record("2", "8");
        new PaymentChainTask(app).execute();
        // A deleted record file is taken as the sign that it was uploaded, so the count and both
        // deletions are awaited together.
        await(() -> StubServer.smsPayments.size() == 2 && !first.exists() && !second.exists());
        assertEquals(Arrays.asList("alipay", "g", "phonecard"), Arrays.asList(PaymentSettings.getPayChannels(app)));
        // The game's purchase takes its price from the payment info of its app key.
        assertEquals(60, new PaymentInfo("unlock", "the full game", "all", (byte) 0).getAmount());
        assertEquals(2, PaymentManager.getSmsInfo().version);
        assertEquals("7", StubServer.smsPayments.get(0).get("uid"));
        assertEquals("8", StubServer.smsPayments.get(1).get("uid"));
    }

    @Test
    public void withNoCachedRecordTheChainGoesOn() throws Exception {
        // An array so that the anonymous task can set the flag from inside its body.
        final boolean[] reached = { false };
        new SmsCacheTask(app).setNext(new ChainTask(app) {
            public void execute() {
                reached[0] = true;
            }
        }).execute();
        await(() -> reached[0]);
        assertTrue(StubServer.smsPayments.isEmpty());
    }
}
