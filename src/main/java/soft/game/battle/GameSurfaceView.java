/*
 * Hosts the game's drawing surface and ties both worker loops to its lifetime. Creating the
 * surface clears the shared paused flag and starts one render thread and one logic thread;
 * destroying it sets paused so both loops exit on their next check.
 */
package soft.game.battle;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 游戏渲染视图 - 管理渲染循环和游戏逻辑线程
 */
final class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    final game owner;
    SurfaceHolder holder;

    public GameSurfaceView(game gameInstance, Context context) {
        super(context);
        this.owner = gameInstance;
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        // Cleared before the threads start, because each loop breaks as soon as it sees paused
        // set.
        this.owner.gameState.paused = false;

        // 渲染线程
        new Thread(new RenderLoop(this)).start();
        // 游戏逻辑线程
        new Thread(new GameLoop(this)).start();
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        this.owner.gameState.paused = true;
    }
}
