/*
 * Turns each battery broadcast's level and scale extras into a percentage string and stores it in
 * the owner's game state for display.
 */
package soft.game.battle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 电池电量变化广播接收器 - 监听系统电池电量变化并更新电量显示
 */
final class BatteryReceiver extends BroadcastReceiver {
	
	private final game owner;
	
	BatteryReceiver(game owner) {
		this.owner=  owner;
	}
	
	@Override
	public final void onReceive(Context context,Intent intent) {
		// 剩余电量=电量*100/满电
		int remainPower;
		// Multiplying before dividing keeps integer precision: level 45 of scale 50 gives 4500 /
		// 50 = 90.
		remainPower =  intent.getExtras().getInt("level") * 100 / intent.getExtras().getInt("scale");
		owner.gameState.batteryText = "电池电量 " +String.valueOf(remainPower) + "%";	
	}
}
