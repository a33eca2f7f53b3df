/*
 * Timer task that calls the game state's secondTick and, while GameData.cursorIndex is 3, also has
 * the owner update the volume.
 */
package soft.game.battle;

import java.util.TimerTask;

/**
 * 游戏定时器任务
 */
final class GameTimerTask extends TimerTask {
    private final game owner;

    GameTimerTask(game owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.gameState.secondTick();
        if (GameData.cursorIndex == 3) {
            this.owner.updateVolume();
        }
    }
}
