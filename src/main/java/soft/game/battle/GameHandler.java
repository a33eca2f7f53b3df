package soft.game.battle;

import android.os.Handler;
import android.os.Message;

/**
 * 主线程消息处理器 - 处理来自工作线程的UI更新消息
 */
final class GameHandler extends Handler {
    private final game owner;

    GameHandler(game owner) {
        this.owner = owner;
    }

    // 处理主线程消息
    @Override
    public final void handleMessage(Message msg) {
        // Message 1 sets paused, which ends both surface loops, then shows videoView.
        // Message 2 enters currentScene and returns to gameView.
        switch (msg.what) {
        case 1:
            // 暂停绘制并切换视图
            this.owner.gameState.paused = true;
            this.owner.setContentView(this.owner.videoView);
            return;
        case 2:
            // 停止背景音乐
            this.owner.stopMusic();
            // 进入当前场景
            game.playMusic(this.owner, GameData.currentScene);
            this.owner.gameState.requestMapPictures();
            this.owner.setContentView(this.owner.gameView);
            return;
        // Case 3 falls through to the shared return.
        case 3:
            this.owner.setContentView(this.owner.gameView);
            GameData.pendingStage = 7;
        case 4:
        case 5:
        case 6:
        default:
            return;
        }
    }
}
