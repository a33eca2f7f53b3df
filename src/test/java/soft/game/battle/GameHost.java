package soft.game.battle;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;

import host.Device;
import host.Launcher;
import host.ShadowScreenSurfaceView;

/** The game on the device stand-in, driven as the start command drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHost {
    /**
     * The activity under test. start sets it, and subclasses and stop read it.
     */
    game owner;

    /** The game as the launcher starts it, in a fresh process. */
    game start() throws Exception {
        // GameData is static and outlives a launch, so these fields are set back to the values the
        // tests expect from a fresh process.
        GameData.cursorIndex = 0;
        GameData.pendingStage = 0;
        GameData.soundEffectsOn = 1;
        GameData.configR = 0;
        GameData.active = false;
        GameData.gameOver = false;
        GameData.mapMenuOpen = false;
        GameData.hardMode = "";
        GameData.videoRequest = GameData.mapPartRequest = GameData.musicRequest = GameData.soundRequest = GameData.volumeRequest = 0;
        GameData.quickSaveRequested = GameData.joystickRequested = GameData.mapBackgroundRequested = GameData.loadListRequested = GameData.saveListRequested = false;
        owner = Device.launch(game.class, new Intent());
        Device.run(600);
        return owner;
    }

    static void step(String command, String argument) throws Exception {
        Launcher.step(command, argument, null);
        // Each step is followed by 400 ms of device time, so the game reacts before the next
        // input.
        Device.run(400);
    }

    static void await(BooleanSupplier done, long millis) throws Exception {
        // Checks every 20 ms of device time. The final assert fails if the time runs out first.
        for (long waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            Device.run(20);
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /** From the splash to the main menu. */
    void menu() throws Exception {
        start();
        step("tap", "400 240");
        await(() -> GameData.cursorIndex == 7, 3000);
    }

    /** From the splash through the main menu's new game to the first map. */
    void newGame() throws Exception {
        menu();
        step("tap", "660 92");
        // cursorIndex 6 with the game view attached to a parent again means the first map is
        // showing, after the intro video.
        await(() -> GameData.cursorIndex == 6 && owner.gameView.getParent() != null, 8000);
    }

    @Before
    public void device() throws Exception {
        Device.prepare();
    }

    @After
    public void stop() {
        // owner is still null if a test failed before start returned.
        if (owner != null) {
            owner.gameState.paused = true;
        }
    }
}
