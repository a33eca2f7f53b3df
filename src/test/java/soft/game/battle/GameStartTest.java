package soft.game.battle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;

import host.Device;
import host.Launcher;
import host.ShadowScreenSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {
    game owner;

    /** The game as the launcher starts it, in a fresh process. */
    game start() throws Exception {
        GameData.cursorIndex = 0;
        GameData.pendingStage = 0;
        GameData.musicVolume = 1;
        GameData.configR = 0;
        owner = Device.launch(game.class, new Intent());
        Device.run(600);
        return owner;
    }

    static void step(String command, String argument) throws Exception {
        Launcher.step(command, argument, null);
        Device.run(600);
    }

    @Before
    public void device() throws Exception {
        Device.prepare();
    }

    @After
    public void stop() {
        if (owner != null) {
            owner.gameState.paused = true;
        }
    }

    @Test
    public void theGameDrawsItsSplashAndATapReachesTheMainMenu() throws Exception {
        start();
        assertEquals(0, GameData.cursorIndex);
        assertNotEquals(0xFF000000, ShadowScreenSurfaceView.screen.getPixel(300, 200));
        step("tap", "400 240");
        assertEquals(7, GameData.cursorIndex);
    }

    @Test
    public void settingsChangeAndSurviveARestart() throws Exception {
        start();
        step("tap", "400 240");
        step("tap", "660 216");
        assertEquals(3, GameData.cursorIndex);
        step("tap", "630 104");
        step("tap", "630 68");
        assertEquals(0, GameData.musicVolume);
        assertEquals(1, GameData.configR);
        step("tap", "650 420");
        assertEquals(7, GameData.cursorIndex);
        assertTrue(new File(owner.getFilesDir(), "config.ini").exists());
        owner.gameState.paused = true;
        start();
        assertEquals(0, GameData.musicVolume);
        assertEquals(1, GameData.configR);
    }

    @Test
    public void theIntroVideosEndBringsTheGameBackOnTheFirstMap() throws Exception {
        start();
        step("tap", "400 240");
        step("tap", "660 92");
        assertSame(owner.eventDispatcher, shadowOf(owner).getContentView());
        Device.run(5000);
        assertSame(owner.gameView, shadowOf(owner).getContentView());
        assertFalse(owner.gameState.awaitingSkill);
        assertEquals(6, GameData.cursorIndex);
        assertEquals(1, GameData.moveSpeed);
    }
}
