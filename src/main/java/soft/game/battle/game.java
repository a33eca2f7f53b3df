/*
 * Runs the game's Android activity. onCreate builds a fullscreen window, loads sound effects,
 * reads the private settings file and derives the drawing scale, then creates the shared
 * GameMessage state, the surface views and a one-second timer. The logic later calls back here for
 * music, sounds, video, screenshots, save slots, and the fetching and unpacking of data packs.
 * Results and error texts pass mostly through static fields of GameData, BattleEngine and
 * BitmapCache rather than return values. Saves go to external storage when GameData.selectedIndex
 * is 1 and packs when GameData.scrollOffset is 1; otherwise the private files directory is used.
 * Input handlers only record touches and keys for the logic to act on.
 */
package soft.game.battle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import dalvik.system.VMRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Nearly every instance method dereferences gameState without a null check, so they may only run
 * after onCreate has built it. The static helpers depend only on GameData fields and storage
 * state.
 */
public class game extends Activity {
          
        /**
         * Set as the content view at the end of onCreate. It and videoView each receive this
         * activity for both constructor arguments.
         */
        GameSurfaceView gameView;
        /**
         * Built in onCreate alongside gameView, but this class never passes it to setContentView.
         */
        MusicSurfaceView videoView;
        /**
         * Created in onCreate after the layout is computed. Its screenBitmap also serves as the
         * monitor this class holds whenever it recycles shared bitmaps.
         */
        GameMessage gameState = null;//游戏主体
        
        
        /**
         * Set by updateScreenLayout and read by onTouchEvent to mirror touches in rotated mode.
         * The larger of the two target sides always lands here, whatever the orientation.
         */
        private int screenLongSide = 0;//屏幕长边,实际屏幕边界
        private int screenShortSide = 0;//屏幕短边,实际屏幕边界
        /**
         * Nonzero only after the widescreen branch of updateScreenLayout shrinks the short side
         * below the available height. onTouchEvent subtracts it from the raw Y in rotated mode.
         */
        private int screenOffset = 0;//屏幕偏移
        
        /**
         * Both monitors exist only to make the UI thread wait up to 50 ms after input events. They
         * are private and nothing calls notify on them, so each wait runs to its timeout unless
         * interrupted.
         */
        private Object touchLock = null;
        private Object keyLock = null;

        /**
         * Rebuilt in onCreate from the parsed settings as nineteen values plus two zeros, each
         * followed by a space. It stays empty when the settings file is missing.
         */
        public String configString = "";//config.ini配置文件内容字符串
        /**
         * Indexed by GameData.hitCount. onCreate fills entries 1 and 2 with hex text, and the data
         * package loaders decrypt an entry once and then null it.
         */
        private String[] packData = new String[10];//保存数据包数据的数组
        /**
         * Decrypted form of packData. It is filled lazily on first use of an index and then kept,
         * so a given pack index is decrypted at most once per process.
         */
        private String[] packCache = new String[10];//保存全部数据包解密缓存
        
        /**
         * Filled from six positional key=value pairs, either by fetchServerConfig from the server
         * or by loadPackage from the bundled config asset. Only the text after the first '=' is
         * kept; the key text is ignored. Index 2 names the patch pack and index 3 holds its
         * version, which is compared with GameData.counter. Indexes 4 and 5 are parsed and stored
         * plus one into GameData.experience.
         */
        String[] serverFields = new String[10];//保存服务器配置信息

        //SoundPool var declares
        SoundPool soundPool;
        /**
         * Maps the game's sound numbers 1 to 27 to SoundPool load ids. The map is raw, so
         * playSound casts each value back to Integer.
         */
        HashMap soundIds;
        //MP3 var
        MediaPlayer musicPlayer;//定义媒体播放
        private android.media.AudioManager audioManager = null;//用于音量控制;Background Music Volume
        /**
         * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
         */
        private BatteryReceiver batteryReceiver = null;//电池状态信息接收

        int videoNumber = 0;
        /**
         * playVideo sets this to 35 for video 1 and 80 for video 2. Any other video keeps whatever
         * value was left, starting from 30.
         */
        int videoTimeout = 30;
        /**
         * Records that onPause stopped an active PackageExtractor, so that onResume can set it
         * active again.
         */
        boolean resumeExtraction = false;
        /**
         * Last track handed to playMusic while music was on. stopMusic leaves it intact, so
         * onResume restarts the same track from its beginning.
         */
        int musicTrack = 0;
        /**
         * Loaded from settings token 17 and passed to BattleEngine.showResult. A successful
         * purchase result replaces it with BattleEngine.computeKey.
         */
        int savedIndex = 0;

        /**
         * Pack file name chosen by downloadPack or loadPackage. downloadPack clears it first and
         * treats an empty value as nothing to fetch.
         */
        String packName = "";
       
        
        // Need handler for callbacks to the UI thread
        Handler handler = new GameHandler(this);
        
        //Create Timer and Task
        private TimerTask tickTask = new GameTimerTask(this);
         
        /**
         * Writes a capture to the game folder on external storage. The name is the prefix plus
         * year, month and day, a dash, then hour, minute and second, so two captures within the
         * same second overwrite each other. Callers run ensureSdDirectory first; nothing here
         * checks the mount. The name is built before any file work, so it is returned even when
         * writing fails. Failures are swallowed and leave captureState and titleText untouched.
         */
        private String saveTimedBitmapSd(String prefix, String format, Bitmap bitmap) {
                Time now = new Time();//获取本地时间，使用Time来读取事件；
                now.setToNow();
                
                int year = now.year;//年
                // Time.month counts from 0, so one is added to give 1 to 12.
                int month = now.month + 1;//月
                int day = now.monthDay;//日
                int hour = now.hour;//时
                int minute = now.minute;//分
                int second = now.second;//秒

                // Each part is padded to two digits so that names sort in time order. For example,
                // month 3, day 5 and 9:07:03 give the segment 0305-090703.
                String monthStr = month<10 ? "0" + month : ""+month;
                String dayStr = day<10 ? "0" + day : ""+day;
                String hourStr = hour<10 ? "0" + hour : ""+hour;
                String minStr = minute<10 ? "0" + minute : ""+minute;
                String secStr = second<10 ? "0" + second : ""+second;

                String filename = null;
                try {
                        //打开输出流将图片数据填入文件中
                        filename = prefix
                                +year
                                +monthStr
                                +dayStr
                                +"-"+hourStr
                                +minStr
                                +secStr
                                +"."+format;
                        File sdCardFile = Environment.getExternalStorageDirectory();
                        //宿主机Sd card 名称
                        String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
                        String filePath = SdCardName + File.separator + "zz-soft/game/xlcs" + "/" + filename;
                        File f = new File(filePath);
                        // createNewFile does nothing when the file already exists; the stream
                        // opened next then truncates it.
                        f.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(f); 
                        // PNG output is lossless; JPEG output uses quality 88.
                        if (format == "png")
                        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut); 
                        else
                        	bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fOut); 
                        fOut.flush(); 
                        fOut.close();
                        // These two fields change only after the file has been flushed and closed
                        // without an exception.
                        gameState.captureState = 0;//截图完毕提示显示
                        GameData.titleText = "屏幕截图完成！存放目录:"+filePath;
                } catch (FileNotFoundException e) {
                } catch(IOException e2) {
                }
                return filename;//返回存储结果的名称
        }
        
        /**
         * Loads a slot thumbnail by the name stored as the first field of a save. It reads from
         * the game folder on external storage when saves live there, otherwise from the private
         * files path in GameData.statusText. Open failures are thrown to the caller, which catches
         * them per slot.
         */
        private static Bitmap loadBitmap(String filename) throws IOException {
        	InputStream is = null;
        	if (GameData.selectedIndex == 1) {
        		String filePath = null;
        		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        			File sdCardFile = Environment.getExternalStorageDirectory();
                    //宿主机Sd card 名称
                    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
                    filePath = SdCardName + File.separator + "zz-soft/game/xlcs" + "/" + filename;
        		}
            	is = new FileInputStream(filePath);
            } else {
            	is = new FileInputStream(GameData.statusText+""+filename);
            }
        	 
            // BitmapFactory returns null for data it cannot decode, so an unreadable thumbnail
            // leaves the slot without a picture instead of failing.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        }
        
        /**
         * Same time-stamped naming as saveTimedBitmapSd, but the file goes through openFileOutput
         * into the app's private files, which works without external storage.
         */
        private String saveTimedBitmapInternal(String prefix, String format, Bitmap bitmap) {
                Time now = new Time();//获取本地时间，使用Time来读取事件；
                now.setToNow();
                
                int year = now.year;//年
                int month = now.month + 1;//月
                int day = now.monthDay;//日
                int hour = now.hour;//时
                int minute = now.minute;//分
                int second = now.second;//秒

                String monthStr = month<10 ? "0" + month : ""+month;
                String dayStr = day<10 ? "0" + day : ""+day;
                String hourStr = hour<10 ? "0" + hour : ""+hour;
                String minStr = minute<10 ? "0" + minute : ""+minute;
                String secStr = second<10 ? "0" + second : ""+second;

                String filename = null;
                try {
                        //打开输出流将图片数据填入文件中
                        filename = prefix
                                        +year
                                        +monthStr
                                        +dayStr
                                        +"-"+hourStr
                                        +minStr
                                        +secStr
                                        +"."+format;
                        // openFileOutput creates or truncates the file in the private files
                        // directory; the name must contain no path separator.
                        FileOutputStream fOut = openFileOutput(filename,
                                        Context.MODE_PRIVATE);
                        if (format == "png")
	                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut); 
                        else
	                        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fOut);
                        fOut.flush(); 
                        fOut.close();
                        gameState.captureState = 0;//截图完毕提示显示
                        GameData.titleText = "屏幕截图完成！存放目录:"+"系统/data/data/zz.soft.game.xlcs/files/"+filename;//放在data/data文件夹内,不受SD卡影响
                } catch (FileNotFoundException e) {
                } catch(IOException e2) {
                }
                return filename;//返回存储结果的名称
        }
        
        /**
         * Writes one autosave text to the Auto folder, either on external storage or under
         * GameData.statusText, overwriting any earlier file of that name. quickSave passes the
         * rotating number 1 to 30 as the name. Failures are swallowed.
         */
        private static void writeAutoFile(String name, String value){ 
        	try {
        		String filePath = "";
        		if (GameData.selectedIndex == 1) {
                    filePath = "/sdcard/zz-soft/game/xlcs/Auto";
        		} else {
        			filePath = GameData.statusText+"/Auto";
        		}
        		filePath = filePath+"/"+name;
                File f = new File(filePath);
                if (!f.exists()) {
                        f.createNewFile();
                }
            FileOutputStream fOut = new FileOutputStream(f); 
            fOut.write(value.getBytes()); 
                fOut.close();
        } catch (FileNotFoundException e) {
        } catch(IOException e2) {
        }
        }
        
        // The logic thread's ways to the music, the sound effects and the video.
        static void playMusic(game owner, int which) { owner.playMusic(which); }
        static void playSound(game owner, int soundId) { owner.playSound(soundId); }
        static void playVideo(game owner, int which) { owner.playVideo(which); }

        /**
         * Plays a loaded effect only while GameData.soundEffectsOn is 1, at normal rate, priority
         * 1 and with no loop.
         */
        private void playSound(int soundId) {
        	if (GameData.soundEffectsOn == 1) {
        		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        		// Effects are scaled by the music stream's current level. For example, level 9 of
        		// a maximum 15 gives 0.6 on both channels.
        		float volume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        		// An id outside 1 to 27 finds no map entry, and unboxing the null result throws
        		// NullPointerException.
        		soundPool.play((Integer) soundIds.get(soundId), volume, volume, 1, 0, 1.0f);
        	}
        }
        
        /**
         * Stores a save thumbnail under a fixed name with no time stamp, so saving to the same
         * slot again replaces its picture. As with the other savers, the name is returned even if
         * writing failed, and saveGame uses that return value to clear its saving flag.
         */
        private static String saveBitmapSd(String name, String format, Bitmap bitmap) {
                String filename = null;
                try {
                        filename = name+"."+format;
                        File sdCardFile = Environment.getExternalStorageDirectory();
                        String SdCardName = sdCardFile.getParent() + "/"
                                        + sdCardFile.getName();
                        String filePath = SdCardName + File.separator + "zz-soft/game/xlcs" + "/" + filename;
                        File f = new File(filePath);
                        f.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(f); 
                        if (format == "png")
                        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut); 
                        else
                        	bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fOut); 
                        fOut.flush(); 
                        fOut.close(); 
                } catch (FileNotFoundException e) {
                } catch(IOException e2) {
                }
                return filename;
        }

        /**
         * Loads Music/bgs<which>.mp3 from the assets into one reused MediaPlayer and starts it.
         * Nothing happens while GameData.musicOn is not 1. A missing asset or an I/O failure is
         * swallowed, leaving the player silent.
         */
        private void playMusic(int which) {
                if (GameData.musicOn == 1) {
                	String filename = "Music/bgs" + which + ".mp3";
                	if (filename == "") 
                		return;
                	
                	// The track is recorded before loading, so onResume retries it even when
                	// loading fails.
                	musicTrack = which;
                        try {
                            if (musicPlayer == null) { // 如果为空，就新建
                                musicPlayer = new MediaPlayer();
                            } else {
                                    // reset returns an existing player to the idle state, which is
                                    // the only state in which setDataSource is accepted.
                                    musicPlayer.reset(); // 如果已经有了实例，就重置
                            }
                            // Track 13 plays once; every other track loops.
                            if (which == 13) 
                            	musicPlayer.setLooping(false);
                            else 
                            	musicPlayer.setLooping(true);

                            // 读入一个AssetFileDescriptor对象
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            // 设置数据源
                            musicPlayer.setDataSource(afd.getFileDescriptor(),
                                            afd.getStartOffset(),
                                            afd.getLength());
                            // The descriptor is closed once setDataSource has received the offset
                            // and length that locate the track inside the package. openFd only
                            // works for assets stored uncompressed.
                            afd.close();
                            // 设置Volume
                            musicPlayer.setVolume(100, 100);
                            // prepare runs synchronously and blocks the calling thread until the
                            // track is ready to start.
                            musicPlayer.prepare();
                            musicPlayer.start();
                    } catch (IOException e) {
                    }
                }
        }
        
        /**
         * Downloads the server configuration text and fills serverFields from its first six
         * ';'-separated key=value entries. For example, "a=x.dat;b=3;c=y.dat;d=1;e=40;f=5" yields
         * x.dat, 3, y.dat, 1, 40 and 5. It returns false, with a network error text in
         * GameData.titleText, on a status other than 200 or 206, on an I/O failure, or when there
         * are fewer than six entries. An entry without '=' can leave the fields before it already
         * replaced. Other unchecked exceptions are not caught here.
         */
        private boolean fetchServerConfig(String url) { 
	        boolean fetched = false;
	        try { 
	                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
	                conn.setAllowUserInteraction(true);
	                conn.setDoInput(true);
	                conn.setConnectTimeout(5000);
	        		conn.setRequestMethod("GET"); 
	        		conn.setRequestProperty("accept", "*/*");
	        		conn.setRequestProperty("Accept-Language", "zh-CN");
	        		conn.setRequestProperty("X-Online-Host","www.game-studio.example");
	        		conn.setRequestProperty("User-Agent","game-studio");
	        		conn.setRequestProperty("Proxy-Connection", "keep-alive");
	                conn.connect();
	                
	                // Both 200 and 206 count as success.
	                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
	                	GameData.titleText = "网络连接错误,请检查网络连接状态或尝试稍后重新连接.";
	                	return false;
	                }

	        		InputStream is = conn.getInputStream();
			        StringBuffer buffer = new StringBuffer();
			        BufferedReader reader = null;
			        try {
				        reader = new BufferedReader(new InputStreamReader(is));
				        String inputLine = null;
				        // readLine drops line breaks, so a body spread over several lines is
				        // joined into one string before splitting.
				        while ((inputLine = reader.readLine()) != null) {
				                buffer.append(inputLine);
				        }
			        } catch (Exception e) {
			        } finally {
			                try {
			                        reader.close();
			                } catch (IOException e) {
			                }
			        }

			        String ret = buffer.toString();
			        if (ret != null) {
	                	// A limit of -1 keeps trailing empty pieces, so a value left empty still
	                	// occupies its position.
	                	String[] sArray = ret.split(";", -1);
	      	        	String[] pkgArr = sArray[0].split("=", -1);
	      	        	String[] vrArr = sArray[1].split("=", -1);
	      	        	String[] pkArr = sArray[2].split("=", -1);
	      	        	String[] vkArr = sArray[3].split("=", -1);
	      	        	String[] psArr = sArray[4].split("=", -1);
	      	        	String[] vsArr = sArray[5].split("=", -1);
	      	        	serverFields[0] = pkgArr[1];//数据包文件名信息
	      	        	serverFields[1] = vrArr[1];//最新版本代码信息
	      	        	serverFields[2] = pkArr[1];
	      	        	serverFields[3] = vkArr[1];
	      	        	serverFields[4] = psArr[1];
	      	        	serverFields[5] = vsArr[1];
			        }
	        	// Reached only after all six fields were assigned; a status error returns earlier.
	        	fetched = true;
	        } catch (FileNotFoundException e1) {
		    	GameData.titleText = "网络连接错误,请检查网络连接状态或尝试稍后重新连接.";
		    	fetched = false;
	        } catch (IOException e2) {
	    	    GameData.titleText = "网络连接错误,请检查网络连接状态或尝试稍后重新连接.";
	            fetched = false;
	        } catch (ArrayIndexOutOfBoundsException e3) {
	    	    GameData.titleText = "网络连接错误,请检查网络连接状态或尝试稍后重新连接.";
	            fetched = false;
	        }
	        return fetched;
        }
        
        /**
         * Plays nothing itself. It sets the timeout, flags gameState.videoPlaying, stops the music
         * and frees the map and message bitmaps. It then publishes the asset name
         * Video/xlcs<which>.dat in GameData.videoFile for the playing side to read. Always returns
         * true.
         */
        private boolean playVideo(int which) {
        	if (which == 1)
        		videoTimeout = 35;
        	else if (which == 2)
        		videoTimeout = 80;
        	String filename = "Video/xlcs" + which + ".dat";
        	gameState.videoPlaying = true;
        	stopMusic();
        	// Every bitmap recycle in this class is guarded by this same monitor, so these frees
        	// cannot interleave with the slot loaders' recycles.
        	synchronized (gameState.screenBitmap) {
        		BitmapCache.recycleMapBitmaps();
        		GameMessage.recycleBitmaps();
        	}
        	GameData.videoFile = filename;
        	return true;
        }
        
        /**
         * Picks a pack from serverFields and opens a resumable HTTP stream into a local file; the
         * transfer itself is left to whoever reads GameData.resourceStream. Returns 0 on success
         * or when the server reports the range already complete, 1 on an I/O failure, 2 on any
         * other bad status, and 3 when external storage is missing or no pack is needed. Callers
         * in this class ignore the result and follow GameData.queueTail instead. serverFields must
         * already be filled; a non-numeric version throws NumberFormatException out of this
         * method.
         */
        private int downloadPack(String filePath) {
        	if (GameData.scrollOffset == 1) {
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        GameData.titleText = "没有找到内存卡，请检查内存卡是否安装或与设备是否兼容或被占用!如不能解决请在系统设置里不启用内存卡";
                        return 3;
                }
            }
            try {
            	
            	packName = "";
            	// A full pack wins when the server version differs from GameData.baseCount; only
            	// when the versions are equal is the patch version compared with GameData.counter.
            	// Example: baseCount 3, counter 1 and server values 3 and 2 select the patch name
            	// serverFields[2] and set experience to serverFields[5] plus one.
            	int packVersion = Integer.parseInt(serverFields[1]);
	        	int patchVersion = Integer.parseInt(serverFields[3]);
	        	if (packVersion != GameData.baseCount) {
		            packName = serverFields[0];
		        	GameData.experience = Integer.parseInt(serverFields[4]) + 1;
	        	} else if (patchVersion != GameData.counter) {//升级部分判断
		            packName = serverFields[2];
		        	GameData.experience = Integer.parseInt(serverFields[5]) + 1;
	        	}
	        	
	        	// With both versions current, the full pack is still chosen when the
	        	// assets/Zzsoft/icon.png file is absent under filePath.
	        	if (packName == null || packName == "") {
	        		String iconFilePath = ""+filePath+"/assets/Zzsoft/icon.png";
	        		File iconFile = new File(iconFilePath);
	        		if (!iconFile.exists()) {
	        			packName = serverFields[0];
			        	GameData.experience = Integer.parseInt(serverFields[4]) + 1;
		        	}
	        	}
	        	
		        // Nothing to fetch; the message comes from the shared download text table.
		        if (packName == null || packName == "") {
		        	GameData.titleText = TextTables.downloadMessages[31];
		        	return 3;
	        	}

	            int offset = 0;//获取资源的当前文件结尾位置，作为文件操作的偏移量
	            File f = new File(filePath+"/"+packName);

	            // Resuming needs both versions unchanged, which happens only through the icon-file
	            // branch. After any version change the offset stays 0 and the old file is emptied
	            // below.
	            if (f.exists() && packVersion == GameData.baseCount && patchVersion == GameData.counter) {//看本地文件是否存在，存在则获取文件
	            	InputStream p = new FileInputStream(filePath+"/"+packName);
	            	// For a regular file, available returns the bytes from the start to the end,
	            	// which here is the file's length.
	            	offset = p.available();//获取文件长度（即 偏移量 ）
	                p.close();
	            } 
	          
	            URL url = new URL("http://down.game-studio.example/game/xlcs/"+packName);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            conn.setAllowUserInteraction(true);
	            conn.setDoInput(true);
	            conn.setConnectTimeout(5000);
	    		conn.setRequestMethod("GET"); 
	    		conn.setRequestProperty("accept", "*/*");
	    		conn.setRequestProperty("Accept-Language", "zh-CN");
	    		conn.setRequestProperty("X-Online-Host","www.game-studio.example");
	    		conn.setRequestProperty("User-Agent","game-studio");
	    		conn.setRequestProperty("Proxy-Connection", "keep-alive");
                // "bytes=N-" asks for everything from byte N onward; with N at 0 this is the whole
                // file.
                conn.setRequestProperty("RANGE", "bytes=" + offset + "-");//设置读取文件的偏移量
                conn.connect();

                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) { 
                	// 416 (Range Not Satisfiable) answers an offset at or beyond the end of the
                	// file. The local file is then taken as complete: queueTail becomes 4 and the
                	// file is not opened.
                	if (conn.getResponseCode() == 416) {
                		GameData.queueTail = 4;
                		return 0;
                	}
                	GameData.titleText = "网络连接错误,请检查网络连接状态或尝试稍后重新连接.";
                	GameData.queueTail = 3;
                	return 2;
                }
                GameData.lastKey = offset;
	            GameData.resourceStream = conn.getInputStream();
            	GameData.loadProgress = (offset + conn.getContentLength());//获取文件尺寸（即 偏移量 ＋ 剩余尺寸 ―>> 完整文件尺寸）
            	// Example: 10,000,000 bytes on disk plus 5,000,000 remaining give 15,000,000, and
            	// the integer division turns that into 14 MB.
            	gameState.downloadMb = GameData.loadProgress / 1024 / 1024;

            	GameData.saveFile = new RandomAccessFile(filePath+"/"+packName, "rw");//获取随机文件读写权限
            	// With an offset of 0, this empties the file before the new pack is written.
            	GameData.saveFile.setLength(offset);//截去旧版本文件多出的部分

	            GameData.saveFile.seek(offset);//定位读取文件的偏移量
	            
                // State 2 means the stream and the file are open. The back key in onKeyUp closes
                // both and moves the state to 3.
                GameData.queueTail = 2;
	        } catch (FileNotFoundException e1) {
                GameData.queueTail = 3;
                return 1;
	        } catch (IOException e2) {
        		GameData.queueTail = 3;
                return 1;
	        }
	        return 0;
        }
        
        /**
         * Private-storage counterpart of saveBitmapSd, with the same fixed name and the same
         * overwrite behaviour.
         */
        private String saveBitmapInternal(String name, String format, Bitmap bitmap) {
                String filename = null;
                try {
                        filename = name+"."+format;
                        FileOutputStream fOut = openFileOutput(filename,
                                        Context.MODE_PRIVATE);
                        if (format == "png")
	                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut); 
                        else
	                        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fOut);
                        fOut.flush(); 
                        fOut.close(); 
                } catch (FileNotFoundException e) {
                } catch(IOException e2) {
                }
                return filename;
        }
        
        /**
         * Sends one GET and looks only at the status code. The body is never read, errors are
         * swallowed, and the result is always an empty string.
         */
        private static String pingUrl(String url) {
                try {
                	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                	conn.setAllowUserInteraction(true);
                	conn.setDoInput(true);
                	conn.setConnectTimeout(5000);
        		    conn.setRequestMethod("GET"); 
        		    conn.setRequestProperty("accept", "*/*");
        		    conn.setRequestProperty("Accept-Language", "zh-CN");
        		    conn.setRequestProperty("X-Online-Host","www.game-studio.example");
        		    conn.setRequestProperty("User-Agent","game-studio");
        		    conn.setRequestProperty("Proxy-Connection", "keep-alive");
                    conn.connect();

                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    	conn.getResponseCode();
                    }
                } catch (FileNotFoundException e1) {
                } catch (IOException e2) {
                }
	        	return "";
        }
        
        /**
         * Drops every shared download reference and sets queueTail back to 0. It does not close
         * the stream or the file, so an open transfer must be closed first, as the back-key path
         * in onKeyUp does.
         */
        public static void resetDownloadState() {
	        GameData.resourceStream = null;//for restore download var
	        GameData.saveFile = null;//清空getFile的操作对象
	        GameData.loadProgress = 0;
	        GameData.lastKey = 0;
	        GameData.queueTail = 0;//初始化download thread指针,for restore download var
        }
        
        /**
         * The bar width is the music stream's level as a share of 170, using float division
         * because the maximum is a float. Level 5 of 15 gives 56 after truncation.
         */
        final void updateVolume() {
        	float audioMaxVolumn = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
    		GameData.volumeBarWidth = (int) (audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) / audioMaxVolumn * 170f);
        }
        
        /**
         * Releases the player completely and drops the reference, so the next playMusic builds a
         * new one. Does nothing when no player exists.
         */
        final void stopMusic() {
        	if (musicPlayer != null) {
	            musicPlayer.stop();//停止播放
	            musicPlayer.release();//释放资源
	            musicPlayer=null;
        	}
        }

        /**
         * Chooses the target resolution from GameData.configR: values 1 to 10 select fixed sizes,
         * and any other value uses the display size. It then derives the long and short sides and
         * BattleEngine's scale factors relative to an 800 by 480 base. A target that exceeds the
         * display on either axis falls back to the display size and clears BattleEngine.enabled.
         * configR and widescreen must be loaded first, which is why onCreate calls this after
         * reading the settings.
         */
        final void updateScreenLayout() {
               

                //取得窗口属性
                DisplayMetrics dpm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dpm); 

                int setW = 0;
                int setH = 0;
                if (GameData.configR == 1) {
                	setW = 320;
                	setH = 240;
                } else if (GameData.configR == 2) {
                	setW = 480;
                	setH = 270;
                } else if (GameData.configR == 3) {
                	setW = 480;
                	setH = 320;
                } else if (GameData.configR == 4) {
                	setW = 640;
                	setH = 480;
                } else if (GameData.configR == 5) {
                	setW = 800;
                	setH = 480;
                } else if (GameData.configR == 6) {
                	setW = 800;
                	setH = 600;
                } else if (GameData.configR == 7) {
                	setW = 854;
                	setH = 480;
                } else if (GameData.configR == 8) {
                	setW = 960;
                	setH = 640;
                } else if (GameData.configR == 9) {
                	setW = 1024;
                	setH = 600;
                } else if (GameData.configR == 10) {
                	setW = 1024;
                	setH = 768;
                } else {
                	//默认,适合所有
                	setW = dpm.widthPixels;
                	setH = dpm.heightPixels;
                }
                
                int dW = dpm.widthPixels;
                int dH = dpm.heightPixels;
                // The check is per axis in the display's current orientation. On a portrait 480 by
                // 800 display, the 800 by 480 setting therefore falls back to the display size.
                if (setW > dW || setH > dH) {
                        // 设置了一个比屏幕还大的分辨率
                        setW = dW;
                        setH = dH;
                        BattleEngine.enabled = false;
                } else {
                        //适应屏幕的分辨率,
                        BattleEngine.enabled = true;
                }

                // Storing long and short sides makes the scale independent of whether width or
                // height is the larger.
                if (setH > setW) {
                        screenLongSide = setH;
                        screenShortSide = setW;
                } else {
                        screenLongSide = setW;
                        screenShortSide = setH;
                }

                // The 800 by 480 base needs no scaling; every other size, including larger ones,
                // takes the branch below.
                if (screenLongSide == 800 && screenShortSide == 480) {
                        BattleEngine.selectedSlot = 0;
                        BattleEngine.scaleX = 1.0f;//放大缩小宽比例（地图拉伸）
                        BattleEngine.scaleY = 1.0f;
                        
                        BattleEngine.computeCenterOffsets();
                        BattleEngine.inverseScaleX = 1.0f;//绘制时目标分辨率限制
                        BattleEngine.inverseScaleY = 1.0f;//屏幕高比例
                } else {
                        if (GameData.widescreen == 1) {
                        	// Widescreen forces a 5:3 shape. The short side becomes 60 percent of
                        	// the long side, and any leftover height becomes the offset. For 960
                        	// by 640 this gives 576 and an offset of 64; for 854 by 480 it gives
                        	// 512, and the negative leftover is clamped to 0.
                        	int tempShortSide = (int)Math.floor(screenLongSide * 0.6);
                        	int tempOffset = screenShortSide - tempShortSide; 
                            screenShortSide = tempShortSide;
                            screenOffset = (tempOffset < 0) ? 0 : tempOffset;//如果拉伸，那么降到最底部
                        }
                        
                        BattleEngine.selectedSlot = 1;
                        // Example without widescreen: a 1024 by 600 target gives scaleX 1.28 and
                        // scaleY 1.25, with inverses 0.78125 and 0.8.
                        BattleEngine.scaleX = (float)screenLongSide / 800;
                        BattleEngine.scaleY = (float)screenShortSide / 480;
                        
                        BattleEngine.inverseScaleX = 800 / (float)screenLongSide;
                        BattleEngine.inverseScaleY = 480 / (float)screenShortSide;
                        BattleEngine.computeCenterOffsets();
                }
        }
        
        /**
         * Creates the game folder on external storage when it is mounted and returns true, even if
         * mkdirs fails. Otherwise it sets the missing-card text and returns false.
         */
        private static boolean ensureSdDirectory() {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {                        
                		File sdCardFile = Environment.getExternalStorageDirectory();
                		
                	    //宿主机Sd card 名称
                	    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
	
                	    //生成目标根目录文件夹
                        String SdFolderPath = SdCardName + File.separator + "zz-soft/game/xlcs";

                	    File folder = new File(SdFolderPath);
                	    
                	    //if is exist folder(目标目录是否存在)
                	    if (!folder.exists()) {
                	    	folder.mkdirs();
                	    }
                	    return true;
                } else {
            		GameData.titleText = "没有找到内存卡，请检查内存卡是否安装或与设备是否兼容或被占用!如不能解决请在系统设置里不启用内存卡";
                }
                return false;
        }
        
        /**
         * Creates the Auto folder for autosaves, on external storage or under GameData.statusText.
         * The private branch always returns true; only the external branch can fail, when the card
         * is not mounted.
         */
        private static boolean ensureAutoDirectory() {
        	if (GameData.selectedIndex == 1) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {                        
                        File sdCardFile = Environment.getExternalStorageDirectory();
                	    //宿主机Sd card 名称
                	    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
                        //生成目标根目录文件夹
                        String SdFolderPath = SdCardName + File.separator + "zz-soft/game/xlcs"
                                        + "/Auto";
                	    File folder = new File(SdFolderPath);
                	    //if is exist folder(目标目录是否存在)
                	    if (!folder.exists()) {
                	    	folder.mkdirs();
                	    }
                	    return true;
                } else {
            		GameData.titleText = "没有找到内存卡，请检查内存卡是否安装或与设备是否兼容或被占用!如不能解决请在系统设置里不启用内存卡";
                }
                return false;
        	} else {
        		String SdFolderPath = GameData.statusText+"/Auto";
            	File folder = new File(SdFolderPath);
            	//if is exist folder(目标目录是否存在)
            	if (!folder.exists()) {
            	    	folder.mkdirs();
            	}
            	return true;
        	}
        }
        
        /**
         * Free external space in whole megabytes, rounded down. For example, 20,000 free blocks of
         * 4,096 bytes are 81,920,000 bytes, reported as 78.
         */
        private static long getSdFreeMb() {
                 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                 
                 long blockSize = stat.getBlockSize();
                 
                 // block available size(in byte)
                 long availableBlocks = stat.getAvailableBlocks();
                 // Both factors are longs, so the product cannot overflow an int on large cards.
                 long df = availableBlocks * blockSize;
                 return df / 1024 / 1024;
        }
        
        /**
         * Same calculation for the internal data partition. Its result is checked against the 30
         * and 150 MB limits before unpacking or downloading to private storage.
         */
        private static long getSystemFreeMb() {
                 File sysFile = Environment.getDataDirectory();
                 StatFs stat = new StatFs(sysFile.getPath());
                 
                 //block size (in bytes)
                 long blockSize = stat.getBlockSize();
                 
                 //block available size (in byte)
                 long availableBlocks = stat.getAvailableBlocks();
                 
                 long df = availableBlocks * blockSize;
                 
                 return df / 1024 / 1024;
        }
        
        /**
         * Decodes the joystick image only when BitmapCache has none. Under low memory the image is
         * freed at once and left null, so a later call tries again.
         */
        public final void loadJoystickBitmap() {
        	if (BitmapCache.joystickBitmap == null) {
	        	BitmapCache.joystickBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.joystick);
	        	if (gameState.isLowMemory() && !BitmapCache.joystickBitmap.isRecycled()) {
		            BitmapCache.joystickBitmap.recycle();
		            BitmapCache.joystickBitmap=null;
	        	}
        	}
        }
        
        /**
         * Key state 2 raises and 1 lowers the music stream by one step and shows the system volume
         * panel. Any other value only refreshes the bar width.
         */
        public final void adjustVolume(int keyState) {
	    	if (keyState == 2) //volume+
	    		audioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,android.media.AudioManager.ADJUST_RAISE,android.media.AudioManager.FLAG_SHOW_UI);
	    	else if (keyState == 1) //volume-
	    		audioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,android.media.AudioManager.ADJUST_LOWER,android.media.AudioManager.FLAG_SHOW_UI);
	    	updateVolume();
	    }
        
        //Resource manage
        public final void loadPackage(String filename) {
	        // Starts unpacking a data pack into external or private storage, chosen by
	        // GameData.scrollOffset. With packSource 0 the named file already in that folder is
	        // opened. Otherwise the bundled config.ini asset (not the private settings file of the
	        // same name) supplies serverFields, and the pack it names is opened once 30 MB are
	        // free. lastEvent is reset first, and every failure, including a malformed asset, is
	        // swallowed.
	        GameData.lastEvent = 0;
	        if (filename == null || filename == "") {
	        	return;
	        }
	        PackageExtractor.entryCount = 0;
	        // One read fills at most 2048 chars, and new String keeps the whole array. Unread
	        // positions therefore stay '\0' and land in the piece after the last ';'.
	        char[] tmp = new char[1024*2];
	        
	        if (GameData.scrollOffset == 1) {
                //All data use SD card.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {                        
                        File sdCardFile = Environment.getExternalStorageDirectory();
                	    //宿主机Sd card 名称
                	    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
                       
                        //生成目标根目录文件夹
                        String SdFolderPath = SdCardName + File.separator + "zz-soft/game/xlcs";
                        
                        InputStream istr = null;
                    	try {
		                    if (GameData.packSource == 0) {
		                    	PackageExtractor.open(getResources(), SdFolderPath + "/" + filename, SdFolderPath);
		                    } else {
		                    	istr = getAssets().open("config.ini");
		                        //InputStreamReader --->char----> InputStream -----> stringBuffer. 
		                        InputStreamReader isr = new InputStreamReader(istr );
		                        isr.read(tmp);
		                        String confiStr = new String(tmp);
		                        if (confiStr.length() > 0) {
		                        	String[] sArray = confiStr.split(";", -1);
		      	        	        String[] pkgArr = sArray[0].split("=", -1);
		      	        	        String[] vrArr = sArray[1].split("=", -1);
		      	        	        String[] pkArr = sArray[2].split("=", -1);
		      	        	        String[] vkArr = sArray[3].split("=", -1);
		      	        	        String[] psArr = sArray[4].split("=", -1);
		      	        	        String[] vsArr = sArray[5].split("=", -1);
		      	        	        serverFields[0] = pkgArr[1];//数据包文件名信息
		      	        	        serverFields[1] = vrArr[1];//最新代码信息
		      	        	        serverFields[2] = pkArr[1];
		      	        	        serverFields[3] = vkArr[1];
		      	        	        serverFields[4] = psArr[1];
		      	        	        serverFields[5] = vsArr[1];
		      	        	        
		      	        	        if (getSdFreeMb() >= 30) {
		      	        	        	if (ensureSdDirectory()) {
		      	        	        		packName = serverFields[0];
		      	        	        		GameData.experience = Integer.parseInt(serverFields[4]) + 1;
		      	        	        		// Here PackageExtractor receives the bare pack name
		      	        	        		// rather than a full path, unlike the packSource 0
		      	        	        		// call.
		      	        	        		PackageExtractor.open(getResources(), packName, SdFolderPath);
		      	        	        	}
		      	        	        } else {
		      	        	        	GameData.lastEvent = 0;
		      	        	        	GameData.titleText = "SD卡可用空间不足. [<30MB]";
		      	        	        }
		                        }
		                    }
	                    } catch (Exception e) { 
	                    	
	                    }
                } else {
            		GameData.titleText = "没有找到内存卡，请检查内存卡是否安装或与设备是否兼容或被占用!如不能解决请在系统设置里不启用内存卡";
                }
	        } else {
		        InputStream istr = null;
            	try {
	                if (GameData.packSource == 0) {
	                	PackageExtractor.open(getResources(), getFilesDir().getPath() + "/" +filename, getFilesDir().getPath());
	                } else {
	                	istr = getAssets().open("config.ini");

	                	//InputStreamReader --->char----> InputStream -----> stringBuffer. 
	                    InputStreamReader isr = new InputStreamReader(istr );
	                    isr.read(tmp);
	                    String confiStr = new String(tmp);
	                    if (confiStr.length() > 0) {
	                    	String[] sArray = confiStr.split(";", -1);
	  	        	        String[] pkgArr = sArray[0].split("=", -1);
	  	        	        String[] vrArr = sArray[1].split("=", -1);
	  	        	        String[] pkArr = sArray[2].split("=", -1);
	  	        	        String[] vkArr = sArray[3].split("=", -1);
	  	        	        String[] psArr = sArray[4].split("=", -1);
	  	        	        String[] vsArr = sArray[5].split("=", -1);
	  	        	        serverFields[0] = pkgArr[1];//数据包文件名信息
	  	        	        serverFields[1] = vrArr[1];//最新代码信息
	  	        	        serverFields[2] = pkArr[1];
	  	        	        serverFields[3] = vkArr[1];
	  	        	        serverFields[4] = psArr[1];
	  	        	        serverFields[5] = vsArr[1];
	  	        	        
	                        // This branch checks free space before naming the pack, so on low
	                        // space packName and experience keep their earlier values.
	                        if (getSystemFreeMb() < 30) {
	                        	GameData.titleText = "系统可用空间不足.<系统设置>里勾选读取SD卡上的资源文件将数据包文件存放在SD卡. [<30MB]";
	                        } else {
	        	        	    packName = serverFields[0];
		        	        	GameData.experience = Integer.parseInt(serverFields[4]) + 1;
	                        	PackageExtractor.open(getResources(), packName, getFilesDir().getPath());
	                        }
	                    }
	                } 
            	} catch (Exception e) {
            	}
	        }
        }
        
        /**
         * Writes the text with the platform default charset into a private file, replacing any
         * earlier contents. Failures are swallowed.
         */
        public final void writeInternalFile(String filename, String contents) {
            	try
        		{
        			FileOutputStream fout = openFileOutput(filename,MODE_PRIVATE);
        			  OutputStreamWriter osw = new OutputStreamWriter(fout);
        			  osw.write(contents);
        			  osw.flush();
        			  osw.close();
        		}
        		catch (FileNotFoundException e)
        		{
        		}
        		catch (IOException e)
                {
                }
        }
        
        /**
         * Renders the current screen into gameState.screenBitmap and saves it as JPEG when
         * GameData.jpegImages is 1, PNG otherwise. saving stays true while the picture is written
         * and is cleared afterward, since the save helpers always return a name. When the external
         * folder cannot be made, nothing is rendered and only the missing-card text is set.
         */
        public final void saveScreenshot() {
        	String format = "";
            if (GameData.jpegImages == 1)
	            format = "jpg";
            else
	            format = "png";
        	String screenShotFile = "";
        	if (GameData.selectedIndex == 1) {
	            if (ensureSdDirectory()) {
	            	gameState.saving = true;
                	gameState.renderScreen(GameData.cursorIndex);
                	screenShotFile = saveTimedBitmapSd("S", format, gameState.screenBitmap);
	            	if (screenShotFile != null)
	                	gameState.saving = false;
	            }
        	} else {
        		gameState.saving = true;
            	gameState.renderScreen(GameData.cursorIndex);
            	screenShotFile = saveTimedBitmapInternal("S", format, gameState.screenBitmap);
            	if (screenShotFile != null)
                	gameState.saving = false;
        	}
        }
        
        /**
         * Opens raw resource data1 to data18 by part and reads its lines into
         * GameData.dialogLines, ten per row for at most eight rows. It calls
         * GameData.loadStage(part) only if reading succeeded. Any other part leaves box null, and
         * wrapping it throws a NullPointerException that is not caught. The grid is sized from
         * BitmapCache.mapHeight and mapWidth, so those must be at least 8 and 10.
         */
        public final void loadDataResource(int part) {
	        InputStream box = null;
	        if (part == 1) {
		        box = this.getResources().openRawResource(R.raw.data1);
	        } else if (part == 2) {
	        	box = this.getResources().openRawResource(R.raw.data2);
	        } else if (part == 3) {
		        box = this.getResources().openRawResource(R.raw.data3);
	        } else if (part == 4) {
		        box = this.getResources().openRawResource(R.raw.data4);
	        } else if (part == 5) {
		        box = this.getResources().openRawResource(R.raw.data5);
	        } else if (part == 6) {
		        box = this.getResources().openRawResource(R.raw.data6);
	        } else if (part == 7) {
		        box = this.getResources().openRawResource(R.raw.data7);
	        } else if (part == 8) {
		        box = this.getResources().openRawResource(R.raw.data8);
	        } else if (part == 9) {
	        	box = this.getResources().openRawResource(R.raw.data9);
	        } else if (part == 10) {
	        	box = this.getResources().openRawResource(R.raw.data10);
	        } else if (part == 11) {
	        	box = this.getResources().openRawResource(R.raw.data11);
	        } else if (part == 12) {
	        	box = this.getResources().openRawResource(R.raw.data12);
	        } else if (part == 13) {
	        	box = this.getResources().openRawResource(R.raw.data13);
	        } else if (part == 14) {
	        	box = this.getResources().openRawResource(R.raw.data14);
	        } else if (part == 15) {
	        	box = this.getResources().openRawResource(R.raw.data15);
	        } else if (part == 16) {
	        	box = this.getResources().openRawResource(R.raw.data16);
	        } else if (part == 17) {
	        	box = this.getResources().openRawResource(R.raw.data17);
	        } else if (part == 18) {
	        	box = this.getResources().openRawResource(R.raw.data18);
	        }
	        
	        try {
            	// The reader buffer holds 81,960 chars.
            	BufferedReader reader = new BufferedReader(new InputStreamReader(box), 20490*4);
            	String inputLine = "";
            	GameData.dialogLines = null;
            	GameData.dialogLines = new String[BitmapCache.mapHeight][BitmapCache.mapWidth];
            	
        		int lineCount = 0;
        		int stringCount = 0;
            	// Example: 25 lines fill rows 0 and 1 and the first five entries of row 2. Reading
            	// stops after the 80th line.
            	while((inputLine = reader.readLine()) != null) {
        	        GameData.dialogLines[lineCount][stringCount] = inputLine;
            		stringCount++;
            		if (stringCount > 9) {
            			stringCount = 0;
            			lineCount++;
            			// 最多读取8组，每组10行
            			if (lineCount > 7)
            				break;
            		}
            	}
            	
            	reader.close();
		        box.close();
		        box = null;
		        
		        // Only reached when every read and close succeeded; an IOException skips the stage
		        // load.
		        GameData.loadStage(part);
    		} catch (IOException e) {
    		}
        }
        
        /**
         * Writes a manual save for slot GameData.zoomLevel, clamped to the range 1 to
         * GameData.cacheSize. It first saves the slot thumbnail A<slot> from
         * BitmapCache.overlayBitmap. It then writes save<slot>.dat, holding the thumbnail name,
         * map, scroll X and Y, time stamp, encoded state and encoded units, each followed by ';'.
         * The trailing ';' keeps the '\0' padding that readers see after the text out of the units
         * field. busy is set for the whole call and cleared on every path.
         */
        public final void saveGame() {
	        gameState.busy = true;
           
	        if (GameData.zoomLevel <= 0)
	        	GameData.zoomLevel = 1;
	        else if (GameData.zoomLevel > GameData.cacheSize)
	        	GameData.zoomLevel = GameData.cacheSize;
	            
	        String format = "";
	        String overlayFile = null;
	        if (GameData.jpegImages == 1)
	            format = "jpg";
	        else
	            format = "png";
	        if (GameData.selectedIndex == 1) {
	            if (ensureSdDirectory()) {
	            	gameState.saving = true;
		            overlayFile = saveBitmapSd("A"+GameData.zoomLevel, format, BitmapCache.overlayBitmap);
		            if (overlayFile != null) {
		                gameState.saving = false;
		            }
	            }
	        } else {
	        	gameState.saving = true;
		        if (BitmapCache.overlayBitmap != null) {
	        	     overlayFile = saveBitmapInternal("A"+GameData.zoomLevel, format, BitmapCache.overlayBitmap);
	        	     if (overlayFile != null) {
	        	    	 gameState.saving = false;
	        	     }
		        } else {
		        	gameState.saving = false;
		        }
	        }
	        StringBuffer buffer = new StringBuffer();
	        // The units text is GameData.mapNames[0] through [defaultSpeed], each followed by '|'.
	        for (int s = 0; s <= GameData.defaultSpeed; s++) {
            	buffer.append(GameData.mapNames[s]+"|");
            }
	        //form data open
			String unitsStr = null;
			String stateStr = null;
			// currentUnit is 1-based; a value of 0 throws here, outside the try below.
			boolean awaitingCommand = BattleEngine.unitData[BattleEngine.currentUnit-1][14] == 1;
            try {
			    if (gameState.packKey != null) {
    		        int seedLen = gameState.packKey.length();
				    if (seedLen > 0) {
    		            // The codec receives only the length of gameState.packKey. With no key, or
    		            // an empty one, nothing is encoded and no save file is written.
    		            unitsStr = DataCodec.packCoordinates(buffer.toString(),seedLen);
	                    // Field order matters. loadGame reads indices 0 to 10 back into
	                    // BattleEngine.setSavedState and indices 11 to 50 into slotStates, ten
	                    // rows of four. Scroll positions are stored as absolute values, and the
	                    // awaiting flag as 1 or 0.
	                    stateStr = DataCodec.packIndices(GameData.mapNumber + "|" + Math.abs(BattleEngine.scrollX) + "|" + Math.abs(BattleEngine.scrollY) + "|" + BattleEngine.currentUnit +"|" + GameData.textLength +"|" + GameData.targetIndex +"|" + GameData.queueHead +"|" + (awaitingCommand?1:0)  + "|"+ BattleEngine.cursorX +"|"+ BattleEngine.cursorY+"|"+BattleEngine.endIndex + "|"+GameData.slotStates[0][0] + "|"+GameData.slotStates[0][1]+ "|"+GameData.slotStates[0][2]+ "|"+GameData.slotStates[0][3] + "|"+GameData.slotStates[1][0] + "|"+GameData.slotStates[1][1]+ "|"+GameData.slotStates[1][2]+ "|"+GameData.slotStates[1][3]+ "|"+GameData.slotStates[2][0] + "|"+GameData.slotStates[2][1]+ "|"+GameData.slotStates[2][2]+ "|"+GameData.slotStates[2][3] + "|"+GameData.slotStates[3][0] + "|"+GameData.slotStates[3][1]+ "|"+GameData.slotStates[3][2]+ "|"+GameData.slotStates[3][3] + "|"+GameData.slotStates[4][0] + "|"+GameData.slotStates[4][1]+ "|"+GameData.slotStates[4][2]+ "|"+GameData.slotStates[4][3] + "|"+GameData.slotStates[5][0] + "|"+GameData.slotStates[5][1]+ "|"+GameData.slotStates[5][2]+ "|"+GameData.slotStates[5][3] + "|"+GameData.slotStates[6][0] + "|"+GameData.slotStates[6][1]+ "|"+GameData.slotStates[6][2]+ "|"+GameData.slotStates[6][3]+ "|"+GameData.slotStates[7][0] + "|"+GameData.slotStates[7][1]+ "|"+GameData.slotStates[7][2]+ "|"+GameData.slotStates[7][3]+ "|"+GameData.slotStates[8][0] + "|"+GameData.slotStates[8][1]+ "|"+GameData.slotStates[8][2]+ "|"+GameData.slotStates[8][3]+ "|"+GameData.slotStates[9][0] + "|"+GameData.slotStates[9][1]+ "|"+GameData.slotStates[9][2]+ "|"+GameData.slotStates[9][3],seedLen);
				    } else {
				    	stateStr = null;
				    }
			    } else {
			    	stateStr = null;
			    }
            } catch (Exception e) {
            	stateStr = null;
            }
            
			// Without both encoded texts no save file is written, although the thumbnail above
			// already was.
			if (unitsStr != null && stateStr != null) {
		        Date nowDate = new Date();
		        Timestamp ts = new Timestamp(nowDate.getTime());
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		        String dateStr = sdf.format(ts);
	            if (GameData.selectedIndex == 1) {
		            if (ensureSdDirectory()) {
		            	String filename = "save"+GameData.zoomLevel+".dat";
		            	String out = overlayFile+";"+GameData.mapNumber+";"+Math.abs(BattleEngine.scrollX)+";"+Math.abs(BattleEngine.scrollY)+";"+dateStr+";"+stateStr+";"+unitsStr+";";
		            	try {
		    	                String fileStr = "/sdcard/zz-soft/game/xlcs/"+filename;
		    		        File f = new File(fileStr);
		    		        if (!f.exists()) {
		    		            	f.createNewFile();
		    		        }
		    	            FileOutputStream fOut = new FileOutputStream(f); 
		    	            fOut.write(out.getBytes()); 
		    			      fOut.close();
		    	        } catch (FileNotFoundException e) {
		    	        } catch(IOException e2) {
		    	        }
	            	    // The list refresh is requested whenever the folder exists, even if the
	            	    // write failed.
	            	    GameData.saveListRequested = true;
		            }
	            } else {
	            	writeInternalFile("save"+GameData.zoomLevel+".dat", overlayFile+";"+GameData.mapNumber+";"+Math.abs(BattleEngine.scrollX)+";"+Math.abs(BattleEngine.scrollY)+";"+dateStr+";"+stateStr+";"+unitsStr+";");
        	        GameData.saveListRequested = true;
	            }
			}
			gameState.busy = false;
        }

		/**
		 * Writes an autosave into the Auto folder under a rotating number from 1 to 30. It then
		 * shifts BattleEngine's five recent-autosave names so that displayText holds the newest.
		 * The record starts with an empty thumbnail field, which loadSaveSlots shows with a
		 * placeholder picture. Always returns true, and the counter advances even when nothing is
		 * written.
		 */
		public final boolean quickSave() {
			if (ensureAutoDirectory()) {
	            // Example: 30 becomes 31 and wraps to 1, so the thirty-first autosave overwrites
	            // file 1.
	            GameData.lastAutoSave++;
	            if (GameData.lastAutoSave <= 0)
	            	GameData.lastAutoSave = 1;
	            else if (GameData.lastAutoSave > 30)
	            	GameData.lastAutoSave = 1;

		        StringBuffer buffer = new StringBuffer();
		        for (int s = 0; s <= GameData.defaultSpeed; s++) {
	            	buffer.append(GameData.mapNames[s]+"|");
	            }
            	//form data open
				String unitsStr = null;
				String stateStr = null;
				// Same 1-based currentUnit rule as in saveGame.
				boolean awaitingCommand = BattleEngine.unitData[BattleEngine.currentUnit-1][14] == 1;
			    try {
				    if (gameState.packKey != null) {
	    		        int seedLen = gameState.packKey.length();
					    if (seedLen > 0) {
	    		            unitsStr = DataCodec.packCoordinates(buffer.toString(),seedLen);
		                    stateStr = DataCodec.packIndices(GameData.mapNumber + "|" + Math.abs(BattleEngine.scrollX) + "|" + Math.abs(BattleEngine.scrollY) + "|" + BattleEngine.currentUnit +"|" + GameData.textLength +"|" + GameData.targetIndex +"|" + GameData.queueHead + "|" + (awaitingCommand?1:0) +"|"+ BattleEngine.cursorX +"|"+ BattleEngine.cursorY +"|"+ BattleEngine.endIndex + "|" +GameData.slotStates[0][0] + "|" +GameData.slotStates[0][1]+ "|" +GameData.slotStates[0][2]+ "|" +GameData.slotStates[0][3] + "|" +GameData.slotStates[1][0] + "|" +GameData.slotStates[1][1]+ "|" +GameData.slotStates[1][2]+ "|" +GameData.slotStates[1][3]+ "|" +GameData.slotStates[2][0] + "|" +GameData.slotStates[2][1]+ "|" +GameData.slotStates[2][2]+ "|" +GameData.slotStates[2][3] + "|" +GameData.slotStates[3][0] + "|" +GameData.slotStates[3][1]+ "|" +GameData.slotStates[3][2]+ "|" +GameData.slotStates[3][3] + "|" +GameData.slotStates[4][0] + "|" +GameData.slotStates[4][1]+ "|" +GameData.slotStates[4][2]+ "|" +GameData.slotStates[4][3] + "|" +GameData.slotStates[5][0] + "|" +GameData.slotStates[5][1]+ "|" +GameData.slotStates[5][2]+ "|" +GameData.slotStates[5][3] + "|" +GameData.slotStates[6][0] + "|" +GameData.slotStates[6][1]+ "|" +GameData.slotStates[6][2]+ "|" +GameData.slotStates[6][3]+ "|" +GameData.slotStates[7][0] + "|" +GameData.slotStates[7][1]+ "|" +GameData.slotStates[7][2]+ "|" +GameData.slotStates[7][3]+ "|" +GameData.slotStates[8][0] + "|" +GameData.slotStates[8][1]+ "|" +GameData.slotStates[8][2]+ "|" +GameData.slotStates[8][3]+ "|" +GameData.slotStates[9][0] + "|" +GameData.slotStates[9][1]+ "|" +GameData.slotStates[9][2]+ "|" +GameData.slotStates[9][3],seedLen);
					    } else {
					    	unitsStr = null;
					    	stateStr = null;
					    }
				    }
			    } catch (Exception e) {
			    	stateStr = null;
			    }
		        
				if (unitsStr != null && stateStr != null) {
			        Date nowDate = new Date();
			        Timestamp ts = new Timestamp(nowDate.getTime());
			        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			        String dateStr = sdf.format(ts);
		            if (GameData.selectedIndex == 1) {
			            if (ensureAutoDirectory()) {
			            	writeAutoFile(Integer.toString(GameData.lastAutoSave), ";"+GameData.mapNumber+";"+Math.abs(BattleEngine.scrollX)+";"+Math.abs(BattleEngine.scrollY)+";"+dateStr+";"+stateStr+";"+unitsStr+";");
			            	// The names shift oldest first: statusText takes detailText,
			            	// detailText takes thirdFile, and so on. After autosaves 7, 8 and 9,
			            	// displayText is 9, secondFile 8 and thirdFile 7.
			            	BattleEngine.statusText = BattleEngine.detailText;
			            	BattleEngine.detailText = BattleEngine.thirdFile;
			            	BattleEngine.thirdFile = BattleEngine.secondFile;
			            	BattleEngine.secondFile = BattleEngine.displayText;
			            	BattleEngine.displayText = Integer.toString(GameData.lastAutoSave);
			            }
		            } else {
		            	writeAutoFile(Integer.toString(GameData.lastAutoSave), ";"+GameData.mapNumber+";"+Math.abs(BattleEngine.scrollX)+";"+Math.abs(BattleEngine.scrollY)+";"+dateStr+";"+stateStr+";"+unitsStr+";");
		            	BattleEngine.statusText = BattleEngine.detailText;
		            	BattleEngine.detailText = BattleEngine.thirdFile;
		            	BattleEngine.thirdFile = BattleEngine.secondFile;
		            	BattleEngine.secondFile = BattleEngine.displayText;
		            	BattleEngine.displayText = Integer.toString(GameData.lastAutoSave);
		            }
				}
			}
			return true;
        }

		/**
		 * Fills one page of four slots from a combined list. The first GameData.difficulty entries
		 * are autosaves, addressed through BattleEngine's recent names; manual saves numbered from
		 * 1 follow. Each slot's old bitmap is freed, then its text and picture are rebuilt from
		 * the file header: thumbnail name, area name, scroll X, scroll Y, time, and a final Y. If
		 * external storage is missing, only the card message is set. Both paths clear busy.
		 */
		public final void loadSaveSlots() {
        	gameState.clearPage();
        	gameState.busy = true;
        	String storageLabel = "Local";
        	String storageName = "本机";
	        String filePath2 = GameData.statusText;
	        if (GameData.selectedIndex == 1) {
	            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        		File sdCardFile = Environment.getExternalStorageDirectory();
	        	    //宿主机Sd card 名称
	        	    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
	                storageLabel = "SDCards";
	                storageName = "SD卡";
	                filePath2 = SdCardName + File.separator + "zz-soft/game/xlcs";
	                filePath2 = filePath2 + "/";
	            } else {
	            	filePath2 = null;
	            }
	        }
	        if (filePath2 != null) {
	        	char[] tmp = new char[1024*16];
	        	// Example: cacheSize 10 and difficulty 5 give ceil(3.75) = 4 pages, so pageCount
	        	// is 3. Page index 1 covers entries 4 to 7: the fifth autosave, then save1 to
	        	// save3.
	        	int lastPage = (int) Math.ceil((GameData.cacheSize+GameData.difficulty) * 0.25);
        		gameState.pageCount = lastPage-1;
                if (gameState.pageIndex < 0) 
                        gameState.pageIndex = 0;
                else if (gameState.pageIndex > gameState.pageCount)
                        gameState.pageIndex = gameState.pageCount;
                // The page index is clamped before use, so entry numbers start at pageIndex times
                // 4.
                int i = gameState.pageIndex * 4;
            	int lastCount = i+4;
            	gameState.pageLabel = storageLabel+" Page "+(gameState.pageIndex+1)+"/"+(gameState.pageCount+1);
            	gameState.pageSubLabel = storageName+" 页次 "+(gameState.pageIndex+1)+"/"+(gameState.pageCount+1);
            	int connectingCount = 0;
	        	for (; i < lastCount; i++) {
	        		String filename = null;
	        		synchronized (gameState.screenBitmap) {
	        		if (gameState.slotBitmaps[connectingCount] != null && !gameState.slotBitmaps[connectingCount].isRecycled()) {
	        			gameState.slotBitmaps[connectingCount].recycle();
	        			gameState.slotBitmaps[connectingCount] = null;
	        		}
	        		}
	        		gameState.slotTexts[connectingCount] = null;
	    	        FileInputStream istr = null;
	            	try {
	            		// Only five recent names exist, so entries 0 to 4 map to displayText
	            		// through statusText.
	            		if (i < GameData.difficulty) {
	            			if (GameData.selectedIndex == 1) {
		            			if (i == 0)
		    	        			filename = filePath2 + "Auto/"+BattleEngine.displayText;
		    	        		else if (i == 1)
		    	        			filename = filePath2 + "Auto/"+BattleEngine.secondFile;
		    	        		else if (i == 2)
		    	        			filename = filePath2 + "Auto/"+BattleEngine.thirdFile;
		    	        		else if (i == 3)
		    	        			filename = filePath2 + "Auto/"+BattleEngine.detailText;
		    	        		else if (i == 4)
		    	        			filename = filePath2 + "Auto/"+BattleEngine.statusText;
	            			} else {
	            				if (i == 0)
		    	        			filename = "Auto/"+BattleEngine.displayText;
		    	        		else if (i == 1)
		    	        			filename = "Auto/"+BattleEngine.secondFile;
		    	        		else if (i == 2)
		    	        			filename = "Auto/"+BattleEngine.thirdFile;
		    	        		else if (i == 3)
		    	        			filename = "Auto/"+BattleEngine.detailText;
		    	        		else if (i == 4)
		    	        			filename = "Auto/"+BattleEngine.statusText;
	            			}
	            		} else {
	            			// Entry number difficulty maps to save1; both formulas give i minus
	            			// difficulty plus one.
	            			int saveNumber = 0;
	            			if (GameData.difficulty > 0)
	            				saveNumber = i - (GameData.difficulty-1);
	            			else
	            				saveNumber = i+1;
	            			if (GameData.selectedIndex == 1) {
	            				filename = filePath2 + "save" + saveNumber + ".dat";
	            			} else {
	            				filename = "save" + saveNumber + ".dat";
	            			}
	            		}
	            		File fileID = null;
	            		if (GameData.selectedIndex == 1) {
	            			fileID = new File(filename);
	            		} else {
	            		    fileID = new File(filePath2 + filename);
	            		}
	            		// A missing autosave still shows a placeholder slot; a missing manual save
	            		// leaves its slot empty.
	            		if (!fileID.exists()) {
	            			filename = null;
	            			if (i < GameData.difficulty) {
		            			gameState.slotTexts[connectingCount] = "|||||";
		            			gameState.slotBitmaps[connectingCount] = BitmapFactory.decodeResource(getResources(),R.drawable.image5);
	            			}
	            		}
	            		
	            		if (filename != null) {
	            			if (GameData.selectedIndex == 1) {
	                			istr = new FileInputStream(filename);
	            			} else {
	            				// openFileInput accepts no path separators, so private autosaves
	            				// in Auto are opened by full path, and only manual saves by bare
	            				// name.
	            				if (i < GameData.difficulty)
	            	                istr = new FileInputStream(filePath2 + filename);
	            				else
	            					istr = openFileInput(filename);
	            			}
		            		//InputStreamReader --->char----> InputStream -----> stringBuffer. 
		                    InputStreamReader isr = new InputStreamReader(istr );
		                    // Up to 16,384 chars are read in one call; for a save, the padding
		                    // after the text falls past its last ';'.
		                    isr.read(tmp);
		                    String saveText = new String(tmp);
		                    if (saveText.length() > 0) {
		                    	String[] sArray = saveText.split(";", -1);
		                    	
	  	        	        	// Fewer than five fields means a short header; only autosave slots
	  	        	        	// then fall back to the placeholder.
	  	        	        	if (sArray.length >= 5) {
			  	        	        if (sArray[0].length() <= 0)
			  	        	        	sArray[0] = "";
			  	        	        // A stored map number is replaced by its area name; an empty
			  	        	        // one shows <空>.
			  	        	        if (sArray[1].length() <= 0)
			  	        	        	sArray[1] = "<空>";
			  	        	        else
			  	        	        	sArray[1] = GameData.areaNames[Integer.parseInt(sArray[1])];
			  	        	        if (sArray[2].length() <= 0)
			  	        	        	sArray[2] = "0";
			  	        	        if (sArray[3].length() <= 0)
			  	        	        	sArray[3] = "0";
			  	        	        
			                        // Example: the header A3.png;2;40;16;<time> becomes
			                        // "A3.png|<area 2>|40|16|<time>|Y".
			                        gameState.slotTexts[connectingCount] = sArray[0]+"|"+sArray[1]+"|"+sArray[2]+"|"+sArray[3]+"|"+sArray[4]+"|Y";
			                        if (i < GameData.difficulty)
			                        	gameState.slotBitmaps[connectingCount] = BitmapFactory.decodeResource(getResources(),R.drawable.image5);
			                        else
			                        	gameState.slotBitmaps[connectingCount] = loadBitmap(sArray[0]);
			                    } else {
			                    	if (i < GameData.difficulty) {
				            			gameState.slotTexts[connectingCount] = "|||||";
				            			gameState.slotBitmaps[connectingCount] = BitmapFactory.decodeResource(getResources(),R.drawable.image5);
			                    	}
			                    }
		                    } else {
		                    	if (i < GameData.difficulty) {
			            			gameState.slotTexts[connectingCount] = "|||||";
			            			gameState.slotBitmaps[connectingCount] = BitmapFactory.decodeResource(getResources(),R.drawable.image5);
		                    	}
		                    }
		                    isr.close();
			                istr = null;
	            		}
	        	    } catch (FileNotFoundException e) {
	        	    } catch (IOException e2) {
	        	    }
	            	connectingCount++;
	        	}
	            // cursorIndex takes gameState.screenState, and GameData.enabled is set only after
	            // all four slots are filled.
	            GameData.cursorIndex = gameState.screenState;
	            GameData.enabled = true;
	        	gameState.busy = false;
	        } else {
	    		GameData.titleText = "没有找到内存卡，请检查内存卡是否安装或与设备是否兼容或被占用!如不能解决请在系统设置里不启用内存卡";
	        	gameState.busy = false;
	        }
        }
        
        /**
         * Manual-save-only version of loadSaveSlots: pages of four over save1 to save<cacheSize>,
         * with no autosave entries and no placeholders. A missing file is caught per slot, which
         * leaves that slot empty and moves on. Header parse errors are swallowed inside.
         */
        public final void loadSaveList() {
        	gameState.busy = true;
        	String storageLabel = "Local";
        	String storageName = "本机";
	        String filePath2 = GameData.statusText;
	        if (GameData.selectedIndex == 1) {
	            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        		File sdCardFile = Environment.getExternalStorageDirectory();
	        	    //宿主机Sd card 名称
	        	    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
	                storageLabel = "SDCards";
	                storageName = "SD卡";
	                filePath2 = SdCardName + File.separator + "zz-soft/game/xlcs";
	                filePath2 = filePath2 + "/";
	            } else {
	            	filePath2 = null;
	            }
	        }
	        if (filePath2 != null) {
	        	char[] tmp = new char[1024*16];
	        	// Example: cacheSize 10 gives ceil(2.5) = 3 pages. The last page shows save9 and
	        	// save10 and also looks for save11 and save12.
	        	int lastPage = (int) Math.ceil(GameData.cacheSize * 0.25);
        		gameState.pageCount = lastPage-1;
                if (gameState.pageIndex < 0) 
                        gameState.pageIndex = 0;
                else if (gameState.pageIndex > gameState.pageCount)
                        gameState.pageIndex = gameState.pageCount;
                int i = gameState.pageIndex * 4;
            	int lastCount = i+4;
            	gameState.pageLabel = storageLabel+" Page "+(gameState.pageIndex+1)+"/"+(gameState.pageCount+1);
                gameState.pageSubLabel = storageName+" 页次 "+(gameState.pageIndex+1)+"/"+(gameState.pageCount+1);
            	int connectingCount = 0;
	        	for (; i < lastCount; i++) {
	        		String filename = "";
	        		synchronized (gameState.screenBitmap) {
	        		if (gameState.slotBitmaps[connectingCount] != null && !gameState.slotBitmaps[connectingCount].isRecycled()) {
	        			gameState.slotBitmaps[connectingCount].recycle();
	        			gameState.slotBitmaps[connectingCount] = null;
	        		}
	        		}
	        		gameState.slotTexts[connectingCount] = null;
	    	        FileInputStream istr = null;
	            	try {
	            		if (GameData.selectedIndex == 1) {
	            			filename = filePath2 + "save" + (i+1) + ".dat";
	            		} else {
	            			filename = "save" + (i+1) + ".dat";
	            		}
	            		if (GameData.selectedIndex == 1) {
	            			istr = new FileInputStream(filename);
	            		} else {
		            	    istr = openFileInput(filename);
	            		}
	                    //InputStreamReader --->char----> InputStream -----> stringBuffer. 
	                    InputStreamReader isr = new InputStreamReader(istr );
	                    isr.read(tmp);
	                    String saveText = new String(tmp);
	                    if (saveText.length() > 0) {
		                    try {
		                    	String[] sArray = saveText.split(";", -1);
		                    	
		  	        	        if (sArray[0].length() <= 0)
		  	        	        	sArray[0] = "";
		  	        	        if (sArray[1].length() <= 0)
		  	        	        	sArray[1] = "<空>";
		  	        	        else
		  	        	        	sArray[1] = GameData.areaNames[Integer.parseInt(sArray[1])];
		  	        	        if (sArray[2].length() <= 0)
		  	        	        	sArray[2] = "0";
		  	        	        if (sArray[3].length() <= 0)
		  	        	        	sArray[3] = "0";
		  	        	        
		                        gameState.slotTexts[connectingCount] = sArray[0]+"|"+sArray[1]+"|"+sArray[2]+"|"+sArray[3]+"|"+sArray[4]+"|Y";
		                        gameState.slotBitmaps[connectingCount] = loadBitmap(sArray[0]);
		                    } catch (Exception e) { 
		                    	
		                    }
	                    }
	                    isr.close();
		                istr = null;
	        	    } catch (FileNotFoundException e) {
	        	    } catch (IOException e2) {
	        	    }
	            	connectingCount++;
	        	}
	            GameData.cursorIndex = gameState.screenState;
	            GameData.enabled = true;
	        	gameState.busy = false;
	        } else {
	    		GameData.titleText = "没有找到内存卡，请检查内存卡是否安装或与设备是否兼容或被占用!如不能解决请在系统设置里不启用内存卡";
	        	gameState.busy = false;
	        }
        }
 	    
         /**
          * Restores a game from the slot in GameData.zoomLevel after resetting BattleEngine.
          * Values up to GameData.difficulty pick an autosave by recency; larger values pick a
          * manual save. The units and state fields are decoded, then the unit rows, slot states
          * and BattleEngine's saved position are restored.
          */
         public final void loadGame() {
        	gameState.busy = true;
            // The reset runs before anything is read, so even a load that finds no file leaves
            // BattleEngine reset.
            BattleEngine.reset();
        	String filePath = null;
	        if (GameData.selectedIndex == 1) {
	            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        		File sdCardFile = Environment.getExternalStorageDirectory();
	        	    //宿主机Sd card 名称
	        	    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
	                filePath = SdCardName + File.separator + "zz-soft/game/xlcs";
	                filePath = filePath + "/";
	            }
	        } else {
	        	filePath = GameData.statusText;
	        }
	        if (filePath != null) {
	        	char[] tmp = new char[1024*16];
	        	String szgameData = "";
	            try {
            	    String filename = null;
            	    if (GameData.zoomLevel <= GameData.difficulty) {
            	    	if (GameData.zoomLevel == 1)
            	    		filename = filePath + "Auto/"+BattleEngine.displayText;
    	        		else if (GameData.zoomLevel == 2)
    	        			filename = filePath + "Auto/"+BattleEngine.secondFile;
    	        		else if (GameData.zoomLevel == 3)
    	        			filename = filePath + "Auto/"+BattleEngine.thirdFile;
    	        		else if (GameData.zoomLevel == 4)
    	        			filename = filePath + "Auto/"+BattleEngine.detailText;
    	        		else if (GameData.zoomLevel == 5)
    	        			filename = filePath + "Auto/"+BattleEngine.statusText;
    	        		// Zero marks an autosave, so the private branch below opens it by full
    	        		// path, since openFileInput cannot reach the Auto subfolder.
    	        		GameData.zoomLevel = 0;
            	    } else {
            	        // Example: difficulty 5 and zoomLevel 7 load save2.dat.
            	        int saveNumber = GameData.zoomLevel - GameData.difficulty;
	            	    if (GameData.selectedIndex == 1) {
                		    filename = filePath + "save"+saveNumber+".dat";     
	            	    } else {
	            		    filename = "save"+saveNumber+".dat";
	            	    }
            	    }
            	    FileInputStream istr = null;
            	    
            	    if (filename != null) {
            	        if (GameData.selectedIndex == 1) {
                	        istr = new FileInputStream(filename);
            	        } else {
            	        	if (GameData.zoomLevel == 0) {
            	        		istr = new FileInputStream(filename);
            	        	} else {
            	        		istr = openFileInput(filename);
            	        	}
            	        }
                	
	                    //InputStreamReader --->char----> InputStream -----> stringBuffer. 
	                    InputStreamReader isr = new InputStreamReader(istr );
	                    isr.read(tmp);
	                    szgameData = new String(tmp);
	                    if (szgameData.length() > 0) {
		                    try {
		                    	String stateStr = null;
	                        	String unitsStr = null;
	                        	int seedLen = 0;
			                    String[] sArray = szgameData.split(";", -1);
			                    if (gameState.packKey != null) {
			                    	seedLen = gameState.packKey.length();
			                    	if (seedLen > 0) {
		    	        	            // Field 6 holds the units text and field 5 the state,
		    	        	            // matching the order saveGame writes them.
		    	        	            unitsStr = DataCodec.parseCoordinates(sArray[6],seedLen);
		    	        	            stateStr = DataCodec.unpackIndices(sArray[5],seedLen);
			                    	}
			                    }
			                    
	                        	// The unit rows are read afterward from GameData.mapNames, index 1
	                        	// upward; the decoded units string only serves as the "Y" check.
	                        	if (unitsStr == "Y" && stateStr != "") {
	                        		int len1 = GameData.mapNames.length;
	                        		for (int table1=1;table1<len1;table1++) {
	                    	        	int atI = table1-1;
	                    	        	String[] sArr = GameData.mapNames[table1].split("&", -1);
	                    	        	// Each entry is dropped once it has been split.
	                    	        	GameData.mapNames[table1] = null;//delete pointer
	                    	            for (int table0=0;table0<60;table0++) {
	                    	            	int value = 0;
	                    	            	// Columns 9, 12, 13, 29 and 21 to 26 go through
	                    	            	// BattleEngine.encodeIndex; all other columns are
	                    	            	// stored as parsed. Row table1 fills unitData[table1 -
	                    	            	// 1]. Each row must hold 60 '&'-separated numbers, or
	                    	            	// the whole restore stops in the catch below.
	                    	            	if (table0 != 12&&table0 !=13&&table0 != 9&&table0 != 29) {
	                    	           	        if (table0 > 20 && table0 < 27) {
	                    	           		        value = BattleEngine.encodeIndex(Integer.parseInt(sArr[table0]));
	                    	           	        } else {
	                    	           		        value = Integer.parseInt(sArr[table0]);
	                    	           	        }
	                    	            	} else {
	                    	            		value = BattleEngine.encodeIndex(Integer.parseInt(sArr[table0]));
	                    	            	}
	
	    	            	    	        BattleEngine.unitData[atI][table0] = value;
	                    	            }
	                        		}
	
	                    		    // State indices 11 to 50 are the ten slotStates rows of four,
	                    		    // and indices 0 to 10 go to setSavedState, mirroring
	                    		    // saveGame's order.
	                    		    String[] sStageArray = stateStr.split("&", -1);
		                            GameData.slotStates[0][0] = Integer.parseInt(sStageArray[11]);
		    	                    GameData.slotStates[0][1] = Integer.parseInt(sStageArray[12]);
		    	                    GameData.slotStates[0][2] = Integer.parseInt(sStageArray[13]);
		    	                    GameData.slotStates[0][3] = Integer.parseInt(sStageArray[14]);
		    	                    GameData.slotStates[1][0] = Integer.parseInt(sStageArray[15]);
		    	                    GameData.slotStates[1][1] = Integer.parseInt(sStageArray[16]);
		    	                    GameData.slotStates[1][2] = Integer.parseInt(sStageArray[17]);
		    	                    GameData.slotStates[1][3] = Integer.parseInt(sStageArray[18]);
		    	                    GameData.slotStates[2][0] = Integer.parseInt(sStageArray[19]);
		    	                    GameData.slotStates[2][1] = Integer.parseInt(sStageArray[20]);
		    	                    GameData.slotStates[2][2] = Integer.parseInt(sStageArray[21]);
		    	                    GameData.slotStates[2][3] = Integer.parseInt(sStageArray[22]);
		    	                    GameData.slotStates[3][0] = Integer.parseInt(sStageArray[23]);
		    	                    GameData.slotStates[3][1] = Integer.parseInt(sStageArray[24]);
		    	                    GameData.slotStates[3][2] = Integer.parseInt(sStageArray[25]);
		    	                    GameData.slotStates[3][3] = Integer.parseInt(sStageArray[26]);
		    	                    GameData.slotStates[4][0] = Integer.parseInt(sStageArray[27]);
		    	                    GameData.slotStates[4][1] = Integer.parseInt(sStageArray[28]);
		    	                    GameData.slotStates[4][2] = Integer.parseInt(sStageArray[29]);
		    	                    GameData.slotStates[4][3] = Integer.parseInt(sStageArray[30]);
		    	                    GameData.slotStates[5][0] = Integer.parseInt(sStageArray[31]);
		    	                    GameData.slotStates[5][1] = Integer.parseInt(sStageArray[32]);
		    	                    GameData.slotStates[5][2] = Integer.parseInt(sStageArray[33]);
		    	                    GameData.slotStates[5][3] = Integer.parseInt(sStageArray[34]);
		    	                    GameData.slotStates[6][0] = Integer.parseInt(sStageArray[35]);
		    	                    GameData.slotStates[6][1] = Integer.parseInt(sStageArray[36]);
		    	                    GameData.slotStates[6][2] = Integer.parseInt(sStageArray[37]);
		    	                    GameData.slotStates[6][3] = Integer.parseInt(sStageArray[38]);
		    	                    GameData.slotStates[7][0] = Integer.parseInt(sStageArray[39]);
		    	                    GameData.slotStates[7][1] = Integer.parseInt(sStageArray[40]);
		    	                    GameData.slotStates[7][2] = Integer.parseInt(sStageArray[41]);
		    	                    GameData.slotStates[7][3] = Integer.parseInt(sStageArray[42]);
		    	                    GameData.slotStates[8][0] = Integer.parseInt(sStageArray[43]);
		    	                    GameData.slotStates[8][1] = Integer.parseInt(sStageArray[44]);
		    	                    GameData.slotStates[8][2] = Integer.parseInt(sStageArray[45]);
		    	                    GameData.slotStates[8][3] = Integer.parseInt(sStageArray[46]);
		    	                    GameData.slotStates[9][0] = Integer.parseInt(sStageArray[47]);
		    	                    GameData.slotStates[9][1] = Integer.parseInt(sStageArray[48]);
		    	                    GameData.slotStates[9][2] = Integer.parseInt(sStageArray[49]);
		    	                    GameData.slotStates[9][3] = Integer.parseInt(sStageArray[50]);
	
		                            BattleEngine.setSavedState(
	  	                                Integer.parseInt(sStageArray[0]),Integer.parseInt(sStageArray[1]),Integer.parseInt(sStageArray[2]),Integer.parseInt(sStageArray[3]),
	  	                                Integer.parseInt(sStageArray[4]),Integer.parseInt(sStageArray[5]),Integer.parseInt(sStageArray[6]),Integer.parseInt(sStageArray[7]),
	  	                                Integer.parseInt(sStageArray[8]),Integer.parseInt(sStageArray[9]),Integer.parseInt(sStageArray[10])
	  	                            );
	                    		}
			                } catch (Exception e) { 
			                	
			                }
		                }
		                isr.close();
		                istr = null;
            	    }
            	    // 成功读取后直接返回，busy 状态不在此处复位
            	    return;
        	        } catch (FileNotFoundException e) {
        	        } catch (IOException e2) {
        	        }
	        }
	        // Reached only when no storage path was found, or when opening or reading the file
	        // threw an I/O error.
	        gameState.busy = false;
        }
        
        
        /**
         * Builds the map background for pack GameData.hitCount. The first 192 bytes come from the
         * decrypted, hex-decoded packData entry, and the rest from assets/data<hitCount>.dat in
         * the private files directory; the joined bytes are decoded as one bitmap. Success sets
         * gameState.ready. Every failure frees any old background, clears ready and loadedCount,
         * sets a message, and sets nextState 8 and pendingStage 1.
         */
        public final void loadDataPackage() {
        	try {//Input Stream 加载文件
	            InputStream p = new FileInputStream(getFilesDir().getPath() + "/assets/data"+GameData.hitCount+".dat");
                // Create an array to load the file's contents into,
                int length = p.available();
                // available gives the file length, which sizes the read buffer.
                byte[] data = new byte[length];
                //read its raw data
                p.read(data);
                //clean up
                p.close();
                byte[] fileBuff = null;
	            try {
		            fileBuff = new byte[192+length];
		            // Each index is decrypted once, and the hex source is then dropped, so later
		            // calls reuse packCache.
		            if (packCache[GameData.hitCount] == null) {
		            	packCache[GameData.hitCount] = DataCodec.decryptAes(gameState.packKey,packData[GameData.hitCount]);
		                packData[GameData.hitCount] = null;
		            }
		            // The decoded hex must supply at least 192 bytes; otherwise arraycopy throws
		            // and the catch below reports a damaged pack.
		            System.arraycopy(DataCodec.hexToBytes(packCache[GameData.hitCount]),0,fileBuff,0,192);
		            System.arraycopy(data,0,fileBuff,192,length);
		            // decodeByteArray returns null when the joined bytes are not a valid image,
		            // which the else branch handles.
		            BitmapCache.mapBackground = BitmapFactory.decodeByteArray(fileBuff,0,fileBuff.length);
		            fileBuff = null;
		            if (BitmapCache.mapBackground != null)
	            	    gameState.ready = true;
		            else {
		    	        gameState.loadedCount = 0;//重置次数，重新加载
		                gameState.ready = false;//重新加载
		                GameData.titleText = "版本与数据包不匹配或数据包已损坏.";
		                gameState.nextState = 8;
		                GameData.pendingStage = 1;
		            }
	            } catch (Exception e) {
		            // A background created before the failure is freed before the state is reset.
		            if (BitmapCache.mapBackground != null && !BitmapCache.mapBackground.isRecycled()) {
			            BitmapCache.mapBackground.recycle();
			            BitmapCache.mapBackground = null;
		            }
		    	    gameState.loadedCount = 0;//重置次数，重新加载
	                gameState.ready = false;//重新加载
	                GameData.titleText = "数据包解包错误,请尝试重新启动游戏.";
	                gameState.nextState = 8;
	                GameData.pendingStage = 1;
	            }
            } catch (FileNotFoundException e1) {
            	if (BitmapCache.mapBackground != null && !BitmapCache.mapBackground.isRecycled()) {
    		    	BitmapCache.mapBackground.recycle();
    		    	BitmapCache.mapBackground = null;
    			}
            	gameState.loadedCount = 0;//重置次数，重新加载
            	gameState.ready = false;//重新加载
                GameData.titleText = "安装程序包内没有找到数据包文件，请下载完整安装程序.";
                gameState.nextState = 8;
	    	    GameData.pendingStage = 1;
	        } catch (IOException e2) {
	        	if (BitmapCache.mapBackground != null && !BitmapCache.mapBackground.isRecycled()) {
			    	BitmapCache.mapBackground.recycle();
			    	BitmapCache.mapBackground = null;
				}
	        	gameState.loadedCount = 0;//重置次数，重新加载
	        	gameState.ready = false;//重新加载
	        	GameData.titleText = "数据包加载失败,请检查设备是否移除或系统是否出错.";
	        	gameState.nextState = 8;
	    	    GameData.pendingStage = 1;
	        }
        }
        
        /**
         * External-storage version of loadDataPackage that reads the pack file from the game
         * folder. Its error texts name the file, and an unmounted card takes the same failure path
         * with the missing-card message.
         */
        public final void loadDataPackageSd() {
        	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        		File sdCardFile = Environment.getExternalStorageDirectory();
          	    //宿主机Sd card 名称
          	    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
                //生成目标根目录文件夹
                String SdFolderPath = SdCardName + File.separator + "zz-soft/game/xlcs"
                                + "/assets/data"+GameData.hitCount+".dat";
                
            	try {//Input Stream 加载文件
		            InputStream p = new FileInputStream(SdFolderPath);
	                // Create an array to load the file's contents into,
	                int length = p.available();
	                byte[] data = new byte[length];
	                //read its raw data
	                p.read(data);
	                //clean up
	                p.close();
	                byte[] fileBuff = null;
		            try {
			            fileBuff = new byte[192+length];
		            	if (packCache[GameData.hitCount] == null) {
			            	packCache[GameData.hitCount] = DataCodec.decryptAes(gameState.packKey,packData[GameData.hitCount]);
			                packData[GameData.hitCount] = null;
		            	}
		            	System.arraycopy(DataCodec.hexToBytes(packCache[GameData.hitCount]),0,fileBuff,0,192);
		            	System.arraycopy(data,0,fileBuff,192,length);
		            	BitmapCache.mapBackground = BitmapFactory.decodeByteArray(fileBuff,0,fileBuff.length);
		            	fileBuff = null;
		            	if (BitmapCache.mapBackground != null)
		            	    gameState.ready = true;
		            	else {
		    	            gameState.loadedCount = 0;//重置次数，重新加载
		                    gameState.ready = false;//重新加载
		            	    GameData.titleText = "版本与数据包不匹配或数据包已损坏.(data"+GameData.hitCount+".dat)";
		                    gameState.nextState = 8;
		            	    GameData.pendingStage = 1;
		            	}
		            } catch (Exception e) {
		            	if (BitmapCache.mapBackground != null && !BitmapCache.mapBackground.isRecycled()) {
		            		BitmapCache.mapBackground.recycle();
		            		BitmapCache.mapBackground = null;
		            	}
		    	        gameState.loadedCount = 0;//重置次数，重新加载
		                gameState.ready = false;//重新加载
		                GameData.titleText = "版本与数据包不匹配或数据包已损坏.(data"+GameData.hitCount+".dat)";
	                    gameState.nextState = 8;
	                    GameData.pendingStage = 1;
		            }
	            } catch (FileNotFoundException e1) {
	            	if (BitmapCache.mapBackground != null && !BitmapCache.mapBackground.isRecycled()) {
		            	BitmapCache.mapBackground.recycle();
		            	BitmapCache.mapBackground = null;
		            }
	            	gameState.loadedCount = 0;//重置次数，重新加载
	            	gameState.ready = false;//重新加载
	                GameData.titleText = "在内存卡内没有找到数据包文件，请将下载的数据包放入内存卡.";
	                gameState.nextState = 8;
		    	    GameData.pendingStage = 1;
		        } catch (IOException e2) {
		 	        if (BitmapCache.mapBackground != null && !BitmapCache.mapBackground.isRecycled()) {
			            BitmapCache.mapBackground.recycle();
			            BitmapCache.mapBackground = null;
			        }
		 	        gameState.loadedCount = 0;//重置次数，重新加载
		 	        gameState.ready = false;//重新加载
		            GameData.titleText = "数据包加载失败,请检查设备是否移除或系统是否出错.";
		            gameState.nextState = 8;
		    	    GameData.pendingStage = 1;
	            }
        	} else {
        		if (BitmapCache.mapBackground != null && !BitmapCache.mapBackground.isRecycled()) {
		            BitmapCache.mapBackground.recycle();
		            BitmapCache.mapBackground = null;
		        }
           	    gameState.loadedCount = 0;//重置次数，重新加载
                gameState.ready = false;//重新加载
                GameData.titleText = "没有找到内存卡，请检查内存卡是否安装或与设备是否兼容或被占用!如不能解决请在系统设置里不启用内存卡";
                gameState.nextState = 8;
            	GameData.pendingStage = 1;
        	}
        }
        
        /**
         * Fetches the server config. If at least 150 MB are free on the target storage, it then
         * starts downloadPack there; a failed fetch has already left its message. The download
         * result is ignored, and progress and errors travel through GameData.queueTail and
         * GameData.titleText.
         */
        public final void checkAndDownloadPack() {
        	if (fetchServerConfig("http://down.game-studio.example/game/xlcs/config.php?id=game-studio")) {
                //All data use SD card.
                if (GameData.scrollOffset == 1) {
	                if (getSdFreeMb() < 150) {
	                	GameData.titleText = "SD卡可用空间不足. [<150MB]";
	                } else {
		                // The folder is created before downloadPack opens its file inside it.
		                if (ensureSdDirectory()) {
			                File sdCardFile = Environment.getExternalStorageDirectory();
		                    //宿主机Sd card 名称
		                    String SdCardName = sdCardFile.getParent() + "/" + sdCardFile.getName();
		                    //生成目标根目录文件夹
		                    String SdFolderPath = SdCardName + File.separator + "zz-soft/game/xlcs";
		                    downloadPack(SdFolderPath);
	                    }
	                }
	            } else {
	            	if (getSystemFreeMb() < 150) {
	            		GameData.titleText = "系统可用空间不足.<系统设置>里勾选读取SD卡上的资源文件将数据包文件存放在SD卡. [<150MB]";
	            	} else {
	            		downloadPack(getFilesDir().getPath());
	            	}
	            }
        	}
        }
        
        @Override
        public void onConfigurationChanged(Configuration newConfig)
        {
                super.onConfigurationChanged(newConfig);
                if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                {
                        getResources().getConfiguration();
                }
        }
        
        /**
         * Handles only request code 0. On RESULT_OK it reports the extras number and orderId to
         * the server, stores the key from BattleEngine.computeKey, sets hardMode to "Yes",
         * requests a settings save and queues stage 7. Any other result clears hardMode. Both
         * paths refresh BattleEngine's companion flags.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
        	if (requestCode == 0) {
	        	switch (resultCode) {
	                case Activity.RESULT_OK:
	                	pingUrl("http://www.game-studio.example/reg.php?id=1&number="+data.getStringExtra("number")+"&orderid="+data.getStringExtra("orderId"));
	                	savedIndex = BattleEngine.computeKey();
	                	GameData.hardMode = "Yes";
	    			    BattleEngine.updateCompanionFlags();
	    			    GameData.settingsSaveRequested = true;
	    			    GameData.titleText = "正版用户您好！您已成功购买正式版本,功能已全部解锁.请不要卸载本游戏避免重新解锁.";
	    			    GameData.pendingStage = 7;
	                    break;
	                default:
	                	GameData.hardMode = "";
	    			    BattleEngine.updateCompanionFlags();
	                    break;
	        	}
        	}
        }
        
        
        /**
         * Order matters here: window features come before the content view, audio before
         * updateVolume, settings before the layout, and the layout before gameState and the views.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        //This flag enables the inflation of the layout in fullscreen mode.
	        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        // requestFeature above must run before setContentView, or the platform throws. These
	        // flags hide the status bar and keep the screen on while the activity is visible.
	        this.getWindow().setFlags(
	                       WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        VMRuntime.getRuntime().setMinimumHeapSize(6*1024*1024);
	        VMRuntime.getRuntime().setTargetHeapUtilization(.75f);
	        
	        // The payment tasks' static state is cleared before a new chain task runs with this
	        // activity.
	        com.vellazo.sdk.payment.task.ChannelTask.resetState();
	        com.vellazo.sdk.payment.task.InfoTask.resetState();
	        com.vellazo.sdk.payment.task.SmsInfoTask.resetState();
	        com.vellazo.sdk.payment.task.SmsCacheTask.resetState();
	        new com.vellazo.sdk.payment.task.PaymentChainTask(this).execute();
	        
	        //DEF var audioManager
		    audioManager = (android.media.AudioManager)getSystemService(Context.AUDIO_SERVICE);//用于音量控制;
		  
		    // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state as
		    // soon as it is registered.
		    batteryReceiver= new BatteryReceiver(this);
		    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		    this.registerReceiver(batteryReceiver, filter);
		    	
		    // Up to four effects play at once on the music stream; this is why playSound and the
		    // volume bar both read that stream's level.
		    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
	        soundIds = new HashMap();
	
	        // Keys 1 to 5 map to e1 to e5, and keys 6 to 27 map to m0 to m21. Loading is
	        // asynchronous, so an effect played before its load completes may not sound.
	        soundIds.put(1, soundPool.load(this, R.raw.e1, 1));
	        soundIds.put(2, soundPool.load(this, R.raw.e2, 2));
	        soundIds.put(3, soundPool.load(this, R.raw.e3, 3));
	        soundIds.put(4, soundPool.load(this, R.raw.e4, 4));
	        soundIds.put(5, soundPool.load(this, R.raw.e5, 5));
	        
	        soundIds.put(6, soundPool.load(this, R.raw.m0, 6));
	        soundIds.put(7, soundPool.load(this, R.raw.m1, 7));
	        soundIds.put(8, soundPool.load(this, R.raw.m2, 8));
	        soundIds.put(9, soundPool.load(this, R.raw.m3, 9));
	        soundIds.put(10, soundPool.load(this, R.raw.m4, 10));
	        soundIds.put(11, soundPool.load(this, R.raw.m5, 11));
	        soundIds.put(12, soundPool.load(this, R.raw.m6, 12));
	        soundIds.put(13, soundPool.load(this, R.raw.m7, 13));
	        soundIds.put(14, soundPool.load(this, R.raw.m8, 14));
	        soundIds.put(15, soundPool.load(this, R.raw.m9, 15));
	        soundIds.put(16, soundPool.load(this, R.raw.m10, 16));
	        soundIds.put(17, soundPool.load(this, R.raw.m11, 17));
	        soundIds.put(18, soundPool.load(this, R.raw.m12, 18));
	        soundIds.put(19, soundPool.load(this, R.raw.m13, 19));
	        soundIds.put(20, soundPool.load(this, R.raw.m14, 20));
	        soundIds.put(21, soundPool.load(this, R.raw.m15, 21));
	        soundIds.put(22, soundPool.load(this, R.raw.m16, 22));
	        soundIds.put(23, soundPool.load(this, R.raw.m17, 23));
	        soundIds.put(24, soundPool.load(this, R.raw.m18, 24));
	        soundIds.put(25, soundPool.load(this, R.raw.m19, 25));
	        soundIds.put(26, soundPool.load(this, R.raw.m20, 26));
	        soundIds.put(27, soundPool.load(this, R.raw.m21, 27));
            updateVolume();
            
            // Created before the views exist, so the touch and key handlers always find their
            // locks.
            touchLock = new Object();
            keyLock = new Object();
            
            //Initialize data resource.
            //DATA 1
            packData[1] = "309F6A26B774644AD9DB9896A800DAFBFC1444BD1D21CD78E0FC7962F9ADE2100A589B209758072F931A439D011DB945AB9BD615CC401E9A7A5E3DBA1089413A12295AEA07ACB76E48BAAEA6724533E782C15CCA2D75EB4E9565BE577275F007FA53ACAD26AD61BB41F54E468675861C7208ED8F114DD4437B222D9B3B1D4A90B7749470BF3CD440C4C8860F35EED51715961E03FB52CAD3AA587967A7F44DC0390D4928A753F0C9C7E3CDC429E293C50029640D50E72AA34136D6617DA00C95C360B13D9431D4F84E136A9CCE3060175CF9593D2ACA303F8C4B4C307DF01B110D04040C1C3F0D6E9E8F2087390D65E1821D1798520684D96F1BBB3BB9CF879B347A93CF0820A8287DC2AB3C5618ED60F6A73876EA89262FE8774EF7FB9DBF77D064855CF6E1E1E8F4AB4BF6188E98CB4CBB4F93C509C1EDD0BAB98942048D3FC64F280EB7F783224D5DD09F60DFC27EA2F201E9DE30E6E10C1C8D6D34421D8C82C9A356F6489638953A47CB8F4A1EF1E623AAB2A764239DDAFE4EA52B304192F62F40A8C60FBC001D94E22EF1FC63FC";
            //DATA 2
            packData[2] = "309F6A26B774644AD9DB9896A800DAFBFC1444BD1D21CD78E0FC7962F9ADE210FFE1BD48C2EC6E4EB78BA0408BDE3B01E1303C674D2C5D174A69FA8A7B1E2AC53398DC5C7B64EEFFED844AC8482DB243AA3DFE8838340D0BF86D339131EDEF2B63F3119E035886C96FC444F2A525FE5F88FC644C27BBE65D385721811B25FF7C2C9D0B8089219629D6F160ACAC75FC8B05E6E4390B819522B79E1051F289CC99A2326A328CF75C663834DD1679DA836D73B3159E4D6705E2D3D80AB2D35F1316E5BC8A6F93CBA631B81F296B3BCFCB65ED12FD60E487A63C7569397453453E3541A4FB332FB6F878A7E072EEF48C681B6DAA9264E7A1085D9F13E05C564A6978994FA3D4C9447A1A5AA0977CF314DC5818822E0EDB9A36B0DE0EDA48090E5A6F3850CFC08D40DE186A26579949A98BED7459BDBB1F084E6D706E9B96B34306897952B698B3DCA4C1C3C9456D1F0EADDAD010A5A24AB38321FABC9DBCCCA2A05E87E54A7FCEEB9868FD1624C0287FF86A57FF63E4C1D72BE6ED1C6771692C530BF62F40A8C60FBC001D94E22EF1FC63FC";
            
            // Must be set before any private path is built. It ends with '/', which the save code
            // relies on when appending file names.
            GameData.statusText = this.getFilesDir().getPath()+"/";
            
		    //Initialize data which read from config.ini (if exists)

	        char[] tmp = new char[128];
	        // Settings come from a private file named config.ini, distinct from the asset of the
	        // same name read by loadPackage. Without the file, every setting keeps its default.
	        try {
	            FileInputStream istr = openFileInput("config.ini");
                //InputStreamReader --->char----> InputStream -----> stringBuffer. 
                InputStreamReader isr = new InputStreamReader(istr );
                // One read of at most 128 chars. configString ends with a space, so text in that
                // form keeps the '\0' padding out of the nineteen parsed tokens.
                isr.read(tmp);
                String confiStr = new String(tmp);
                if (confiStr.length() > 0) {
                    // Nineteen space-separated integers are required; a short or non-numeric file
                    // throws an exception that is not caught here.
                    String[] sArray = confiStr.split(" ");
	        	    GameData.configR = Integer.parseInt(sArray[0]);
	        	    GameData.soundEffectsOn = Integer.parseInt(sArray[1]);
	        	    GameData.musicOn = Integer.parseInt(sArray[2]);
	        	    GameData.saveSlot = Integer.parseInt(sArray[3]);
	        	    GameData.settingToken4 = Integer.parseInt(sArray[4]);
	        	    GameData.settingToken5 = Integer.parseInt(sArray[5]);
	        	    GameData.settingToken6 = Integer.parseInt(sArray[6]);
	        	    GameData.widescreen = Integer.parseInt(sArray[7]);
	        	    GameData.screenRotated = Integer.parseInt(sArray[8]);
	        	    GameData.selectedIndex = Integer.parseInt(sArray[9]);
	        	    GameData.jpegImages = Integer.parseInt(sArray[10]);
	        	    GameData.scrollOffset = Integer.parseInt(sArray[11]);
	        	    GameData.settingToken12 = Integer.parseInt(sArray[12]);
	        	    GameData.manualCommands = Integer.parseInt(sArray[13]);
	        	    GameData.baseCount = Integer.parseInt(sArray[14]);
	        	    GameData.counter = Integer.parseInt(sArray[15]);
	        	    GameData.levelUpCount = Integer.parseInt(sArray[16]);
	        	    savedIndex = Integer.parseInt(sArray[17]);
	        	    GameData.selectedItem = Integer.parseInt(sArray[18]);
	        	    BattleEngine.showResult(savedIndex);
	        	    BattleEngine.updateCompanionFlags();
	        	    // Setting 13 switches GameData.optionEnabled.
	        	    if (GameData.manualCommands == 1)
	        	    	GameData.optionEnabled = true;
	        	    else
	        	        GameData.optionEnabled = false;
	        	    // Two trailing zeros pad the string to 21 values.
	        	    configString = GameData.configR + " "
	        	    +GameData.soundEffectsOn + " "
	        	    +GameData.musicOn + " "
	        	    +GameData.saveSlot + " "
	        	    +GameData.settingToken4 + " "
	        	    +GameData.settingToken5 + " "
	        	    +GameData.settingToken6 + " "
	        	    +GameData.widescreen + " "
	        	    +GameData.screenRotated + " "
	        	    +GameData.selectedIndex + " "
	        	    +GameData.jpegImages + " "
	        	    +GameData.scrollOffset + " "
	        	    +GameData.settingToken12 + " "
	        	    +GameData.manualCommands + " "
	        	    +GameData.baseCount + " "
	        	    +GameData.counter + " "
	        	    +GameData.levelUpCount + " "
	        	    +savedIndex + " "
	        	    +GameData.selectedItem + " "
	        	    +0+ " "
	        	    +0+ " ";
                }
                isr.close();
                istr = null;
                // A saveSlot setting of 1 queues stage 16 for the logic.
                if (GameData.saveSlot == 1) {
                	GameData.pendingStage = 16;
                }
	        } catch (FileNotFoundException e1) {
	        } catch (IOException e2) {
	        }
	     
	        // Configure the layout to match the Skin
	        updateScreenLayout();
	        
	        // The shared state is built once the scale is known. The timer then runs tickTask on
	        // its own thread after one second and every second after that, until onDestroy cancels
	        // it.
	        gameState = new GameMessage(this);
	        
            // The handle will insert into event queue
            new Timer().schedule(tickTask, 1000L, 1000L);
            videoView = new MusicSurfaceView(this, this);
            gameView = new GameSurfaceView(this, this);
            setContentView(gameView);
        }
        
        /**
         * Returns false for every key, so the system's own handling, such as the volume keys,
         * still runs; game keys act on key-up instead.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        /**
         * Consumes repeated key events, holding the UI thread for up to 50 ms per event.
         */
        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        	
        	//Handle down event.
        	synchronized (keyLock) {
                try {
                        //We take a very simple wait here. We don't care if the
                        //wait times out.
                        keyLock.wait(50); // 50ms
                } catch (InterruptedException e) {
                        // we don't care for the interruption . Just continue the
                        // main loop.
                }
            }
            return true;
        }

        /**
         * Back and Menu act on release. While PackageExtractor runs, Back only posts event 5 and a
         * message. With no download state, Back walks the menu rules below in order. During a
         * download, queueTail 1 resets to 0 and clears levelUpCount, requesting a settings save if
         * it was set, while queueTail 2 closes the open transfer. Returns false in every case.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
        	//Handle up event.
        	switch(keyCode) {
                case KeyEvent.KEYCODE_BACK: //判断是否按下了返回键
                	if (PackageExtractor.active) { 
                		GameData.lastEvent = 5;
                		GameData.titleText = TextTables.downloadMessages[41];
                		break; 
                	}
                	if (GameData.queueTail <= 0) {
	                	// An open confirmation takes priority over everything else: it is closed
	                	// and stage 7 is queued.
	                	if (gameState.confirmOpen) {
	                		gameState.confirmOpen = false;
	                		gameState.ready = false;
		                	GameData.pendingStage = 7;
		                	break;
	                	}
	                	// On cursor 6, Back queues stage 8 when the game is over, otherwise closes
	                	// an open map menu, or else prepares a save and opens the menu unless the
	                	// intro is scrolling.
	                	if (GameData.cursorIndex == 6) { 
	                		GameData.titleText = "";
	                	    if (GameData.gameOver) {
	                	    	GameData.pendingStage = 8;
	                			break;
	                	    }
	                		if (GameData.mapMenuOpen) {
	                			GameData.mapMenuOpen = false;
		                		break;
		                	}
	                		if (!GameData.introScrolling) {
	                            gameState.prepareSave();
	                            GameData.mapMenuOpen = true;
		                    }
			                break; 
			            }
	                	if (GameData.cursorIndex == 7) { 
			                gameState.menuIndex = 0;
			                GameData.pendingStage = 7;
			                break; 
			            }
	                	// Next states 11 to 15 take precedence over cursor values 2 to 5 below; on
	                	// cursor 5 the overlay bitmap is freed first.
	                	if (gameState.nextState >= 11 && gameState.nextState <= 15) { 
		                	GameData.titleText = "";
		                	if (GameData.cursorIndex == 5)
		                		BitmapCache.recycleOverlayBitmap();
			                GameData.pendingStage = gameState.nextState;
			                break; 
			            }
	                	if (GameData.cursorIndex == 2) { 
			                GameData.titleText = "";
			                GameData.pendingStage = 8;
			                break; 
			            }
	                	else if (GameData.cursorIndex == 3) {
	                		// Cursors 3, 4 and 5 return to stage 11 and clear the flag when opened
	                		// from the map. Otherwise cursor 3 goes to stage 7, and cursors 4 and
	                		// 5 go to stage 8.
	                		GameData.titleText = "";
	                		if (gameState.openedFromMap) {
	                		    gameState.openedFromMap = false;
	                		    GameData.pendingStage = 11;
	                	    } else {
	                			GameData.pendingStage = 7;
	                	    }
	                		break; 
	                	}
	                	else if (GameData.cursorIndex == 4) {
	                		GameData.titleText = "";
	                		if (gameState.openedFromMap) {
	                			gameState.openedFromMap = false;
	                			GameData.pendingStage = 11;
	                	    } else {
	                			GameData.pendingStage = 8;
	                    	}
	                		break; 
	                    }
	                	else if (GameData.cursorIndex == 5) {
	                		GameData.titleText = "";
	                		BitmapCache.recycleOverlayBitmap();
	                		if (gameState.openedFromMap) {
	                			gameState.openedFromMap = false;
	                			GameData.pendingStage = 11;
	                	    } else {
	                			GameData.pendingStage = 8;
	                    	}
	                		break; 
	                    }
                	} else {
                		if (GameData.queueTail == 1) {
                			GameData.queueTail = 0;//return to reset;
	        	            if (GameData.levelUpCount == 1) {
	        	            	GameData.levelUpCount = 0;
				                GameData.settingsSaveRequested = true;
	        	            }
	        	            break;
                		} else if (GameData.queueTail == 2) {
                			// Both are closed here before queueTail moves to 3, because
                			// resetDownloadState does not close them.
                			try {//return to close stream and reset status;
    	            	        GameData.saveFile.close();
    		                    GameData.resourceStream.close();
                            } catch (IOException e2) {
                            }
	                        GameData.queueTail = 3;
	                	}
                	}
                    	
                    break;
                case KeyEvent.KEYCODE_MENU: 
                	// A screenshot request is refused during any download state or while a save is
                	// being written; otherwise only the flag is set for the logic.
                	if ((GameData.queueTail > 0) || gameState.saving) 
                		return false;
	            	GameData.screenshotRequested = true;
	                break;
            } 
            return false;
        }

        /**
         * When cursor 6 is enabled and active, it autosaves first. If the screen is off, it then
         * frees the HUD bitmaps and ends the process, so the remaining steps run only for a pause
         * with the screen on. Those steps pause a running extractor, stop the music and mark
         * gameState paused.
         */
        @Override
        protected void onPause() {
            super.onPause();
            //Handle on pause event
            if (GameData.cursorIndex == 6 && GameData.enabled && GameData.active) {
                BattleEngine.buildStateStrings();
                quickSave();
            }
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isScreenOn()) {
            	BitmapCache.recycleHudBitmaps();
    		    android.os.Process.killProcess(android.os.Process.myPid());
            }
        	if (PackageExtractor.active) {
        		PackageExtractor.active = false;
	    		resumeExtraction = true;
        	}
            stopMusic();
        	gameState.paused = true;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Stops the one-second ticks; a cancelled TimerTask cannot be scheduled again.
            tickTask.cancel();
            unregisterReceiver(batteryReceiver);
        }

        /**
         * Unpauses, restarts an extractor that onPause stopped, and reloads the last track from
         * its start through playMusic, which checks GameData.musicOn again.
         */
        @Override
        protected void onResume() {
            super.onResume();
            //Handle on resume event
            gameState.paused = false;
        	if (resumeExtraction)
            	PackageExtractor.active = true;
            if (musicTrack > 0)
            	playMusic(musicTrack);
        }

        /**
         * Records only finger-up positions. Every event, whether up or not, then holds the UI
         * thread for up to 50 ms and is consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
                
                // Make sure it's the right event
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                        int eventX = (int)event.getX();
                        int eventY = (int)event.getY();
                		// Rotated mode mirrors both axes. With long side 854, short side 480 and
                		// offset 0, a tap at (100, 50) becomes (754, 430).
                		if (GameData.screenRotated == 1) {
                			gameState.touchX = screenLongSide - eventX;
                			gameState.touchY = screenShortSide - (eventY - screenOffset);//横屏
                		} else {
                			gameState.touchX = eventX;//竖屏
                			gameState.touchY = eventY;
                		}
                		// With no download state, cursor 0 sets touch action 51 with state 0, and
                		// cursor 1 sets touchState 1. On other cursors a finished game queues
                		// stage 8 without setting touchState; otherwise touchState becomes 1.
                		if (GameData.queueTail <= 0) {
	                        if (GameData.cursorIndex == 0) {
	                			gameState.touchAction = 51;
	                			gameState.touchState = 0;
	                		} else if (GameData.cursorIndex == 1) {
	                			gameState.touchState = 1;
	                		} else {
	                			if (GameData.gameOver) {
		                			GameData.pendingStage = 8;
		                			break;
	                			}
	                			gameState.touchState = 1;
	                		}
                		} else {
                			gameState.touchState = 1;
                		}
                        break;

                }
                // Handle up event.
                synchronized (touchLock) {
                        try {
                                //We take a very simple wait here. We don't care if the
                                //wait times out.
                        	touchLock.wait(50); // 50ms
                        } catch (InterruptedException e) {
                                // we don't care for the interruption . Just continue the
                                // main loop.
                        }
                }
                
                
                return true;
        }
}
