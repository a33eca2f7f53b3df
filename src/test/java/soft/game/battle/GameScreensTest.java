package soft.game.battle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.vellazo.sdk.payment.PaymentsActivity;

import host.Device;
import host.StubServer;

/** Save and load, the data pack, the screenshot and the purchase, from the game's screens. */
public class GameScreensTest extends GameHost {

    @Test
    public void aSaveLoadsBackOntoTheSameMapAndUnitsAndTheAutoSaveIsListedFirst() throws Exception {
        newGame();
        while (GameData.targetIndex >= 0) {
            step("tap", "400 400");
        }
        // A copy, taken before the save, of the leader's row, which the game changes in place.
        int[] leader = BattleEngine.unitData[0].clone();
        step("key", "BACK");
        assertTrue(GameData.mapMenuOpen);
        step("tap", "400 138");
        await(() -> GameData.cursorIndex == 5, 3000);
        step("tap", "400 136");
        await(() -> new File(owner.getFilesDir(), "save1.dat").exists(), 3000);
        step("key", "BACK");
        await(() -> GameData.cursorIndex == 6, 3000);
        // The leader is moved after the save, so the load must put it back.
        BattleEngine.unitData[0][5] = leader[5] + 1;
        step("key", "BACK");
        step("tap", "400 204");
        await(() -> GameData.cursorIndex == 4 && owner.gameState.slotTexts[0] != null, 3000);
        // Slot 0 on the first page is the auto save, whose text ends in |Y; the load below uses
        // the second page.
        assertTrue(owner.gameState.slotTexts[0].endsWith("|Y"));
        step("tap", "670 450");
        await(() -> owner.gameState.pageIndex == 1 && owner.gameState.slotTexts[1] != null, 3000);
        step("tap", "400 216");
        await(() -> GameData.cursorIndex == 6 && !owner.gameState.busy, 8000);
        assertEquals(leader[5], BattleEngine.unitData[0][5]);
        assertEquals(leader[12], BattleEngine.unitData[0][12]);
        assertEquals(1, GameData.mapNumber);
    }

    @Test
    public void aStoppedDownloadResumesWithRangeToTheSameBytesAndInstalls() throws Exception {
        menu();
        File pack = new File(owner.getFilesDir(), StubServer.PACK_NAME);
        Files.write(pack.toPath(), new byte[1024 * 1024]);
        step("tap", "660 278");
        assertEquals(2, GameData.cursorIndex);
        // Called without step's 400 ms run, so the wait below catches the download while queueTail
        // is 2 and lastKey is above 0.
        host.Launcher.step("tap", "110 425", null);
        await(() -> GameData.queueTail == 2 && GameData.lastKey > 0, 5000);
        // BACK stops the download, leaving the file shorter than the server's pack.
        step("key", "BACK");
        await(() -> GameData.queueTail == 0, 3000);
        assertTrue(pack.length() > 0 && pack.length() < StubServer.pack.length);
        step("tap", "110 425");
        await(() -> new File(owner.getFilesDir(), "assets/Zzsoft/icon.png").exists() && !PackageExtractor.active, 15000);
        assertArrayEquals(StubServer.pack, Files.readAllBytes(pack.toPath()));
    }

    @Test
    public void aDownloadCutShortFailsAndClosesItsStreams() throws Exception {
        menu();
        boolean[] closed = { false };
        // A 10-byte stream whose close only records that it was called.
        GameData.resourceStream = new ByteArrayInputStream(new byte[10]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        GameData.saveFile = new RandomAccessFile(new File(owner.getFilesDir(), "part.zip"), "rw");
        GameData.lastKey = 0;
        GameData.loadProgress = 100;
        // The download state is set by hand, with queueTail 2, the value the resume test sees
        // while bytes come in.
        GameData.queueTail = 2;
        try {
            await(() -> GameData.queueTail == 0, 8000);
            assertTrue(closed[0]);
        } finally {
            // Clears the static download state even when the assert fails, so it does not reach
            // later tests.
            game.resetDownloadState();
        }
    }

    @Test
    public void anEmptyConfigAnswerIsANetworkErrorOnThePackScreen() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // Status 200 with length -1 sends no body, so the config answer is empty.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            menu();
            step("tap", "660 278");
            System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
            step("tap", "110 425");
            await(() -> "网络连接错误,请检查网络连接状态或尝试稍后重新连接.".equals(GameData.titleText), 8000);
        } finally {
            empty.stop(0);
            StubServer.start();
            game.resetDownloadState();
        }
    }

    @Test
    public void anArchiveWithoutFolderEntriesStillExtracts() throws Exception {
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        File zip = new File(dir, "nodirs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only a file entry is written, with no entries for its folders, so the extractor has
            // to create them itself.
            out.putNextEntry(new ZipEntry("assets/Zzsoft/icon.png"));
            out.write(new byte[] { 1, 2, 3 });
        }
        File target = new File(dir, "out");
        GameData.packSource = 0;
        PackageExtractor.open(null, zip.getPath(), target.getPath());
        // extractNext is called by hand, one step per call, until active goes false.
        while (PackageExtractor.active) {
            PackageExtractor.extractNext();
        }
        // The static flag is cleared after the run so it does not reach other tests.
        GameData.settingsSaveRequested = false;
        assertEquals(3, new File(target, "assets/Zzsoft/icon.png").length());
    }

    @Test
    public void theBundledPackInstallsAndTheMenuKeyTakesAScreenshot() throws Exception {
        menu();
        step("tap", "660 278");
        // The icon is deleted first, so its presence afterwards shows the bundled pack was
        // installed.
        new File(owner.getFilesDir(), "assets/Zzsoft/icon.png").delete();
        step("tap", "305 425");
        await(() -> new File(owner.getFilesDir(), "assets/Zzsoft/icon.png").exists() && !PackageExtractor.active, 5000);
        step("key", "MENU");
        // Any file in the files folder whose name starts with S is taken as the screenshot.
        await(() -> owner.getFilesDir().list((dir, name) -> name.startsWith("S")).length > 0, 3000);
    }

    @Test
    public void buyingOpensThePurchaseAndACancelledResultKeepsTheGameLocked() throws Exception {
        menu();
        step("tap", "660 340");
        await(() -> Device.top() instanceof PaymentsActivity, 3000);
        Device.top().onBackPressed();
        await(() -> Device.top() == owner, 3000);
        // hardMode is still the empty string that start set.
        assertEquals("", GameData.hardMode);
    }
}
