/*
 * Start-up behaviour of the game activity. The splash is drawn and a tap reaches the menu, and
 * settings written to config.ini are read back by a second start. The intro video gives way to the
 * first map, and once a surface is destroyed, nothing served through it goes on.
 */
package soft.game.battle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;

import host.Device;
import host.ShadowScreenSurfaceView;

public class GameStartTest extends GameHost {
    @Test
    public void theGameDrawsItsSplashAndATapReachesTheMainMenu() throws Exception {
        start();
        assertEquals(0, GameData.cursorIndex);
        // 0xFF000000 is opaque black, the colour of an undrawn screen, so any other pixel shows
        // the splash was drawn.
        assertNotEquals(0xFF000000, ShadowScreenSurfaceView.screen.getPixel(300, 200));
        step("tap", "400 240");
        await(() -> GameData.cursorIndex == 7, 3000);
    }

    @Test
    public void settingsChangeAndSurviveARestart() throws Exception {
        menu();
        step("tap", "660 216");
        await(() -> GameData.cursorIndex == 3, 3000);
        step("tap", "630 104");
        step("tap", "630 68");
        assertEquals(0, GameData.soundEffectsOn);
        assertEquals(1, GameData.configR);
        step("tap", "650 420");
        await(() -> GameData.cursorIndex == 7, 3000);
        assertTrue(new File(owner.getFilesDir(), "config.ini").exists());
        // The first instance is paused before start launches a second one over the same static
        // GameData.
        owner.gameState.paused = true;
        // start sets soundEffectsOn to 1 and configR to 0, so the values asserted after it must
        // come from config.ini.
        start();
        assertEquals(0, GameData.soundEffectsOn);
        assertEquals(1, GameData.configR);
    }

    @Test
    public void theIntroVideosEndBringsTheGameBackOnTheFirstMap() throws Exception {
        menu();
        step("tap", "660 92");
        await(() -> shadowOf(owner).getContentView() == owner.videoView, 3000);
        await(() -> shadowOf(owner).getContentView() == owner.gameView && GameData.cursorIndex == 6, 8000);
        assertFalse(owner.gameState.videoPlaying);
        assertEquals(1, GameData.mapNumber);
    }

    @Test
    public void aDestroyedVideoSurfaceEndsItsWatcher() throws Exception {
        menu();
        step("tap", "660 92");
        await(() -> shadowOf(owner).getContentView() == owner.videoView, 3000);
        owner.videoView.surfaceDestroyed(owner.videoView.getHolder());
        Device.run(5000);
        assertSame(owner.videoView, shadowOf(owner).getContentView());
    }

    @Test
    public void aDestroyedGameSurfaceEndsItsLoops() throws Exception {
        start();
        owner.gameView.surfaceDestroyed(owner.gameView.getHolder());
        Device.run(1000);
        // Only a running game loop serves this request, and sets it back to 0.
        GameData.volumeRequest = 3;
        Device.run(500);
        assertEquals(3, GameData.volumeRequest);
        GameData.volumeRequest = 0;
    }
}
