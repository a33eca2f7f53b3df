/*
 * Keeps every game bitmap in static fields and arrays so that screens can draw from them without
 * holding their own copies. Each load method first frees the button, screen and map groups, then
 * decodes drawable resources into fixed array slots. Sprite sheets are cut into equal tiles with
 * Bitmap.createBitmap, and the sheet is recycled once its slices exist. The slot layout of
 * screenBitmaps and buttonBitmaps depends on which load method ran last, so drawing code must
 * match the indices of that method. The recycle methods null each slot they free, which makes a
 * second call skip that slot.
 */
package soft.game.battle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Only static members are used: the private constructor below blocks instances, and every caller
 * shares the same arrays.
 */
final public class BitmapCache {

    /**
     * These counts must stay declared above the arrays they size, because a static initializer may
     * not read a static field declared later by its simple name. They are also the loop bounds
     * used by the recycle methods.
     */
    private static int screenBitmapCount = 50;
    private static int buttonBitmapCount = 17;
    private static int blockBitmapCount = 20;
    private static int faceBitmapCount = 15;
    /**
     * mapTiles is sized from these once, at class initialization. recycleMapBitmaps loops to the
     * current values, and loadMapBitmaps sizes mapGrid and mapFlags from them, so any change must
     * keep them no larger than the sizes mapTiles was built with.
     */
    public static int mapWidth = 10;
    public static int mapHeight = 8;
    /**
     * Each slot's meaning is set by the load method that filled it; for example, slot 1 holds
     * text1 after loadLoginBitmaps but button003 after loadBackgroundBitmaps.
     */
    public static Bitmap [] screenBitmaps = new Bitmap[screenBitmapCount];
    public static Bitmap [] buttonBitmaps = new Bitmap[buttonBitmapCount];
    /**
     * Indexed as [row][column], with mapHeight rows and mapWidth columns. No method here fills it,
     * but recycleMapBitmaps frees and nulls every cell.
     */
    public static Bitmap [][] mapTiles = new Bitmap[mapHeight][mapWidth];
    /**
     * Both stay null until loadMapBitmaps replaces them with fresh mapHeight by mapWidth arrays.
     */
    public static int [][] mapGrid = null;
    public static int [][] mapFlags = null;
    
    /**
     * These single bitmaps are freed only by recycleHudBitmaps, recycleOverlayBitmap and
     * recycleMapBitmaps, each of which covers only some of them.
     */
    public static Bitmap joystickBitmap = null;
    public static Bitmap itemBitmap = null;
    public static Bitmap iconBitmap = null;
    public static Bitmap cursorBitmap = null;
    public static Bitmap selectBitmap = null;
    public static Bitmap hintBitmap = null;
    public static Bitmap mapBackground = null;
    public static Bitmap statusBitmap = null;
    public static Bitmap tipBitmap = null;
    public static Bitmap overlayBitmap = null;
    public static Bitmap bannerBitmap = null;
    public static Bitmap scoreBitmap = null;
    public static Bitmap titleBitmap = null;
    public static Bitmap gameOverBitmap = null;
    public static Bitmap specialBitmap = null;
    
    public static Bitmap [] blockBitmaps = new Bitmap[blockBitmapCount];
    public static Bitmap [] faceBitmaps = new Bitmap[faceBitmapCount];
    /**
     * Twelve glyphs per row; loadMapBitmaps fills both arrays from the top and bottom halves of
     * one sheet, and recycleMapBitmaps frees them in a single loop.
     */
    public static Bitmap [] digitTopBitmaps = new Bitmap[12];
    public static Bitmap [] digitBottomBitmaps = new Bitmap[12]; 
    
    /**
     * Private and empty so the class works only as a static holder.
     */
    private BitmapCache(){
     
    }
    
    /**
     * Visits all screenBitmapCount slots, not only the ones the last load filled. A non-null slot
     * whose bitmap is already recycled is left as it is.
     */
    public static boolean recycleScreenBitmaps(){
        
        for(int count = 0; count < screenBitmapCount; count++){
            
            if(screenBitmaps[count] != null && !screenBitmaps[count].isRecycled()){
                
                screenBitmaps[count].recycle();
                
                // Nulling the slot makes the null check skip it on later calls, so calling this
                // twice in a row does no further work.
                screenBitmaps[count] = null;
                
            }
            
        }
        
        return true;
        
    }//end recycleScreenBitmaps.
    
    /**
     * Writes slots 0 to 16 directly, without calling recycleButtonBitmaps first, so any bitmaps
     * held in those slots are simply replaced. Every decode must succeed, because a null sheet
     * would make the first createBitmap call fail.
     */
    public static boolean loadButtonBitmaps(Resources resources){
        
        Bitmap baseBitmap1 = BitmapFactory.decodeResource(resources, R.drawable.button001);
        Bitmap baseBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.button002);
        Bitmap baseBitmap3 = BitmapFactory.decodeResource(resources, R.drawable.button004);
        Bitmap baseBitmap4 = BitmapFactory.decodeResource(resources, R.drawable.button005);
        
        // A 2 by 2 grid of 30 pixel squares, stored row by row: slot 3 is the lower-right cell at
        // (30, 30).
        buttonBitmaps[0]  = Bitmap.createBitmap(baseBitmap1, 0, 0, 30, 30);
        buttonBitmaps[1]  = Bitmap.createBitmap(baseBitmap1, 30, 0, 30, 30);
        buttonBitmaps[2]  = Bitmap.createBitmap(baseBitmap1, 0, 30, 30, 30);
        buttonBitmaps[3]  = Bitmap.createBitmap(baseBitmap1, 30, 30, 30, 30);
        
        // A 4 by 2 grid of 67 by 26 tiles. Slot = 4 + row * 4 + column and x = column * 67; slot
        // 10 is row 1, column 2, so x = 134 and y = 26.
        buttonBitmaps[4]  = Bitmap.createBitmap(baseBitmap2, 0, 0, 67, 26);
        buttonBitmaps[5]  = Bitmap.createBitmap(baseBitmap2, 67, 0, 67, 26);
        buttonBitmaps[6]  = Bitmap.createBitmap(baseBitmap2, 134, 0, 67, 26);
        buttonBitmaps[7]  = Bitmap.createBitmap(baseBitmap2, 201, 0, 67, 26);
        
        buttonBitmaps[8]  = Bitmap.createBitmap(baseBitmap2, 0, 26, 67, 26);
        buttonBitmaps[9]  = Bitmap.createBitmap(baseBitmap2, 67, 26, 67, 26);
        buttonBitmaps[10] = Bitmap.createBitmap(baseBitmap2, 134, 26, 67, 26);
        buttonBitmaps[11] = Bitmap.createBitmap(baseBitmap2, 201, 26, 67, 26);
        
        // Two 27 pixel squares side by side, at x = 0 and x = 27.
        buttonBitmaps[12] = Bitmap.createBitmap(baseBitmap3, 0, 0, 27, 27);
        buttonBitmaps[13] = Bitmap.createBitmap(baseBitmap3, 27, 0, 27, 27);
        
        // Two 60 by 69 tiles side by side; loadMenuBitmaps cuts the same sheet the same way into
        // screen slots 5 and 6.
        buttonBitmaps[14] = Bitmap.createBitmap(baseBitmap4, 0, 0, 60, 69);
        buttonBitmaps[15] = Bitmap.createBitmap(baseBitmap4, 60, 0, 60, 69);
        
        // Decoded whole, with no slicing, so there is no sheet to free for this slot.
        buttonBitmaps[16] = BitmapFactory.decodeResource(resources, R.drawable.sdpic);
        
        // The sheets are only needed as sources while cutting, so they are freed after every slice
        // has been created.
        if(!baseBitmap1.isRecycled()){
            
            baseBitmap1.recycle();
            
        }
        
        if(!baseBitmap2.isRecycled()){
            
            baseBitmap2.recycle();
            
        }
        
        if(!baseBitmap3.isRecycled()){
            
            baseBitmap3.recycle();
            
        }
        
        if(!baseBitmap4.isRecycled()){
            
            baseBitmap4.recycle();
            
        }
        
        // Returns true on every path; a failed decode shows up as an exception or a null slot, not
        // as false.
        return true;
        
    }//end loadButtonBitmaps.
    
    /**
     * Same pattern as recycleScreenBitmaps, over all buttonBitmapCount slots, whichever method
     * filled them.
     */
    public static boolean recycleButtonBitmaps(){
        
        for(int count = 0; count < buttonBitmapCount; count++){
            
            if(buttonBitmaps[count] != null && !buttonBitmaps[count].isRecycled()){
                
                buttonBitmaps[count].recycle();
                
                buttonBitmaps[count] = null;
                
            }
            
        }
        
        return true;
        
    }//end recycleButtonBitmaps.
    
    /**
     * 加载登录背景图片.
     */
    public static boolean loadLoginBitmaps(Resources resources){
        
        // Freeing all three groups before decoding keeps the old bitmaps from staying in memory
        // next to the new ones and leaves every slot that this method does not set at null.
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        screenBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.login);
        screenBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.text1);
        screenBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.text2);
        screenBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.text3);
        screenBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.text4);
        screenBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.text5);
        screenBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.text6);
        
        // Scaling with filtering enabled gives each text image a 0.8 size copy; a 100 by 50 source
        // becomes 80 by 40. Both copies are kept, in slots 3 to 6 and 7 to 10.
        Matrix matrix = new Matrix();
        matrix.postScale(0.8F, 0.8F);
        
        // Text3 to text6 must decode to non-null bitmaps, or getWidth throws here.
        int width = screenBitmaps[3].getWidth();
        int height = screenBitmaps[3].getHeight();
        
        screenBitmaps[7] = Bitmap.createBitmap(screenBitmaps[3], 0, 0, width, height, matrix, true);
        
        width = screenBitmaps[4].getWidth();
        height = screenBitmaps[4].getHeight();
        
        screenBitmaps[8] = Bitmap.createBitmap(screenBitmaps[4], 0, 0, width, height, matrix, true);
        
        width = screenBitmaps[5].getWidth();
        height = screenBitmaps[5].getHeight();
        
        screenBitmaps[9] = Bitmap.createBitmap(screenBitmaps[5], 0, 0, width, height, matrix, true);
        
        width = screenBitmaps[6].getWidth();
        height = screenBitmaps[6].getHeight();
        
        screenBitmaps[10] = Bitmap.createBitmap(screenBitmaps[6], 0, 0, width, height, matrix, true);
        
        // A 5 by 2 grid of 120 by 85 tiles. Slot = 11 + row * 5 + column and x = column * 120;
        // slot 18 is row 1, column 2, so the tile starts at (240, 85).
        Bitmap baseBitmap = BitmapFactory.decodeResource(resources, R.drawable.xianhe);
        
        screenBitmaps[11] = Bitmap.createBitmap(baseBitmap, 0, 0, 120, 85);
        screenBitmaps[12] = Bitmap.createBitmap(baseBitmap, 120, 0, 120, 85);
        screenBitmaps[13] = Bitmap.createBitmap(baseBitmap, 240, 0, 120, 85);
        screenBitmaps[14] = Bitmap.createBitmap(baseBitmap, 360, 0, 120, 85);
        screenBitmaps[15] = Bitmap.createBitmap(baseBitmap, 480, 0, 120, 85);
        
        screenBitmaps[16] = Bitmap.createBitmap(baseBitmap, 0, 85, 120, 85);
        screenBitmaps[17] = Bitmap.createBitmap(baseBitmap, 120, 85, 120, 85);
        screenBitmaps[18] = Bitmap.createBitmap(baseBitmap, 240, 85, 120, 85);
        screenBitmaps[19] = Bitmap.createBitmap(baseBitmap, 360, 85, 120, 85);
        screenBitmaps[20] = Bitmap.createBitmap(baseBitmap, 480, 85, 120, 85);
        
        // The sheet is recycled only after all ten tiles have been cut from it.
        if(!baseBitmap.isRecycled()){
            
            baseBitmap.recycle();
            
        }
        
        // Slot 21 is set only by this method; after loadScreenBitmapsAlt it stays null.
        screenBitmaps[21] = BitmapFactory.decodeResource(resources, R.drawable.logo);
                
        screenBitmaps[22] = BitmapFactory.decodeResource(resources, R.drawable.image14);
        screenBitmaps[23] = BitmapFactory.decodeResource(resources, R.drawable.image15);
        screenBitmaps[24] = BitmapFactory.decodeResource(resources, R.drawable.image16);
        
        // Crops the top-left 84 by 66 area of image14 into its own bitmap, so image14 must be at
        // least that large.
        screenBitmaps[25] = Bitmap.createBitmap(screenBitmaps[22], 0, 0, 84, 66);
        
        //宠物图片.
        screenBitmaps[26] = BitmapFactory.decodeResource(resources, R.drawable.pet001);
        screenBitmaps[27] = BitmapFactory.decodeResource(resources, R.drawable.pet002);
        screenBitmaps[28] = BitmapFactory.decodeResource(resources, R.drawable.pet003);
        screenBitmaps[29] = BitmapFactory.decodeResource(resources, R.drawable.pet004);
        screenBitmaps[30] = BitmapFactory.decodeResource(resources, R.drawable.pet005);
        screenBitmaps[31] = BitmapFactory.decodeResource(resources, R.drawable.pet006);
        screenBitmaps[32] = BitmapFactory.decodeResource(resources, R.drawable.pet007);
        screenBitmaps[33] = BitmapFactory.decodeResource(resources, R.drawable.pet008);
        
        //vip图片.
        screenBitmaps[34] = BitmapFactory.decodeResource(resources, R.drawable.viplogo);
        screenBitmaps[35] = BitmapFactory.decodeResource(resources, R.drawable.viplogo2);
        
        return true;
        
    }//end loadLoginBitmaps.
    
    /**
     * Frees only the overlay; loadMapBitmaps calls it because the general recycle methods do not
     * touch overlayBitmap.
     */
    public static boolean recycleOverlayBitmap(){
        
        if((overlayBitmap != null) && !overlayBitmap.isRecycled()){
            
            overlayBitmap.recycle();
            
            overlayBitmap = null;
            
        }
        
        return true;
        
    }//end recycleOverlayBitmap.
    
    /**
     * Fills the same slots as loadLoginBitmaps except slot 21, which the earlier
     * recycleScreenBitmaps call leaves null. Code that draws from this layout must not read slot
     * 21.
     */
    public static boolean loadScreenBitmapsAlt(Resources resources){
        
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        // The base images go into slots 0 to 6, and their scaled copies into slots 7 to 10 below,
        // as in loadLoginBitmaps.
        screenBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.login);
        screenBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.text1);
        screenBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.text2);
        screenBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.text3);
        screenBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.text4);
        screenBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.text5);
        screenBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.text6);
        
        Matrix matrix = new Matrix();
        matrix.postScale(0.8F, 0.8F);
        
        int width = screenBitmaps[3].getWidth();
        int height = screenBitmaps[3].getHeight();
        
        screenBitmaps[7] = Bitmap.createBitmap(screenBitmaps[3], 0, 0, width, height, matrix, true);
        
        width = screenBitmaps[4].getWidth();
        height = screenBitmaps[4].getHeight();
        
        screenBitmaps[8] = Bitmap.createBitmap(screenBitmaps[4], 0, 0, width, height, matrix, true);
        
        width = screenBitmaps[5].getWidth();
        height = screenBitmaps[5].getHeight();
        
        screenBitmaps[9] = Bitmap.createBitmap(screenBitmaps[5], 0, 0, width, height, matrix, true);
        
        width = screenBitmaps[6].getWidth();
        height = screenBitmaps[6].getHeight();
        
        screenBitmaps[10] = Bitmap.createBitmap(screenBitmaps[6], 0, 0, width, height, matrix, true);
        
        // Same 5 by 2 grid of 120 by 85 tiles into slots 11 to 20 as in loadLoginBitmaps.
        Bitmap baseBitmap = BitmapFactory.decodeResource(resources, R.drawable.xianhe);
        
        screenBitmaps[11] = Bitmap.createBitmap(baseBitmap, 0, 0, 120, 85);
        screenBitmaps[12] = Bitmap.createBitmap(baseBitmap, 120, 0, 120, 85);
        screenBitmaps[13] = Bitmap.createBitmap(baseBitmap, 240, 0, 120, 85);
        screenBitmaps[14] = Bitmap.createBitmap(baseBitmap, 360, 0, 120, 85);
        screenBitmaps[15] = Bitmap.createBitmap(baseBitmap, 480, 0, 120, 85);
        
        screenBitmaps[16] = Bitmap.createBitmap(baseBitmap, 0, 85, 120, 85);
        screenBitmaps[17] = Bitmap.createBitmap(baseBitmap, 120, 85, 120, 85);
        screenBitmaps[18] = Bitmap.createBitmap(baseBitmap, 240, 85, 120, 85);
        screenBitmaps[19] = Bitmap.createBitmap(baseBitmap, 360, 85, 120, 85);
        screenBitmaps[20] = Bitmap.createBitmap(baseBitmap, 480, 85, 120, 85);
        
        if(!baseBitmap.isRecycled()){
            
            baseBitmap.recycle();
            
        }
        
        // Slot 21 is skipped here; the list resumes at slot 22.
        screenBitmaps[22] = BitmapFactory.decodeResource(resources, R.drawable.image14);
        screenBitmaps[23] = BitmapFactory.decodeResource(resources, R.drawable.image15);
        screenBitmaps[24] = BitmapFactory.decodeResource(resources, R.drawable.image16);
        
        screenBitmaps[25] = Bitmap.createBitmap(screenBitmaps[22], 0, 0, 84, 66);
        
        //宠物图片.
        screenBitmaps[26] = BitmapFactory.decodeResource(resources, R.drawable.pet001);
        screenBitmaps[27] = BitmapFactory.decodeResource(resources, R.drawable.pet002);
        screenBitmaps[28] = BitmapFactory.decodeResource(resources, R.drawable.pet003);
        screenBitmaps[29] = BitmapFactory.decodeResource(resources, R.drawable.pet004);
        screenBitmaps[30] = BitmapFactory.decodeResource(resources, R.drawable.pet005);
        screenBitmaps[31] = BitmapFactory.decodeResource(resources, R.drawable.pet006);
        screenBitmaps[32] = BitmapFactory.decodeResource(resources, R.drawable.pet007);
        screenBitmaps[33] = BitmapFactory.decodeResource(resources, R.drawable.pet008);
        
        //vip图片.
        screenBitmaps[34] = BitmapFactory.decodeResource(resources, R.drawable.viplogo);
        screenBitmaps[35] = BitmapFactory.decodeResource(resources, R.drawable.viplogo2);
       
        return true;
        
    }//end loadScreenBitmapsAlt.
    
    /**
     * Frees everything tied to a map screen: tiles, the background, blocks, faces, both digit rows
     * and the score bitmap. Every freed field is nulled, so repeated calls are harmless.
     */
    public static boolean recycleMapBitmaps(){
        
        // Loops over the current mapHeight and mapWidth, which index mapTiles as [row][column].
        for(int count1 = 0; count1 < mapHeight; count1++){
            
            for(int count2 = 0; count2 < mapWidth; count2++){
                
                if(mapTiles[count1][count2] != null && !mapTiles[count1][count2].isRecycled()){
                    
                    mapTiles[count1][count2].recycle();
                    
                    mapTiles[count1][count2] = null;
                    
                }
                
            }
            
        }
        
        // GameMessage keeps bitmaps of its own, and this call releases them along with the map
        // set.
        GameMessage.recycleBitmaps();
        
        if(mapBackground != null && !mapBackground.isRecycled()){
            
            mapBackground.recycle();
            
            mapBackground = null;
            
        }
        
        // Covers all 20 block slots even though loadMapBitmaps fills only slots 0 to 13; the null
        // check skips the empty ones.
        for(int count = 0; count < blockBitmapCount; count++){
            
            if(blockBitmaps[count] != null && !blockBitmaps[count].isRecycled()){
                
                blockBitmaps[count].recycle();
                
                blockBitmaps[count] = null;
                
            }
            
        }
        
        // loadMapBitmaps fills face slots 0 to 10, and the null check skips the remaining four of
        // the 15.
        for(int count = 0; count < faceBitmapCount; count++){
            
            if(faceBitmaps[count] != null && !faceBitmaps[count].isRecycled()){
                
                faceBitmaps[count].recycle();
                
                faceBitmaps[count] = null;
                
            }
            
        }
        
        // Both digit arrays have 12 slots, so one loop handles the top and bottom glyph at each
        // index.
        for(int count = 0; count < 12; count++){
            
            if(digitTopBitmaps[count] != null && !digitTopBitmaps[count].isRecycled()){
                
                digitTopBitmaps[count].recycle();
                
                digitTopBitmaps[count] = null;
                
            }
            
            if(digitBottomBitmaps[count] != null && !digitBottomBitmaps[count].isRecycled()){
                
                digitBottomBitmaps[count].recycle();
                
                digitBottomBitmaps[count] = null;
                
            }
            
        }
        
        // scoreBitmap is part of the map set here, so every load method, which calls
        // recycleMapBitmaps, also frees it.
        if(scoreBitmap != null && !scoreBitmap.isRecycled()){
            
            scoreBitmap.recycle();
            
            scoreBitmap = null;
            
        }
        
        return true;
        
    }//end recycleMapBitmaps.
    
    /**
     * Layout after this call: slot 0 is the background, slot 1 is button003, and slot 2 is a 0.8
     * scaled copy of slot 1.
     */
    public static boolean loadBackgroundBitmaps(Resources resources){
        
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        screenBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.bgimg);
        screenBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.button003);
        
        Matrix matrix = new Matrix();
        matrix.postScale(0.8F, 0.8F);
        
        int width = screenBitmaps[1].getWidth();
        int height = screenBitmaps[1].getHeight();
        
        screenBitmaps[2] = Bitmap.createBitmap(screenBitmaps[1], 0, 0, width, height, matrix, true);
        
        return true;
        
    }//end loadBackgroundBitmaps.
    
    /**
     * Frees the three groups that every load method clears first, leaving the HUD singles and
     * overlayBitmap in place.
     */
    public static boolean recycleAllBitmaps(){
        
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        return true;
        
    }//end recycleAllBitmaps.
    
    /**
     * Starts with the same three slots as loadBackgroundBitmaps, then adds menu images in slots 3
     * to 9.
     */
    public static boolean loadMenuBitmaps(Resources resources){
        
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        screenBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.bgimg);
        screenBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.button003);
        
        Matrix matrix = new Matrix();
        matrix.postScale(0.8F, 0.8F);
        
        int width = screenBitmaps[1].getWidth();
        int height = screenBitmaps[1].getHeight();
        
        screenBitmaps[2] = Bitmap.createBitmap(screenBitmaps[1], 0, 0, width, height, matrix, true);
        
        screenBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.image1);
        
        Matrix matrix2 = new Matrix();
        // A 180 degree rotation turns the image upside down and mirrors it left to right, giving a
        // flipped copy of image1 for slot 4.
        matrix2.postRotate(180F);
        
        // Takes an 800 by 114 region from (0, 0), so image1 must be at least that size or
        // createBitmap throws IllegalArgumentException.
        screenBitmaps[4] = Bitmap.createBitmap(screenBitmaps[3], 0, 0, 800, 114, matrix2, true);
        
        // Same two 60 by 69 cuts as buttonBitmaps 14 and 15, but stored in screen slots 5 and 6.
        Bitmap baseBitmap = BitmapFactory.decodeResource(resources, R.drawable.button005);
        
        screenBitmaps[5] = Bitmap.createBitmap(baseBitmap, 0, 0, 60, 69);
        screenBitmaps[6] = Bitmap.createBitmap(baseBitmap, 60, 0, 60, 69);
        
        screenBitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.image2);
        screenBitmaps[8] = BitmapFactory.decodeResource(resources, R.drawable.image3);
        screenBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.image4);
        
        // The sheet is freed after image2 to image4 are decoded; it is no longer needed once slots
        // 5 and 6 exist.
        if(!baseBitmap.isRecycled()){
                        
            baseBitmap.recycle();
            
        }
        
        return true;
        
    }//end loadMenuBitmaps.
    
    /**
     * Frees the same groups as recycleAllBitmaps, plus the individual joystick, tip, overlay,
     * status, item, icon, cursor and select bitmaps.
     */
    public static boolean recycleHudBitmaps(){
        
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        // Each single is nulled after recycling, so a later call skips it and drawing code can
        // test for null.
        if(joystickBitmap != null && !joystickBitmap.isRecycled()){
            
            joystickBitmap.recycle();
            
            joystickBitmap = null;
            
        }
        
        if(tipBitmap != null && !tipBitmap.isRecycled()){
            
            tipBitmap.recycle();
            
            tipBitmap = null;
            
        }
        
        if(overlayBitmap != null && !overlayBitmap.isRecycled()){
            
            overlayBitmap.recycle();
            
            overlayBitmap = null;
            
        }
        
        if(statusBitmap != null && !statusBitmap.isRecycled()){
            
            statusBitmap.recycle();
            
            statusBitmap = null;
            
        }
        
        if(itemBitmap != null && !itemBitmap.isRecycled()){
            
            itemBitmap.recycle();
            
            itemBitmap = null;
            
        }
        
        if(iconBitmap != null && !iconBitmap.isRecycled()){
            
            iconBitmap.recycle();
            
            iconBitmap = null;
            
        }
        
        if(cursorBitmap != null && !cursorBitmap.isRecycled()){
            
            cursorBitmap.recycle();
            
            cursorBitmap = null;
            
        }
        
        if(selectBitmap != null && !selectBitmap.isRecycled()){
            
            selectBitmap.recycle();
            
            selectBitmap = null;
            
        }
        
        return true;
        
    }//end recycleHudBitmaps.
    
    /**
     * Puts button003 in slot 0 and its 0.8 scaled copy in slot 1, one index lower than in
     * loadBackgroundBitmaps, so drawing code must use this method's indices.
     */
    public static boolean loadSmallButtonBitmap(Resources resources){
        
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        screenBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.button003);
        
        Matrix matrix = new Matrix();
        matrix.postScale(0.8F, 0.8F);
        
        int width = screenBitmaps[0].getWidth();
        int height = screenBitmaps[0].getHeight();
        
        screenBitmaps[1] = Bitmap.createBitmap(screenBitmaps[0], 0, 0, width, height, matrix, true);
        
        return true;
        
    }//end loadSmallButtonBitmap.
    
    /**
     * Builds the map screen set: empty grid arrays, block and face tiles, both digit rows, three
     * buttons and specialBitmap. The sheets are freed at the end.
     */
    public static boolean loadMapBitmaps(Resources resources){
        
        recycleButtonBitmaps();
        
        recycleScreenBitmaps();
        
        recycleMapBitmaps();
        
        // Also frees the overlay, which the three general recycle calls leave alone.
        recycleOverlayBitmap();
        
        mapGrid = null;
        mapFlags = null;
        
        // New int arrays start at zero, so every cell of mapGrid and mapFlags reads 0 until game
        // code sets it.
        mapGrid = new int[mapHeight][mapWidth];
        
        mapFlags = new int[mapHeight][mapWidth];
    	
    	// block1 supplies six 100 by 85 tiles and block2 seven, so the sheets must be at least 600
    	// and 700 pixels wide.
    	Bitmap baseBitmap1 = BitmapFactory.decodeResource(resources, R.drawable.block1);
    	Bitmap baseBitmap2 = BitmapFactory.decodeResource(resources, R.drawable.block2);
    
            // Tile i of block1 starts at x = i * 100; slot 5 starts at x = 500.
            blockBitmaps[0] = Bitmap.createBitmap(baseBitmap1, 0, 0, 100, 85);
            blockBitmaps[1] = Bitmap.createBitmap(baseBitmap1, 100, 0, 100, 85);
            blockBitmaps[2] = Bitmap.createBitmap(baseBitmap1, 200, 0, 100, 85);
            blockBitmaps[3] = Bitmap.createBitmap(baseBitmap1, 300, 0, 100, 85);
            blockBitmaps[4] = Bitmap.createBitmap(baseBitmap1, 400, 0, 100, 85);
            
            blockBitmaps[5] = Bitmap.createBitmap(baseBitmap1, 500, 0, 100, 85);
            // Tile i of block2 goes into slot 6 + i at x = i * 100; slot 12 starts at x = 600.
            blockBitmaps[6] = Bitmap.createBitmap(baseBitmap2, 0, 0, 100, 85);
            blockBitmaps[7] = Bitmap.createBitmap(baseBitmap2, 100, 0, 100, 85);
            blockBitmaps[8] = Bitmap.createBitmap(baseBitmap2, 200, 0, 100, 85);
            blockBitmaps[9] = Bitmap.createBitmap(baseBitmap2, 300, 0, 100, 85);
            
            blockBitmaps[10] = Bitmap.createBitmap(baseBitmap2, 400, 0, 100, 85);
            blockBitmaps[11] = Bitmap.createBitmap(baseBitmap2, 500, 0, 100, 85);
            blockBitmaps[12] = Bitmap.createBitmap(baseBitmap2, 600, 0, 100, 85);
            // Slot 13 is block3 decoded whole; slots 14 to 19 stay null.
            blockBitmaps[13] = BitmapFactory.decodeResource(resources, R.drawable.block3);
            
            // The face sheet is cut into 11 squares of 60 pixels: slot i starts at x = i * 60, so
            // slot 10 starts at 600.
            Bitmap baseBitmap3 = BitmapFactory.decodeResource(resources, R.drawable.face);
                                    
            faceBitmaps[0]  = Bitmap.createBitmap(baseBitmap3, 0, 0, 60, 60);
            faceBitmaps[1]  = Bitmap.createBitmap(baseBitmap3, 60, 0, 60, 60);
            faceBitmaps[2]  = Bitmap.createBitmap(baseBitmap3, 120, 0, 60, 60);
            faceBitmaps[3]  = Bitmap.createBitmap(baseBitmap3, 180, 0, 60, 60);
            faceBitmaps[4]  = Bitmap.createBitmap(baseBitmap3, 240, 0, 60, 60);
            faceBitmaps[5] = Bitmap.createBitmap(baseBitmap3, 300, 0, 60, 60);
            
            faceBitmaps[6] = Bitmap.createBitmap(baseBitmap3, 360, 0, 60, 60);
            faceBitmaps[7] = Bitmap.createBitmap(baseBitmap3, 420, 0, 60, 60);
            faceBitmaps[8] = Bitmap.createBitmap(baseBitmap3, 480, 0, 60, 60);
            faceBitmaps[9] = Bitmap.createBitmap(baseBitmap3, 540, 0, 60, 60);
            faceBitmaps[10] = Bitmap.createBitmap(baseBitmap3, 600, 0, 60, 60);
            
            Bitmap baseBitmap4 = BitmapFactory.decodeResource(resources, R.drawable.digital);
            
            // Glyph i of the top row is 25 by 40 at x = i * 25; glyph 11 starts at x = 275, so the
            // sheet must be at least 300 by 80.
            digitTopBitmaps[0] = Bitmap.createBitmap(baseBitmap4, 0, 0, 25, 40);
            digitTopBitmaps[1] = Bitmap.createBitmap(baseBitmap4, 25, 0, 25, 40);
            digitTopBitmaps[2] = Bitmap.createBitmap(baseBitmap4, 50, 0, 25, 40);
            digitTopBitmaps[3] = Bitmap.createBitmap(baseBitmap4, 75, 0, 25, 40);
            digitTopBitmaps[4] = Bitmap.createBitmap(baseBitmap4, 100, 0, 25, 40);
            
            digitTopBitmaps[5] = Bitmap.createBitmap(baseBitmap4, 125, 0, 25, 40);
            digitTopBitmaps[6] = Bitmap.createBitmap(baseBitmap4, 150, 0, 25, 40);
            digitTopBitmaps[7] = Bitmap.createBitmap(baseBitmap4, 175, 0, 25, 40);
            digitTopBitmaps[8] = Bitmap.createBitmap(baseBitmap4, 200, 0, 25, 40);
            digitTopBitmaps[9] = Bitmap.createBitmap(baseBitmap4, 225, 0, 25, 40);
            
            digitTopBitmaps[10] = Bitmap.createBitmap(baseBitmap4, 250, 0, 25, 40);
            digitTopBitmaps[11] = Bitmap.createBitmap(baseBitmap4, 275, 0, 25, 40);
            
            // The bottom row uses the same x steps with y = 40.
            digitBottomBitmaps[0] = Bitmap.createBitmap(baseBitmap4, 0, 40, 25, 40);
            digitBottomBitmaps[1] = Bitmap.createBitmap(baseBitmap4, 25, 40, 25, 40);
            digitBottomBitmaps[2] = Bitmap.createBitmap(baseBitmap4, 50, 40, 25, 40);
            digitBottomBitmaps[3] = Bitmap.createBitmap(baseBitmap4, 75, 40, 25, 40);
            digitBottomBitmaps[4] = Bitmap.createBitmap(baseBitmap4, 100, 40, 25, 40);
            
            digitBottomBitmaps[5] = Bitmap.createBitmap(baseBitmap4, 125, 40, 25, 40);
            digitBottomBitmaps[6] = Bitmap.createBitmap(baseBitmap4, 150, 40, 25, 40);
            digitBottomBitmaps[7] = Bitmap.createBitmap(baseBitmap4, 175, 40, 25, 40);
            digitBottomBitmaps[8] = Bitmap.createBitmap(baseBitmap4, 200, 40, 25, 40);
            digitBottomBitmaps[9] = Bitmap.createBitmap(baseBitmap4, 225, 40, 25, 40);
            
            digitBottomBitmaps[10] = Bitmap.createBitmap(baseBitmap4, 250, 40, 25, 40);
            digitBottomBitmaps[11] = Bitmap.createBitmap(baseBitmap4, 275, 40, 25, 40);
            
            Bitmap baseBitmap5 = BitmapFactory.decodeResource(resources, R.drawable.button006);
            
            // Three 150 by 41 tiles go into button slots 0 to 2. The earlier recycleButtonBitmaps
            // leaves slots 3 to 16 null.
            buttonBitmaps[0] = Bitmap.createBitmap(baseBitmap5, 0, 0, 150, 41);
            buttonBitmaps[1] = Bitmap.createBitmap(baseBitmap5, 150, 0, 150, 41);
            buttonBitmaps[2] = Bitmap.createBitmap(baseBitmap5, 300, 0, 150, 41);                        
            
            // The previous specialBitmap is recycled before it is replaced so that it does not
            // stay in memory; the new decode overwrites the field right after.
            if(specialBitmap != null && !specialBitmap.isRecycled()){
                
                specialBitmap.recycle();
                
            }
            
            specialBitmap = BitmapFactory.decodeResource(resources, R.drawable.image17);
                        
            // All five sheets are freed only after every slice has been cut from them.
            if(!baseBitmap1.isRecycled()){
                
                baseBitmap1.recycle();
                
            }
            
            if(!baseBitmap2.isRecycled()){
                
                baseBitmap2.recycle();
                
            }
            
            if(!baseBitmap3.isRecycled()){
                
                baseBitmap3.recycle();
                
            }
            
            if(!baseBitmap4.isRecycled()){
                
                baseBitmap4.recycle();
                
            }
            
            if(!baseBitmap5.isRecycled()){
                
                baseBitmap5.recycle();
                
            }
            
        // Asks the VM to collect the freed bitmaps and sheets now; the request is a hint and may
        // not run at once.
        System.gc();
        
        return true;
        
    }//end loadMapBitmaps.
    
}
