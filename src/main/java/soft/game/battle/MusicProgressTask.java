/*
 * Watcher thread for MusicSurfaceView playback that shares finished and pollCount with the view
 * and reads the player owned by the game. It stays alive only while the view's timingThread field
 * still refers to the running thread, so replacing or clearing that field ends it at the next
 * check. Whichever way playback ends, it clears videoPlaying so the game state knows the video is
 * over.
 */
package soft.game.battle;

import android.os.Message;

import java.util.Date;

/**
 * 音乐播放进度定时器 - 每秒检查一次音乐播放是否结束或超时
 */
final class MusicProgressTask implements Runnable {
        
        /**
         * Read and written both here and in the view's surfaceCreated, which resets pollCount and
         * finished for each new surface.
         */
        final MusicSurfaceView musicView;
        
        MusicProgressTask(MusicSurfaceView musicView) {
                super();
                this.musicView = musicView;             
        }

        /**
         * Polls about once a second. It stops when playback is near its end or after more than
         * videoTimeout polls. Either way it sends videoNumber + 1 to the handler, so videoNumber 1 gives
         * message 2.
         */
        public final void run() {               
                // Identity check: a new surface replaces timingThread and surfaceDestroyed sets it
                // null, so an older watcher exits at its next check.
                while (this.musicView.timingThread == Thread.currentThread()) {
                        Date now = new Date();                      	
                        // Counted on every pass, so it approximates elapsed seconds; only the
                        // timeout branch resets it.
                        this.musicView.pollCount++;     
       
                    	if(this.musicView.finished != true ){
                    		int position = this.musicView.owner.musicPlayer.getCurrentPosition();
                    		int duration = this.musicView.owner.musicPlayer.getDuration();
                    	
                    		// With a duration of 60000 ms, any position above 59900 counts as the
                    		// end.
                    		if(position > duration - 100){
                    			this.musicView.finished = true;
                    			this.musicView.owner.gameState.videoPlaying = false;
                    			Message msg = new Message();
                    			msg.what = (this.musicView.owner.videoNumber +1);
                    			this.musicView.owner.handler.sendMessage(msg);
                    			break;
                    		}else{
                    			// Because pollCount grows about once a second, videoTimeout works
                    			// as a limit of roughly that many seconds.
                    			if(this.musicView.pollCount > this.musicView.owner.videoTimeout){
                    				this.musicView.pollCount = 0;
                    				this.musicView.finished = true;
                    				this.musicView.owner.gameState.videoPlaying = false;
                    				Message msg = new Message();
                        			msg.what = (this.musicView.owner.videoNumber +1);
                        			this.musicView.owner.handler.sendMessage(msg);
                    				break;
                    			}
                    		}    
                    	}     
                    	
                        try {
                        	Date nowAfter = new Date();
                            Thread.sleep(Math.max(0,1000 - (nowAfter.getTime() - now.getTime())));
                            } catch (InterruptedException e) {
                            // An interrupted sleep reports like a failed load, with the message
                            // from downloadMessages[20] as title and videoNumber + 1 sent, but the
                            // loop does not break and keeps polling while timingThread is
                            // unchanged.
                            GameData.titleText = TextTables.downloadMessages[20];
                            this.musicView.owner.gameState.videoPlaying = false;
                			Message msg = new Message();
                			msg.what = (this.musicView.owner.videoNumber +1);
                			this.musicView.owner.handler.sendMessage(msg);
                            }
                }
        }
}
