/*
 * Loads and caches PNG sprites by index, and queues draw commands that are later rendered one slot
 * at a time. Images come from two sources: single PNG resources named in imageNames, loaded lazily
 * into imageCache by getImage, and "page" images cut from a packed data file by loadPageImages
 * into pageImages. The add methods cull each command against the GameMap view and write it into
 * one slot of the parallel arrays. advance then records that slot in drawOrder. drawSlot converts
 * a slot's world position into screen coordinates and dispatches on its type to the matching
 * Graphics or DirectGraphics call. Small helpers cover box overlap, bit tests and big-endian
 * reads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 图片精灵渲染器
 * 使用PNG格式
 */
public final class SpriteRenderer {

/**
 * Image ids at or above this value address page images: id / PAGE_SIZE picks the page and id %
 * PAGE_SIZE the entry, so 203 means page 1, entry 3.
 */
public static final int PAGE_SIZE = 200;
/** 图片名称集合 */
public static final String[] imageNames = {"airattack","aireft","airice","back","bar","bigdragon","bigdragonsd",
"bighole","boat","bow","box","button","catface","cp","danceeff","diswall","door","dragon","dragonsd","eddy","enemy0",
"enemy0e","enemy1","expression","floatgrass","fly","flyboat","food","foodji","foot","game2dragon","game2floor","game2fog",
"game2grass","game2like","game2rice","game2shandow","game2ui","game2word","game3bg","game3dragon","game3pour","game4samllhole",
"game4wave","gamebg","gamebone","gamefloor1","gamefloor2","gamegrass","gamemontine","gameno1","gameno2","gameover","gamepress",
"gamerole","gameshadow","gamestone1","gamestone2","gametree","grass","hititemeft","horse","iceside","item","itemdivison",
"itemgif0","itemgif1","itemname","itemselcet","itemUI","loadcat","loadmouse","mapbg","menuarrow","menubg","menucat","midtree",
"monternet","msgbox","msghelp","name","npc0e","number","numberbutton","openbg1","openbg2","openimg1","openimg10","openimg11",
"openimg12","openimg13","openimg14","openimg15","openimg16","openimg17","openimg18","openimg19","openimg2","openimg20","openimg21",
"openimg22","openimg23","openimg24","openimg25","openimg26","openimg3","openimg4","openimg5","openimg6","openimg7","openimg8",
"openimg9","openword","otherdragon","overword","pass","pressdeft","ring","role0","role0attack","role0e","role1","role1e","role2",
"role2e","role3","role3e","role4","role4e","score","scorpion","seastone","shadow","smalldragon","smallhole","smallsd","snail","snail2",
"sp","stonewall","thron","timeji","tree","treeshandow","uiitem","wall","wave","wave1","wood","opwninfo"};

	/**
	 * One slot per name in imageNames, each wrapped in a one-element array so that clearImage can
	 * drop an image by replacing the inner array; a null entry means not loaded yet or failed to
	 * load.
	 */
	private static Image[][] imageCache = new Image[imageNames.length][1];
	private static Image[] imageSingles = new Image[imageNames.length];
	/**
	 * Two pages; loadPageImages allocates each page with one entry per requested name, in the
	 * order the names were given.
	 */
	private static Image[][] pageImages = new Image[2][];

//============================图片缓冲队列================================================================
/**
 * 获取缓冲图片,未加载时先加载
 * @param index 图片编号,负数映射为 127 - index
 */	
public static Image getImage(int index){
	// Non-negative ids index the cache directly, and the image is loaded on first use.
	if(index >= 0){
		// loadImage returns null on failure, so a failed slot stays null and every later call
		// tries the load again.
		if(imageCache[index][0] == null){
			imageCache[index][0] = loadImage(imageNames[index]);
		}
		return imageCache[index][0];
	}
	else{
		// Negative ids are moved above the byte range, so -1 (kindNeg1) becomes 128 and -22
		// (kindNeg22) becomes 149.
		index = 127 - index;
		if(imageCache[index][0] == null){
			imageCache[index][0] = loadImage(imageNames[index]);
		}
		return imageCache[index][0];
	}
}
/*
 * 获得分页资源图片
 * @param index 图片索引(页号 * PAGE_SIZE + 页内索引)
 * @param pageIndex 未使用
 * @return 图片
 */
public static Image getPageImage(int index,int pageIndex){
	// The page must already have been filled by loadPageImages, or pageImages[kind] is null; the
	// pageIndex argument is not read.
	int kind = index / PAGE_SIZE;
	index = index % PAGE_SIZE;
	return pageImages[kind][index];
}


//===============================新建空白图片==============================================================
/**
 * 新建空白图片
 * @param width 图片宽度
 * @param height 图片高度
 * @return 新建的空白图片
 */
public static Image createBlankImage(int width,int height){
	return Image.createImage(width, height);
}
/*
 * 加载图片
 */
public static Image loadImage(String imgName) {
	Image image = null;
	try{
		// Resources are looked up as /images/<name>.png on the class path; any exception is
		// printed with the name, and null is returned to the caller.
		image = Image.createImage("/images/" + imgName + ".png");
		return image;
	}
	catch(Exception e){
		System.out.println("imgName:"+imgName);
		e.printStackTrace();
		return image;
	}
}
/**
 * 清除图片
 * @param imageNum 图片的编号
 */
public static void clearImage(int imageNum){
	// A fresh one-element array replaces the old one, so the image is no longer held here and the
	// next getImage for this id reloads it; negative ids are mapped as in getImage.
	if(imageNum >= 0){
		imageCache[imageNum] = null;
		imageCache[imageNum] = new Image[1];
	}
	else{
		imageNum = 127 - imageNum;
		imageCache[imageNum] = null;
		imageCache[imageNum] = new Image[1];
	}
}
/**
 * 清除除了参数列出来的图片外的其它图片
 * @param nums 图片编号
 */
public static void clearImagesExcept(int[] nums){
	// Loops over cache positions, so the ids to keep must be given in their mapped form (128 to
	// keep the image reached by -1); an empty array clears every image.
	for(int i=0;i<imageCache.length;i++){
		boolean flag = true;
		for(int j=0;j<nums.length;j++){
			if(nums[j] == i){
				flag = false;
				break;
			}
		}
		if(flag)clearImage(i);
	}
}

/**
 * 清除除了参数列出来的分页图片外的其它图片
 * @param nums 图片编号
 */
public static void clearPageImagesExcept(int[] nums){
	// nums holds page numbers (0 or 1); a cleared page becomes null and must be reloaded before
	// getPageImage can read it.
	for(int i=0;i<pageImages.length;i++){
		boolean flag = true;
		for(int j=0;j<nums.length;j++){
			if(nums[j] == i){
				flag = false;
				break;
			}
		}
		if(flag)pageImages[i] = null;
	}
}

/**
 * Number of slots in the command arrays and in drawOrder.
 */
public static final int MAX_ITEMS = 300;
//==========================绘制圆角矩形队列===================================
public static final byte kind0 = 0, kind1 = 1,
kind2 = 2, kind3 = 3, kind4 = 4, kind5 = 5, kind6 = 6, kind7 = 7, kind8 = 8, kind9 = 9,
kind10 = 10, kind11 = 11, kind12 = 12, kind13 = 13, kind14 = 14, kind15 = 15,
kind16 = 16, kind17 = 17, kind18 = 18, kind19 = 19, kind20 = 20, kind21 = 21,
kind22 = 22, kind23 = 23, kind24 = 24, kind25 = 25, kind26 = 26, kind27 = 27,
kind28 = 28, kind29 = 29, kind30 = 30, kind31 = 31, kind32 = 32, kind33 = 33,
kind34 = 34, kind35 = 35, kind36 = 36, kind37 = 37, kind38 = 38, kind39 = 39,
kind40 = 40, kind41 = 41, kind42 = 42, kind43 = 43, kind44 = 44, kind45 = 45, 
kind46 = 46, kind47 = 47, kind48 = 48, kind49 = 49, kind50 = 50, kind51 = 51,
kind52 = 52, kind53 = 53, kind54 = 54, kind55 = 55, kind56 = 56, kind57 = 57,
kind58 = 58, kind59 = 59, kind60 = 60, kind61 = 61, kind62 = 62, kind63 = 63,
kind64 = 64, kind65 = 65, kind66 = 66, kind67 = 67, kind68 = 68, kind69 = 69,
kind70 = 70, kind71 = 71, kind72 = 72, kind73 = 73, kind74 = 74, kind75 = 75,
kind76 = 76, kind77 = 77, kind78 = 78, kind79 = 79, kind80 = 80, kind81 = 81,
kind82 = 82, kind83 = 83, kind84 = 84, kind85 = 85, kind86 = 86, kind87 = 87,
kind88 = 88, kind89 = 89, kind90 = 90, kind91 = 91, kind92 = 92, kind93 = 93,
kind94 = 94, kind95 = 95, kind96 = 96, kind97 = 97, kind98 = 98, kind99 = 99,
kind100 = 100, kind101 = 101, kind102 = 102, kind103 = 103, kind104 = 104, kind105 = 105,
kind106 = 106, kind107 = 107, kind108 = 108, kind109 = 109, kind110 = 110, kind111 = 111,
kind112 = 112, kind113 = 113, kind114 = 114, kind115 = 115, kind116 = 116, kind117 = 117,
kind118 = 118, kind119 = 119, kind120 = 120, kind121 = 121, kind122 = 122, kind123 = 123,
kind124 = 124, kind125 = 125, kind126 = 126, kind127 = 127,
kindNeg1 = -1, kindNeg2 = -2, kindNeg3 = -3, kindNeg4 = -4, 
kindNeg5 = -5, kindNeg6 = -6, kindNeg7 = -7, kindNeg8 = -8,
kindNeg9 = -9, kindNeg10 = -10, kindNeg11 = -11, kindNeg12 = -12,
kindNeg13 = -13, kindNeg14 = -14, kindNeg15 = -15, kindNeg16 = -16,
kindNeg17 = -17, kindNeg18 = -18, kindNeg19 = -19, kindNeg20 = -20,
kindNeg21 = -21, kindNeg22 = -22;

/**
 * isOnScreen recognises only these two anchors, so the culled add methods queue nothing for any
 * other anchor.
 */
public static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
public static final int ANCHOR_BOTTOM_LEFT = Graphics.BOTTOM | Graphics.LEFT;

/**
 * mode5 equals kind5, which is the image case in drawSlot; every image add method stores it as the
 * slot type.
 */
public static final byte phase0 = 0, phase1 = 1, phase2 = 2, phase3 = 3;
public static final byte mode0 = 0, mode1 = 1, mode2 = 2, mode3 = 3,
						 mode4 = 4, mode5 = 5;
/**
 * Next slot to write. It wraps to 0 after MAX_ITEMS, so a further add overwrites the oldest slot.
 */
static int writeIndex = 0;
/**
 * 绘制到画笔指针
 */
public static int[] drawOrder = new int[MAX_ITEMS];
/**
 * 绘制到画笔的图像数
 */
public static short drawCount = 0;
/**
 * Slot i across all these parallel arrays forms one queued command; each add call overwrites only
 * the fields it takes.
 */
static short[] srcX = new short[MAX_ITEMS];
static short[] srcY = new short[MAX_ITEMS];
static short[] srcW = new short[MAX_ITEMS];
static short[] srcH = new short[MAX_ITEMS];
static short[] posX = new short[MAX_ITEMS];
static short[] posY = new short[MAX_ITEMS];
static short[] rectW = new short[MAX_ITEMS];
static short[] rectH = new short[MAX_ITEMS];
static short[] arcW = new short[MAX_ITEMS];
static short[] arcH = new short[MAX_ITEMS];
static short[] layer = new short[MAX_ITEMS];
static short[] imageId = new short[MAX_ITEMS];
static int[] anchor = new int[MAX_ITEMS];
static byte[] transform = new byte[MAX_ITEMS];
static boolean[] filled = new boolean[MAX_ITEMS];
static int[] color = new int[MAX_ITEMS];
static String[] text = new String[MAX_ITEMS];
/**
 * Selects the case in drawSlot: 0 rounded rectangle, 1 rectangle, 2 arc, 3 line, 4 text, 5 image
 * region; any other value draws nothing.
 */
static byte[] type = new byte[MAX_ITEMS];
//=============================================================================
public static final byte level15 = 15, level14 = 14, level13 = 13, level12 = 12, 
								level11 = 11, level10 = 10, level9 = 9, level8 = 8, level7 = 7,
								level6 = 6, level5 = 5, level4 = 4, level3 = 3, level2 = 2, 
								level1 = 1, level0 = 0;
//=============================================================================
public static void addText(byte type, String text,
        int posX, int posY, int anchor, int color, int layer)
{
	// Text is queued without culling; drawSlot draws it only when type is kind4.
	SpriteRenderer.text[writeIndex] = text;
	SpriteRenderer.type[writeIndex] = type;
	SpriteRenderer.posX[writeIndex] = (short)posX;
	SpriteRenderer.posY[writeIndex] = (short)posY;
	SpriteRenderer.anchor[writeIndex] = anchor;
	SpriteRenderer.color[writeIndex] = color;
	SpriteRenderer.layer[writeIndex] = (short)layer;
	advance();
}

/**
 * For kind0, arcW and arcH are the corner arc sizes; for kind2 drawSlot passes them to fillArc or
 * drawArc as the start angle and arc angle.
 */
public static void addRoundShape(byte type, int posX, int posY,
        int rectW, int rectH, int arcW, int arcH, boolean filled, int anchor,
    									int color, int layer) {
		// A shape that fails the culling test is not queued, and drawCount is left unchanged.
		if(isOnScreen(posX, posY, rectW, rectH, anchor)){
			SpriteRenderer.type[writeIndex] = type;
			SpriteRenderer.posX[writeIndex] = (short) posX;
			SpriteRenderer.posY[writeIndex] = (short) posY;
			SpriteRenderer.rectW[writeIndex] = (short) rectW;
			SpriteRenderer.rectH[writeIndex] = (short) rectH;
			SpriteRenderer.arcW[writeIndex] = (short) arcW;
			SpriteRenderer.arcH[writeIndex] = (short) arcH;
			SpriteRenderer.filled[writeIndex] = filled;
			SpriteRenderer.anchor[writeIndex] = anchor;
			SpriteRenderer.color[writeIndex] = color;
			SpriteRenderer.layer[writeIndex] = (short) layer;
			advance();
		}
	}

/**
 * Takes no filled flag, so the slot keeps whatever filled value an earlier command left there.
 */
public static void addRect(byte type, int posX, int posY, int rectW, int rectH, int anchor, 
		int color, int layer)
{
	if(isOnScreen(posX, posY, rectW, rectH, anchor)){
		SpriteRenderer.type[writeIndex] = type;
		SpriteRenderer.posX[writeIndex] = (short)posX;
		SpriteRenderer.posY[writeIndex] = (short)posY;
		SpriteRenderer.rectW[writeIndex] = (short)rectW;
		SpriteRenderer.rectH[writeIndex] = (short)rectH;
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.color[writeIndex] = color;
		SpriteRenderer.layer[writeIndex] = (short)layer;
		advance();
	}
}

/**
 * Same as addRect, but it also sets whether the box is filled.
 */
public static void addBoxShape(byte type, int posX, int posY, int rectW, 
		int rectH, boolean filled, int anchor, int color, int layer) {
	 if (isOnScreen(posX, posY, rectW, rectH, anchor)) {
		SpriteRenderer.type[writeIndex] = type;
		SpriteRenderer.posX[writeIndex] = (short) posX;
		SpriteRenderer.posY[writeIndex] = (short) posY;
		SpriteRenderer.rectW[writeIndex] = (short) rectW;
		SpriteRenderer.rectH[writeIndex] = (short) rectH;
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.color[writeIndex] = color;
		SpriteRenderer.filled[writeIndex] = filled;
		SpriteRenderer.layer[writeIndex] = (short) layer;
		advance();
	}
}

/**
 * Uses three slots: two shadow copies at (x+1, y) and (x+1, y-1), then the main text at (x, y).
 * With posX 10 and posY 20 the shadows land at (11,20) and (11,19). Because the main text is
 * queued last, it follows the shadows in drawOrder.
 */
public static void addTextLines(byte type,String text,
	int posX,int posY,int anchor,int shadowColor,int color,int layer){
	
	SpriteRenderer.text[writeIndex] = text;
	SpriteRenderer.type[writeIndex] = type;
	SpriteRenderer.posX[writeIndex] = (short)(posX + 1);
	SpriteRenderer.posY[writeIndex] = (short)posY;
	SpriteRenderer.anchor[writeIndex] = anchor;
	SpriteRenderer.color[writeIndex] = shadowColor;
	SpriteRenderer.layer[writeIndex] = (short)layer;
	advance();
	
	SpriteRenderer.text[writeIndex] = text;
	SpriteRenderer.type[writeIndex] = type;
	SpriteRenderer.posX[writeIndex] = (short)(posX + 1);
	SpriteRenderer.posY[writeIndex] = (short)(posY - 1);
	SpriteRenderer.anchor[writeIndex] = anchor;
	SpriteRenderer.color[writeIndex] = shadowColor;
	SpriteRenderer.layer[writeIndex] = (short)layer;
	advance();
	
	SpriteRenderer.text[writeIndex] = text;
	SpriteRenderer.type[writeIndex] = type;
	SpriteRenderer.posX[writeIndex] = (short)(posX);
	SpriteRenderer.posY[writeIndex] = (short)(posY);
	SpriteRenderer.anchor[writeIndex] = anchor;
	SpriteRenderer.color[writeIndex] = color;
	SpriteRenderer.layer[writeIndex] = (short)layer;
	advance();

	
}

/**
 * region is {srcX, srcY, srcW, srcH} as bytes, so each value is at most 127; the slot type is
 * always set to the image case.
 */
public static void addImageBytes(int imageId,int posX,int posY,
		byte[] region,int anchor,byte transform,int layer){

	// region holds {srcX, srcY, srcW, srcH}. Its width and height are what get culled.
	if(isOnScreen(posX, posY, region[2], region[3], anchor)){
		SpriteRenderer.imageId[writeIndex] = (short)imageId;
		SpriteRenderer.posX[writeIndex] = (short)posX;
		SpriteRenderer.posY[writeIndex] = (short)posY;
		SpriteRenderer.srcX[writeIndex] = region[0];
		SpriteRenderer.srcY[writeIndex] = region[1];
		SpriteRenderer.srcW[writeIndex] = region[2];
		SpriteRenderer.srcH[writeIndex] = region[3];
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		SpriteRenderer.layer[writeIndex] = (short)layer;
		SpriteRenderer.type[writeIndex] = mode5;
		advance();
	}
}
/**
 * Same as addImageBytes, but with short region values.
 */
public static void addImageShorts(int imageId,int posX,int posY,
		short[] region,int anchor,byte transform,int layer){

	if(isOnScreen(posX, posY, region[2], region[3], anchor)){
		SpriteRenderer.imageId[writeIndex] = (short)imageId;
		SpriteRenderer.posX[writeIndex] = (short)posX;
		SpriteRenderer.posY[writeIndex] = (short)posY;
		SpriteRenderer.srcX[writeIndex] = region[0];
		SpriteRenderer.srcY[writeIndex] = region[1];
		SpriteRenderer.srcW[writeIndex] = region[2];
		SpriteRenderer.srcH[writeIndex] = region[3];
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		SpriteRenderer.layer[writeIndex] = (short)layer;
		SpriteRenderer.type[writeIndex] = mode5;
		advance();
	}
}
/**
 * The int region values are cast to short when stored.
 */
public static void addImageInts(int imageId,int posX,int posY,
		int[] region,int anchor,byte transform,int layer){

	if(isOnScreen(posX, posY, region[2], region[3], anchor)){
		SpriteRenderer.imageId[writeIndex] = (short)imageId;
		SpriteRenderer.posX[writeIndex] = (short)posX;
		SpriteRenderer.posY[writeIndex] = (short)posY;
		SpriteRenderer.srcX[writeIndex] = (short)region[0];
		SpriteRenderer.srcY[writeIndex] = (short)region[1];
		SpriteRenderer.srcW[writeIndex] = (short)region[2];
		SpriteRenderer.srcH[writeIndex] = (short)region[3];
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		SpriteRenderer.layer[writeIndex] = (short)layer;
		SpriteRenderer.type[writeIndex] = mode5;
		advance();
	}
}

/**
 * Draws the whole image from (0,0). It measures the image through getImage, so the id must be one
 * getImage accepts, and the image is loaded here even when the result is culled.
 */
public static void addImage(int imageId,int posX,int posY,int anchor,byte transform,int layer){

	if(isOnScreen(posX, posY, getImage(imageId).getWidth(),getImage(imageId).getHeight(), anchor)){
		SpriteRenderer.imageId[writeIndex] = (short)imageId;
		SpriteRenderer.posX[writeIndex] = (short)posX;
		SpriteRenderer.posY[writeIndex] = (short)posY;
		SpriteRenderer.srcX[writeIndex] = 0;
		SpriteRenderer.srcY[writeIndex] = 0;
		SpriteRenderer.srcW[writeIndex] = (short)getImage(imageId).getWidth();
		SpriteRenderer.srcH[writeIndex] = (short)getImage(imageId).getHeight();
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		SpriteRenderer.layer[writeIndex] = (short)layer;
		SpriteRenderer.type[writeIndex] = mode5;
		advance();
	}
}

/**
 * Takes the source rectangle as separate arguments; only srcW and srcH are used for culling.
 */
public static void addImageRegion(int imageId, int posX, int posY,
        int srcX, int srcY, int srcW, int srcH, int anchor, byte transform,
        int layer) {

    if (isOnScreen(posX, posY, srcW, srcH, anchor)) {
        SpriteRenderer.imageId[writeIndex] = (short) imageId;
        SpriteRenderer.posX[writeIndex] = (short) posX;
        SpriteRenderer.posY[writeIndex] = (short) posY;
        SpriteRenderer.srcX[writeIndex] = (short) srcX;
        SpriteRenderer.srcY[writeIndex] = (short) srcY;
        SpriteRenderer.srcW[writeIndex] = (short) srcW;
        SpriteRenderer.srcH[writeIndex] = (short) srcH;
        SpriteRenderer.anchor[writeIndex] = anchor;
        SpriteRenderer.transform[writeIndex] = transform;
        SpriteRenderer.layer[writeIndex] = (short) layer;
        SpriteRenderer.type[writeIndex] = mode5;
        advance();
    }
}
	
/**
 * Subtracts the view origin to get screen coordinates. For TOP_LEFT, an item is kept if any part
 * overlaps the screen: with viewX 100, posX 80 and rectW 30, the screen x is -20, which is greater
 * than -30, so it is kept.
 */
public static final boolean isOnScreen(int posX, int posY, int rectW,
        int rectH, int anchor) {
	switch(anchor){
	case ANCHOR_TOP_LEFT:
	    if (posX - GameMap.viewX > -rectW && posX - GameMap.viewX < GameCanvas.SCREEN_WIDTH
	            && posY - GameMap.viewY > -rectH && posY - GameMap.viewY < GameCanvas.SCREEN_HEIGHT) {
	        return true;
	    }
		break;

	case ANCHOR_BOTTOM_LEFT:
	    // For BOTTOM_LEFT, posY is the bottom edge, and its screen y must lie strictly between 0
	    // and SCREEN_HEIGHT + rectH.
	    if (posX - GameMap.viewX > -rectW && posX - GameMap.viewX < GameCanvas.SCREEN_WIDTH
	            && posY - GameMap.viewY > 0 && posY - GameMap.viewY < GameCanvas.SCREEN_HEIGHT
	            + rectH) {
	        return true;
	    }
		break;
	}
	return false;
}
//==============================================================================
public static void drawImageAnchored(Graphics g,
        int imgIndex, int posX, int posY, int sx, int sy, int swidth, int sheight, 
        int anchor, int trans)
{
	// Ids at or above PAGE_SIZE come from the page tables; all others, negatives included, come
	// from getImage.
	Image image = null;
	if(imgIndex >= PAGE_SIZE){
		image = getPageImage(imgIndex,0);
	}else{
		image = getImage(imgIndex);
	}
	int dstX , dstY;
	int manipulation = -1;
	// trans values 0 to 3 select a DirectGraphics manipulation; any other value leaves -1 and
	// draws untransformed. Cases 1 and 3 measure the source x from the right edge instead: for an
	// image 100 wide with sx 10 and swidth 20, sx becomes 70.
	switch(trans){
	case 0:
		manipulation = -1;
		break;
	case 1:
		sx = (image.getWidth() - (sx + swidth));
		manipulation = 8192;
		break;
	case 2:
		// Mirrors the source y in the same way, measured from the bottom edge.
		sy = (image.getHeight() - (sy + sheight));
		manipulation =16384;
		break;
	case 3:
		sx = (image.getWidth() - (sx + swidth));
		sy = (image.getHeight() - (sy + sheight));
		manipulation = 180;
		break;
	}
	//输出画笔
	DirectGraphics g2D = DirectUtils.getDirectGraphics(g);
	//无变换画法
	if(manipulation == -1)
	{
		// Each anchor yields the top-left corner of the region on screen; for TOP|HCENTER with
		// posX 50 and swidth 20, dstX is 40. The clip limits drawing to that box, and the whole
		// image is drawn shifted by (-sx, -sy) so that only the region shows. Anchors not listed
		// draw nothing.
		switch(anchor)
		{
		case ANCHOR_TOP_LEFT:
			dstX = posX;
			dstY = posY;
			//设置绘图范围
			g.setClip(dstX, dstY, swidth, sheight);
			g.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT);
			break;

		case Graphics.BOTTOM | Graphics.LEFT:
			dstX = posX;
			dstY = posY - sheight;
			g.setClip(dstX, dstY, swidth, sheight);
			g.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT);
			break;

		case Graphics.TOP | Graphics.HCENTER:
			dstX = posX - (swidth >>> 1);
			dstY = posY;
			g.setClip(dstX, dstY, swidth, sheight);
			g.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT);
			break;

		case Graphics.TOP | Graphics.RIGHT:
			dstX = posX - swidth;
			dstY = posY;
			g.setClip(dstX, dstY, swidth, sheight);
			g.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT);
			break;

		case Graphics.BOTTOM | Graphics.HCENTER:
			dstX = posX - (swidth >>> 1);
			dstY = posY - sheight;
			g.setClip(dstX, dstY, swidth, sheight);
			g.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT);
			break;
		case Graphics.VCENTER | Graphics.HCENTER:
			dstX = posX - (swidth >>> 1);
			dstY = posY - (sheight >>> 1);
			g.setClip(dstX, dstY, swidth, sheight);
			g.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}
	//有变换画法
	else
	{
		// Same placement as above, but the draw goes through DirectGraphics with the manipulation;
		// g2D comes from g, so it draws within the clip set on g.
		switch(anchor)
		{
		case ANCHOR_TOP_LEFT:
			dstX = posX;
			dstY = posY;
			//设置绘图范围
			g.setClip(dstX, dstY, swidth, sheight);
			g2D.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT,manipulation);
			break;

		case Graphics.BOTTOM | Graphics.LEFT:
			dstX = posX;
			dstY = posY - sheight;
			g.setClip(dstX, dstY, swidth, sheight);
			g2D.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT,manipulation);
			break;

		case Graphics.TOP | Graphics.HCENTER:
			dstX = posX - (swidth >>> 1);
			dstY = posY;
			g.setClip(dstX, dstY, swidth, sheight);
			g2D.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT,manipulation);
			break;

		case Graphics.BOTTOM | Graphics.HCENTER:
			dstX = posX - (swidth >>> 1);
			dstY = posY - sheight;
			g.setClip(dstX, dstY, swidth, sheight);
			g2D.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT,manipulation);
			break;
		case Graphics.VCENTER | Graphics.HCENTER:
			dstX = posX - (swidth >>> 1);
			dstY = posY - (sheight >>> 1);
			g.setClip(dstX, dstY, swidth, sheight);
			g2D.drawImage(image, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT,manipulation);
			break;
		}
	}
	// Restores the full-screen clip so later drawing is not confined to this region.
	g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
}
// ============================================================================
public static boolean overlaps(int element1x0, int element1y0,
        int element1Width, int element1Height, int element2x0, int element2y0,
        int element2Width, int element2Height)
{
    // y values arrive as bottom edges and are turned into top edges here. Edges are inclusive, so
    // boxes that only touch count: x 0 with width 10 against x 10 gives 0 <= 20 and 10 <= 10,
    // which is true.
    element1y0 -= element1Height;
    element2y0 -= element2Height;
    return element1x0 <= element2x0 + element2Width
            && element2x0 <= element1x0 + element1Width
            && element1y0 <= element2y0 + element2Height
            && element2y0 <= element1y0 + element1Height;
}

/**
 * Treats each object's y as its bottom edge, as overlaps expects.
 */
public static boolean collides(GameObject element1, GameObject element2) {

	if (overlaps(element1.x,
            element1.y, element1.width, element1.height, element2.x,
            element2.y, element2.width, element2.height)) {

		return true;
	}

	return false;
}	
	
	
// ============================================================================
/**
 * 画字符串
 * @param g  画笔
 * @param str 绘制的字符串
 * @param x 绘制记录区域的X坐标
 * @param y 绘制记录区域的Y坐标
 * @param anchor 定位标志
 * @param Color  颜色
 */
public static void drawText(final Graphics g, String str, final int x, final int y, final int anchor,final int Color){
	// Resets the clip first, so a clip left by earlier drawing cannot cut the text.
	g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	g.setColor(Color);
	g.drawString(str,x,y,anchor);
}

/*
 * 将新添加的图片标注到画板指针列表当中
 */
private static void advance() {
	// The slot just written is recorded in the draw order, and then the write position moves on.
	drawOrder[drawCount++] = writeIndex;
	// drawOrder has MAX_ITEMS entries and drawCount is not wrapped here, so an advance with
	// drawCount already at MAX_ITEMS throws ArrayIndexOutOfBoundsException.
	if (++writeIndex == MAX_ITEMS)
		writeIndex = 0;
}
//=====================================================================================
public static void drawSlot(Graphics g,int i)
{
	// Queued positions are world coordinates; the view origin is subtracted to get screen
	// coordinates.
	int xPos = posX[i] - GameMap.viewX;
	int yPos = posY[i] - GameMap.viewY;
	switch(type[i])
	{
	case kind0:
    	g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		int dstY = yPos;
		// Any anchor other than TOP_LEFT is treated as bottom-based, so the top edge is y minus
		// the height.
		if(anchor[i] != ANCHOR_TOP_LEFT)dstY =  yPos - rectH[i];
		//设置颜色
		g.setColor(color[i]);
		if(filled[i])
			g.fillRoundRect(xPos, dstY, rectW[i], rectH[i], arcW[i], arcH[i]);
		else
			g.drawRoundRect(xPos, dstY, rectW[i], rectH[i], arcW[i], arcH[i]);
		break;
	case kind1:
    	g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		dstY = yPos;
		if(anchor[i] != ANCHOR_TOP_LEFT)dstY =  yPos - rectH[i];
		g.setColor(color[i]);
		//填充或者框的矩形
		if(filled[i])
			g.fillRect(xPos, dstY, rectW[i], rectH[i]);
		else
			g.drawRect(xPos, dstY, rectW[i], rectH[i]);
		break;
	case kind2:
    	//设置绘图区域
    	g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		dstY = yPos;
		if (anchor[i] != ANCHOR_TOP_LEFT)
			dstY = yPos - rectH[i];
		//设置颜色
		g.setColor(color[i]);
		if(filled[i])
			g.fillArc(xPos, dstY, rectW[i], rectH[i], arcW[i], arcH[i]);
		else
			g.drawArc(xPos, dstY, rectW[i], rectH[i], arcW[i], arcH[i]);
	    break;

	case kind3:
		//画线
		g.setColor(color[i]);
		// For lines, rectW and rectH hold the end point in world coordinates, converted the same
		// way as the start point; no clip is set here, so the current clip applies.
		g.drawLine(xPos, yPos, rectW[i] - GameMap.viewX, rectH[i] - GameMap.viewY);
		break;
	case kind4:
		drawText(g, text[i], xPos, yPos, anchor[i], color[i]);
		// The string reference is released once the text has been drawn.
		text[i] = null;
		break;
	case kind5:
		// xPos and yPos are already screen coordinates, so drawImageAnchored anchors the region
		// directly on screen.
		g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		drawImageAnchored(g, imageId[i], xPos, yPos, srcX[i], srcY[i], srcW[i],
		        srcH[i], anchor[i], transform[i]);
		break;
	}

}

	// ============================================================================
	/**
	 * convert byte (-128...127) to unsigned byte (0...255)
	 * @param signed signed value
	 * @return unsigned byte value
	 */
	public static int toUnsignedByte(byte signed) {
    // Adds 256 to negative values: -1 becomes 255 and -128 becomes 128.
    int value = signed;

    if (value < 0) {
        value += 256;
    }

    return value;
  }

  // ============================================================================
	/**
	* 位操作
	* @param flag 标志位
	* @param flagType 标志类型
	* @return 返回逻辑值 true or false
	*/
	public static boolean isBitSet(short flag, byte flagType){
		// The shift binds tighter than &, so the expression keeps the bit at position flagType;
		// flag 4 with flagType 2 gives 1, which returns true.
		flag = (short) (flag >> flagType & 1);
		if (flag == 1) {
			return true;
		} 
		else
		{
			return false;
		}
	}
	
	/**
	 * 加载分页图片
	 */
	public static void loadPageImages(String[] names,int loadIndex){
	// Reads the package layout: a short marker, then an image count, then each name as a one-byte
	// length followed by UTF-8 bytes, then start and end offsets for every image, then the image
	// data. If the marker check fails, the method returns without touching pageImages.
	DataInputStream in = new DataInputStream(SpriteRenderer.class.getResourceAsStream("/imgMapPackage.dat"));
	String[] imageNames = null;
	short numImages = 0;
	try {
		if((char)readShort(in)!='A'){
			System.out.println("map file format error");
			return;
		}
		numImages = readShort(in);
		imageNames = new String[numImages];
		for(int i=0;i<imageNames.length;i++){
			int l = in.read();
			byte[] datas1 = new byte[l];
			in.readFully(datas1);
			imageNames[i] = new String(datas1, "UTF-8");
		}
	
	} catch (Exception e) {
		e.printStackTrace();
	}
	// The page array has one entry per requested name, and entry j receives the image for
	// names[j].
	pageImages[loadIndex] = null;
	pageImages[loadIndex] = new Image[names.length];
	
	int[] needLoad = new int[names.length];
	int[] loadIndexes = new int[names.length];
	// Maps each requested name to its index in the package; if a name appears there more than
	// once, the later index wins, and a name not found keeps the default 0.
	for(int i=0;i<names.length;i++){
		for(int j=0;j<imageNames.length;j++){
			if(names[i].equals(imageNames[j])){
				loadIndexes[i] = j;
				needLoad[i] = j;
			}
		}
	}
	// Sorts the indices ascending so the stream is only ever read forward, since skipBytes cannot
	// move back. The XOR swap runs only when the two values differ.
	for(int i=0;i<needLoad.length;i++){
		for(int j=i+1;j<needLoad.length;j++){
			if(needLoad[i]>needLoad[j]){
				needLoad[i]^=needLoad[j];
				needLoad[j]^=needLoad[i];
				needLoad[i]^=needLoad[j];
			}
		}
	}
	try{
		// Two unsigned offsets per image, a start and an end. They are counted from the first byte
		// after this table, which is why prePos starts at 0.
		int[] pos = new int[numImages*2];
		for(int i=0;i<pos.length;i++){
			pos[i] = toUnsignedShort(readShort(in));
		}
		 

int prePos = 0;
for(int i=0;i<needLoad.length;i++){
	// dis is the gap after the previous read: if the previous image ended at 500 and this one
	// starts at 800, 300 bytes are skipped.
	int seek = pos[needLoad[i]*2];
	int len = pos[needLoad[i]*2+1]-seek;
	int dis = seek-prePos;
	byte[] b = new byte[len];
	
	in.skipBytes(dis);
	in.readFully(b, 0, len);
	
	// Stores the decoded image in the first requested slot whose name mapped to this package
	// index.
	for(int j=0;j<loadIndexes.length;j++){
		if(loadIndexes[j]==needLoad[i]){
			pageImages[loadIndex][j]=Image.createImage(b, 0, b.length);
			break;
		}
	}
	prePos = seek+len;
}
// The stream is closed only when every read succeeds.
in.close();
	}catch(Exception e){
		e.printStackTrace();
	}
	
	
	   
   }

  /**
   * Reads four bytes big-endian: bytes 00 00 01 02 give 258.
   */
  public static final int readInt(InputStream in) throws Exception {
	int result = 0;
	result |= in.read() << 24;
	result |= in.read() << 16;
	result |= in.read() << 8;
	result |= in.read();
	return result;
  }
  
  /**
   * Reads two bytes big-endian into a short: bytes 01 02 give 258.
   */
  public static final short readShort(InputStream in) throws Exception {
	short result = 0;
	result |= in.read() << 8;
	result |= in.read();
	return result;
  }
  /**
   * Adds 65536 to negative values, so -1 becomes 65535; offsets up to 65535 can then be read from
   * a signed short.
   */
  public static int toUnsignedShort(short signed) {
	    int value = signed;

	    if (value < 0) {
	        value += 65536;
	    }

	    return value;
	  }
}
