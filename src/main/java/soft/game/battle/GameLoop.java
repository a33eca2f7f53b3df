/*
 * Logic thread that runs about every 100 ms until the shared game state is paused. Each pass ticks
 * the game state unless the game is over. It then either advances a download state machine kept in
 * GameData.queueTail or, when no download is pending, unpacks one ZIP entry through
 * PackageExtractor. While queueTail is 0 it serves at most one request flag from GameData per
 * pass, in a fixed priority order, clearing the flag before acting. Starting a video also posts
 * message 1 to the owner's handler so the view switch happens on the main thread.
 */
package soft.game.battle;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.vellazo.sdk.payment.PaymentsActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * 游戏逻辑循环线程 - 约每100毫秒一次，处理游戏逻辑、数据下载和数据包解压
 */
final class GameLoop implements Runnable {
    private final GameSurfaceView surfaceView;

    GameLoop(GameSurfaceView owner) {
        this.surfaceView = owner;
    }

    public final void run() {
        while (true) {
            Date now = new Date();
            try {
                // Checked at the top of every pass, so after paused is set this thread finishes at
                // most its current pass and sleep before leaving the loop.
                if (this.surfaceView.owner.gameState.paused) {
                    break;
                }
                if (!GameData.gameOver) {
                    // tick runs on this thread while RenderLoop draws from the same gameState on
                    // its own thread.
                    this.surfaceView.owner.gameState.tick();
                }

                // 下载状态处理
                if (GameData.queueTail > 0) {
                    // Download states: 0 idle, 1 waiting, 2 copying, 3 failed, and 4 or more
                    // counting passes after a finished copy.
                    if (GameData.queueTail == 1) {
                        // 状态1时不做处理
                    } else if (GameData.queueTail == 2) {
                        // 读取一块数据写入文件
                        try {
                            // At most 100 KB per pass, so at ten passes a second the copy is
                            // capped near 102400 × 10 = 1,024,000 bytes per second.
                            byte[] buffer = new byte[100 * 1024];
                            int bytesRead = GameData.resourceStream.read(buffer);

                            if (bytesRead != -1) {
                                GameData.saveFile.write(buffer, 0, bytesRead);

                                // lastKey counts bytes written against the expected total in
                                // loadProgress; for 250 KB expected, reads of 100, 100 and 50 KB
                                // reach it on the third pass.
                                GameData.lastKey += bytesRead;
                            } else if (GameData.lastKey < GameData.loadProgress) {
                                // 数据流提前结束，按下载失败处理
                                throw new IOException();
                            }
                            // 完成时处理
                            if (GameData.lastKey >= GameData.loadProgress) {
                                // 输入输出流关闭
                                try {
                                    // Close errors are ignored so the state still moves to 4 and
                                    // the copy is treated as complete.
                                    GameData.saveFile.close();
                                    GameData.resourceStream.close();
                                } catch (IOException localIOException) {
                                }
                                // 下载结束标志
                                GameData.queueTail = 4;
                            }
                        } catch (FileNotFoundException localFileNotFoundException) {
                            // 输入输出流关闭
                            try {
                                // FileNotFoundException is a kind of IOException, so this branch
                                // and the next one do the same cleanup and set state 3.
                                GameData.saveFile.close();
                                GameData.resourceStream.close();
                            } catch (IOException localIOException1) {
                            }
                            // 下载失败标志
                            GameData.queueTail = 3;
                        } catch (IOException localIOException2) {
                            // 输入输出流关闭
                            try {
                                GameData.saveFile.close();
                                GameData.resourceStream.close();
                            } catch (IOException localIOException3) {
                            }
                            // 下载失败标志
                            GameData.queueTail = 3;
                        }
                    } else if (GameData.queueTail == 3) {
                        // 下载失败
                        GameData.queueTail = 0;
                        // State 3 lasts a single pass: it returns to idle and clears the download
                        // data.
                        game.resetDownloadState();
                    } else {
                        // After success the state counts up from 4 by one per pass and must pass
                        // 30, which takes 27 passes, roughly 2.7 seconds, before the package is
                        // installed.
                        GameData.queueTail++;
                        if (GameData.queueTail > 30) {
                            GameData.queueTail = 0;
                            game.resetDownloadState();

                            // These values reach config.ini through the settingsSaveRequested save below.
                            GameData.baseCount = Integer
                                    .parseInt(this.surfaceView.owner.serverFields[1]);
                            // parseInt throws NumberFormatException on a non-numeric field, and
                            // only InterruptedException is caught below.
                            GameData.counter = Integer
                                    .parseInt(this.surfaceView.owner.serverFields[3]);
                            // Saved as 1 in the settings line; PackageExtractor sets it back to 0
                            // once the archive is fully unpacked.
                            GameData.levelUpCount = 1;
                            GameData.settingsSaveRequested = true;

                            // 解压下载好的数据包
                            this.surfaceView.owner.loadPackage(this.surfaceView.owner.packName);
                        }
                    }
                } else {
                    // 逐条解压数据包
                    if (PackageExtractor.active) {
                        // Extraction only runs when no download is pending, so downloading and
                        // unpacking never share a pass.
                        try {
                            PackageExtractor.extractNext();
                        } catch (Exception localException) {
                        }
                    }
                }
                // Priority runs from the settings save down to the purchase; only the first raised
                // flag is served each pass. downloadRequested is served only when queueTail is
                // non-zero, for example while state 1 waits.
                if (GameData.queueTail == 0) {
                    if (GameData.settingsSaveRequested) {
                        // Each flag is cleared before its action, so a flag raised again during
                        // the action is served on a later pass.
                        GameData.settingsSaveRequested = false;

                        // 拼接配置字符串，有变化时写入config.ini
                        String settingsLine = GameData.configR + " "
                                + GameData.soundEffectsOn + " "
                                + GameData.musicOn + " "
                                + GameData.saveSlot + " "
                                + GameData.settingToken4 + " "
                                + GameData.settingToken5 + " "
                                + GameData.settingToken6 + " "
                                + GameData.widescreen + " "
                                + GameData.screenRotated + " "
                                + GameData.selectedIndex + " "
                                + GameData.jpegImages + " "
                                + GameData.scrollOffset + " "
                                + GameData.settingToken12 + " "
                                + GameData.manualCommands + " "
                                + GameData.baseCount + " "
                                + GameData.counter + " "
                                + GameData.levelUpCount + " "
                                + this.surfaceView.owner.savedIndex + " "
                                + GameData.selectedItem + " 0 0 ";
                        // config.ini is written, and the layout update runs, only when the joined
                        // line differs from the cached configString, so repeated saves of
                        // unchanged settings cause no disk write.
                        if (!settingsLine.equals(this.surfaceView.owner.configString)) {
                            this.surfaceView.owner.configString = settingsLine;
                            this.surfaceView.owner.writeInternalFile("config.ini", settingsLine);
                            this.surfaceView.owner.updateScreenLayout();
                        }
                    } else if (GameData.quickSaveRequested) {
                        GameData.quickSaveRequested = false;
                        this.surfaceView.owner.quickSave();
                    } else if (GameData.screenshotRequested) {
                        GameData.screenshotRequested = false;
                        this.surfaceView.owner.saveScreenshot();
                    } else if (GameData.saveGameRequested) {
                        GameData.saveGameRequested = false;
                        this.surfaceView.owner.saveGame();
                    } else if (GameData.loadListRequested) {
                        GameData.loadListRequested = false;
                        this.surfaceView.owner.loadSaveSlots();
                    } else if (GameData.saveListRequested) {
                        GameData.saveListRequested = false;
                        this.surfaceView.owner.loadSaveList();
                    } else if (GameData.loadGameRequested) {
                        GameData.loadGameRequested = false;
                        this.surfaceView.owner.loadGame();
                    } else if (GameData.joystickRequested) {
                        GameData.joystickRequested = false;
                        this.surfaceView.owner.loadJoystickBitmap();
                    } else if (GameData.mapBackgroundRequested) {
                        GameData.mapBackgroundRequested = false;
                        // scrollOffset 1 selects loadDataPackageSd; any other value selects
                        // loadDataPackage.
                        if (GameData.scrollOffset == 1) {
                            this.surfaceView.owner.loadDataPackageSd();
                        } else {
                            this.surfaceView.owner.loadDataPackage();
                        }
                    } else if (GameData.musicRequest > 0) {
                        // 取出并清零
                        int musicTrack = GameData.musicRequest;
                        // Taken and cleared together so each track request plays once; only
                        // positive values count as requests.
                        GameData.musicRequest = 0;

                        game.playMusic(this.surfaceView.owner, musicTrack);
                    } else if (GameData.soundRequest > 0) {
                        // 取出并清零
                        int soundId = GameData.soundRequest;
                        GameData.soundRequest = 0;

                        game.playSound(this.surfaceView.owner, soundId);
                    } else if ((GameData.volumeRequest > 0)) {
                        // 取出并清零
                        int musicTemp = GameData.volumeRequest;
                        GameData.volumeRequest = 0;
                        // Values 1 and 2 go to adjustVolume; any other positive value stops the
                        // music.
                        if ((musicTemp == 1 || musicTemp == 2)) {
                            this.surfaceView.owner.adjustVolume(musicTemp);
                        } else {
                            // 关闭音乐
                            this.surfaceView.owner.stopMusic();
                        }
                    } else if (GameData.mapPartRequest > 0) {

                        // 取出并清零
                        int mapPart = GameData.mapPartRequest;
                        GameData.mapPartRequest = 0;

                        this.surfaceView.owner.loadDataResource(mapPart);
                    } else if (GameData.videoRequest > 0) {
                        // Stored so MusicProgressTask can send videoNumber + 1 when playback ends.
                        this.surfaceView.owner.videoNumber = GameData.videoRequest;
                        GameData.videoRequest = 0;

                        game.playVideo(this.surfaceView.owner, this.surfaceView.owner.videoNumber);

                        Message msg = new Message();
                        msg.what = 1;

                        // Once the main thread handles message 1 and sets paused, this loop ends
                        // too, so no further request flags are served until the game surface is
                        // created again.
                        this.surfaceView.owner.handler.sendMessage(msg);
                    } else if (GameData.websiteRequested) {
                        GameData.websiteRequested = false;
                        game owner = this.surfaceView.owner;
                        // 用系统浏览器打开网站并结束游戏
                        try {
                            // If the named browser activity is missing, startActivity throws
                            // before finish, the catch swallows it and the game keeps running.
                            Intent intent = new Intent("android.intent.action.VIEW",
                                    Uri.parse("http://www.gamestudio.example"));
                            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                            owner.startActivity(intent);
                            owner.finish();
                        } catch (Exception e) {
                        }
                    } else if (GameData.packInstallRequested) {
                        GameData.packInstallRequested = false;
                        // Installs the bundled data.zip through the same loadPackage path used
                        // after a download.
                        this.surfaceView.owner.loadPackage("data.zip");
                    } else if (GameData.purchaseRequested) {
                        GameData.purchaseRequested = false;
                        // The payment screen is started for a result with request code 0, which
                        // comes back to the owner's onActivityResult.
                        game owner = this.surfaceView.owner;
                        
                        // 打开支付界面
                        owner.startActivityForResult(new Intent(owner,
                        		PaymentsActivity.class).putExtra(
                                "com.mappn.sdk.paymentinfo",
                                new com.vellazo.sdk.payment.PaymentInfo("仙灵传说",
                                        "解锁宠物、3D效果音乐、游戏动画功能",
                                        "all", (byte) 0)), 0);
                        
                    }
                } else {
                    if (GameData.downloadRequested) {
                        GameData.downloadRequested = false;
                        this.surfaceView.owner.checkAndDownloadPack();
                    }
                }
                Date nowAfter = new Date();
                // Sleeps only the rest of the 100 ms slot: a pass that took 40 ms sleeps 60, and
                // one taking over 100 ms does not sleep.
                Thread.sleep(Math.max(0,
                        100 - (nowAfter.getTime() - now.getTime())));
            } catch (InterruptedException localInterruptedException) {
            }
        }
    }
}
