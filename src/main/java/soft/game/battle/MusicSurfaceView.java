/*
 * Surface that plays one asset through the game's shared MediaPlayer each time it is created,
 * attaching the picture only when GameData.hardMode is "Yes". After starting playback it hands
 * timing to a watcher thread kept in timingThread. Both outcomes, normal end and failure to open,
 * finish with the handler receiving videoNumber + 1; a failure also sets the title message first.
 */
package soft.game.battle;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays the asset named by GameData.videoFile. A MusicProgressTask decides when playback is over.
 */
final class MusicSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	boolean finished = false;
	int pollCount =0;
	final game owner;
	SurfaceHolder holder;
	/**
	 * volatile so the watcher, which compares this field with its own thread, sees the null
	 * written by surfaceDestroyed or a replacement thread.
	 */
	volatile Thread timingThread;
		
	public MusicSurfaceView(game gamein,Context context) {
		super(context);
		
		owner = gamein;
		holder = getHolder();
		holder.addCallback(this);
		// MediaPlayer display needs push-buffer surfaces on older Android releases; newer ones
		// ignore this setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		setFocusable(true); 
		setFocusableInTouchMode(true);
		
	}

	public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
	{
	}

	public final void surfaceCreated(SurfaceHolder holder)
	{
		// finished and pollCount are shared with the watcher thread. They are reset so a recreated
		// surface starts a fresh count.
		finished = false;
		pollCount = 0;
		//要播放的资源文件名
		String filename = GameData.videoFile;
	
		if( filename != ("") )
        {
        try
        {
    		// The player belongs to the game and is reused: created on first use, otherwise reset
    		// to idle so setDataSource may be called again.
    		if(owner.musicPlayer == null){
        		//供下面使用的放音对象
        		owner.musicPlayer = new MediaPlayer();
        	}else{
        		//重新设置为未初始化的对象
        		owner.musicPlayer.reset();
        		}
        	
        	owner.musicPlayer.setLooping(false);//是否可以循环

        	//取得资源文件
        	AssetFileDescriptor assetFile = owner.getAssets().openFd(GameData.videoFile);
        	owner.musicPlayer.setDataSource(assetFile.getFileDescriptor(),
                			       assetFile.getStartOffset(),
                			       assetFile.getLength());
        	
        	//关闭资源文件描述符
        	assetFile.close();
        	if(GameData.hardMode == "Yes"){
        		//在本视图上显示画面
        		owner.musicPlayer.setDisplay(this.holder);   
        		}
        	
        	// prepare blocks until the source is ready, and the watcher starts only after start,
        	// so its first getDuration comes from a prepared player.
        	owner.musicPlayer.prepare();//装载音乐播放
        	owner.musicPlayer.start();//音乐播放开始
        	timingThread = new Thread(new MusicProgressTask(this));  
        	timingThread.start();
        }
        catch (IOException ioexception)
        {
        	// Any I/O failure skips the watcher and sends videoNumber + 1 directly, so the game
        	// continues as if the video had ended.
        	GameData.titleText = TextTables.downloadMessages[20];
        	owner.gameState.videoPlaying = false;
        	Message msg = new Message();
        	msg.what = (owner.videoNumber +1);
        	owner.handler.sendMessage(msg);
        }
        }
	}

	public final void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
		// Only drops the reference; the watcher sees the change at its next loop check and exits,
		// while the player is left as it is.
		timingThread = null;
	}
		
}
