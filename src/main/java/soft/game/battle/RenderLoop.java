/*
 * Render thread that, until the shared paused flag is set, locks the surface canvas, lets the game
 * state draw one frame and posts it, aiming at one frame per 100 ms.
 */
package soft.game.battle;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Date;

/**
 * 渲染循环线程 - 约每100毫秒绘制一帧，从第10帧起先用黑色清屏
 */
final class RenderLoop implements Runnable {
    private final GameSurfaceView surfaceView;

    RenderLoop(GameSurfaceView owner) {
        this.surfaceView = owner;
    }

    public final void run() {
        int frameCounter = 0;
        while (true) {
            Date now = new Date();

            try {
                if (this.surfaceView.owner.gameState.paused) {
                    break;
                } else {
                    Canvas can = this.surfaceView.holder.lockCanvas(null);
                    // 前10帧不清屏
                    if (frameCounter >= 10) {
                        can.drawColor(Color.BLACK);
                    }
                    frameCounter++;
                    // 每帧
                    this.surfaceView.owner.gameState.onDraw(can);
                    this.surfaceView.holder.unlockCanvasAndPost(can);
                    Date nowAfter = new Date();

                    // Sleeps only the rest of the slot: a 30 ms frame sleeps 70 ms, and one taking
                    // over 100 ms sleeps 0.
                    Thread.sleep(Math.max(0,
                            100 - (nowAfter.getTime() - now
                                    .getTime()))); 
                }
            } catch (InterruptedException localInterruptedException) {
            }
        }
    }
}
