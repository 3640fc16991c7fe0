/*
 * Provides the level editor's drawing surface: a 16 by 16 tile board spread across the view's
 * width, with a 13-column, three-row tile palette below it. onSizeChanged derives the tile and
 * palette sizes from the view width, then initializes the shared bitmap manager. onDraw and
 * drawTile paint the board, a highlight on the last touched cell, the palette, and an outline
 * around the selected palette entry. The caller invokes onTouch with view coordinates; it either
 * edits the board according to drawMode (draw, erase, or flood fill through floodHint) or picks a
 * palette entry into mSelectedColor, and then requests a redraw. The layout fields stay zero until
 * onSizeChanged runs.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import static com.cylafen.tilecollapse.BitmapManager.*;

public class DrawView extends View{
	/**
	 * All drawing reuses this one paint, and its color and style are changed in place, so each
	 * drawing step sets what it needs before it draws.
	 */
	Paint paint = new Paint();
	Board mBoard;
	BitmapManager mBM;
	Context mContext;
	Singleton mSingleton;
	protected TPSoundManager mSM;
	int mBoardWidth = 0;
	int mBoardHeight = 0;
	/**
	 * Pixel size of one board cell, mBoardWidth / 16, set in onSizeChanged. Each tile bitmap is
	 * drawn 1.23 times this tall, so it overhangs the row below.
	 */
	int mTileWidth = 0;
	/**
	 * Top edge of the palette, 16.23 tile widths down, so the palette clears the overhang of the
	 * last board row.
	 */
	int mPaletteTop = 0;
	/**
	 * Width of one palette cell, view width / 13 for 13 columns. It is also the vertical step
	 * between the three palette rows.
	 */
	int mPaletteWidth = 0;
	/**
	 * Tile type that draw and fill write. Only palette touches in onTouch change it.
	 */
	int mSelectedColor = TILEDARKBLUE;
	/**
	 * Column and row of the latest board touch, used by onDraw for the highlight. They are stored
	 * before the range check, so they can hold 16 when a touch lands past the last full column or
	 * row.
	 */
	int lastX = 0;
	int lastY = 0;
	int blinkCounter = 0;
	
	/**
	 * onDraw reuses these for the palette; drawTile uses its own local rectangles.
	 */
	Rect src = new Rect();
	Rect dest = new Rect();
	
	private int mNrAffectedPixels = 0;
	protected boolean[][] mAffectedPixels; 
	
	/* board snapshot and filled cells for the flood fill */
	protected int[][] mBoardArray;
	protected boolean[][] mHintPixels;
	
	/**
	 * Values for drawMode. setMode stores any int, and with any other value a board touch only
	 * moves the highlight.
	 */
	public static final int MODE_ERASE = 0;
	public static final int MODE_DRAW = 1;
	public static final int MODE_FILL = 2;
	int drawMode = MODE_DRAW;
	public DrawView(Context context) {
		super(context);
		mContext = context;
		src = new Rect();
        dest = new Rect();
		init();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	public void setMode(int drawMode) {
		this.drawMode = drawMode;
		
	}
	
	/**
	 * Every constructor runs this. It creates a fresh 16 by 16 board of light white tiles with
	 * default level data, and fetches the bitmap and sound managers from the Singleton. setBoard
	 * can replace the board later.
	 */
	public void init(){
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
		mBoard = new Board(16,16);
		
		//fill a new level with light white tiles
		for(int i=0; i<16; i++){
			for(int j=0; j<16; j++){
				mBoard.addTile(i,j,new Tile(TILELIGHTWHITE));
			}
		}
		mBoard.setPar(10);
		mBoard.setThreeStarScore(0);
		mBoard.setLevelName("Untitled Level");
		mBoard.setLevelId(0);
		mSingleton  	= Singleton.getInstance();
		mBM				= mSingleton.getBitmapManager();
		mSM = mSingleton.getSoundManager();
		// Allocated here so the array exists before the first fill; each fill then allocates a new
		// one.
		mHintPixels = new boolean[16][16];
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// draw the board background
		paint.setARGB(255, 21,20,62);
		// mBoardHeight is the full view height, so this background covers the palette area as well
		// as the board.
		canvas.drawRect(0, 0, mBoardWidth , (int) (mBoardHeight), paint);
		paint.setARGB(255, 240,240,240);
	
		
		if(mBoard != null){
			for(int i = 0; i<16; i +=1 ){
				// Rows are drawn bottom to top, so each tile's 1.23-tall overhang is painted over
				// the top of the row beneath rather than hidden by it.
				for(int j=15; j>=0; j-=1 ){
					
					paint.setARGB(255, i*10, j*10, 240);
					Tile storedTile = mBoard.getTileAt(i,j);
					if(storedTile != null){
						
						// Cell (i, j) starts i tile widths across and j tile widths down. With a
						// 1080-pixel view, mTileWidth is 67, so cell (3, 5) starts at (201, 335).
						drawTile(storedTile.getType(), canvas, mTileWidth * i, (mTileWidth *j));
						
					}
				}
			}
			// draw a strip across the top of the board
			paint.setARGB(255, 55,56,138);
			// The strip is 0.23 of a tile width high and spans the board's full width.
			canvas.drawRect(0, 0, mBoardWidth , (float) (mTileWidth *0.23F), paint);
				
			blinkCounter ++;
			paint.setARGB(50, 255, 255, 255);
			// The highlight sits 0.2 tile widths below the cell's grid square. It is drawn as a
			// translucent fill, then as a dark outline in stroke style, and the style then goes
			// back to fill.
			canvas.drawRect(lastX*mTileWidth, lastY*mTileWidth + (mTileWidth*0.2F), (lastX*mTileWidth)+mTileWidth, (lastY*mTileWidth)+mTileWidth + (mTileWidth*0.2F), paint);
			paint.setStyle(Style.STROKE);
			paint.setARGB(100, 0, 0, 0);
			canvas.drawRect(lastX*mTileWidth, lastY*mTileWidth + (mTileWidth*0.2F), (lastX*mTileWidth)+mTileWidth, (lastY*mTileWidth)+mTileWidth + (mTileWidth*0.2F), paint);
			paint.setStyle(Style.FILL);
		}
		
		// An exception anywhere in palette drawing reaches the catch below, which finishes the
		// host activity. That cast requires the view's context to be a LevelEditorActivity.
		try{
			/**
			 * Draw the palette
			 */
			int y = mPaletteWidth;
			// x is the drawn height of a palette cell, 1.23 palette widths, and y is the step
			// between rows, so each row overlaps the next by 0.23 widths. With a 1080-pixel view,
			// mPaletteWidth is 83, y is 83 and x is 102.
			int x = (int) (mPaletteWidth * 1.23F);
		
			// One source rectangle, sized from the pale green bitmap, serves every palette bitmap,
			// so all of them are expected to share that size.
			src.set(0, 0, mBM.mTilePaleGreen.getWidth(), mBM.mTilePaleGreen.getHeight());
			dest.set(0 * mPaletteWidth , mPaletteTop + 0*y, mPaletteWidth+ (0*mPaletteWidth), mPaletteTop +(0*y) + x);
			// Row 2 is drawn first, then row 1, then row 0, so each upper row's overhang lies on
			// top of the row beneath, as on the board.
			dest.set(0 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (0*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileColor1, src, dest, null);
			dest.set(1 * mPaletteWidth, mPaletteTop + 2*y, mPaletteWidth+ (1*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileColor2, src, dest, null);
			dest.set(2 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (2*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileBombBitmap,src,dest,null);
			dest.set(3 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (3*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileBrick,src,dest,null);
			dest.set(4 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (4*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileVerBitmap,src,dest,null);
			dest.set(5 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (5*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileHorVerBitmap,src,dest,null);
			dest.set(6 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (6*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileHorBitmap,src,dest,null);
			dest.set(7 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (7*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileYellowBitmap,src,dest,null);
			dest.set(8 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (8*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileOrangeBitmap,src,dest,null);
			dest.set(9 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (9*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileRedBitmap,src,dest,null);
			dest.set(10 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (10*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileDarkRedBitmap,src,dest,null);
			dest.set(11 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (11*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTileWaterBitmap,src,dest,null);
			dest.set(12 * mPaletteWidth, mPaletteTop + (2 * y) , mPaletteWidth + (12*mPaletteWidth), mPaletteTop +(2*y) + x);
			canvas.drawBitmap(mBM.mTilePGooBitmap,src,dest,null);
			
			dest.set(0 * mPaletteWidth , mPaletteTop + 1*y, mPaletteWidth+ (0*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileSteel, src, dest, null);
			dest.set(1 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (1*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileBlueBitmap,src,dest,null);
			dest.set(2 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (2*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileDarkblueBitmap,src,dest,null);
			dest.set(3 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (3*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTilePurpleBitmap,src,dest,null);
			dest.set(4 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (4*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTilePalePurple,src,dest,null);
			dest.set(5 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (5*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTilePinkBitmap,src,dest,null);
			dest.set(6 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (6*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileLightPinkBitmap,src,dest,null);
			dest.set(7 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (7*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileStyleYellow,src,dest,null);
			dest.set(8 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (8*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileStyleOrange,src,dest,null);
			dest.set(9 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (9*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileSkinBitmap,src,dest,null);
			dest.set(10 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (10*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileBrownBitmap,src,dest,null);
			dest.set(11 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (11*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileChocolate,src,dest,null);
			dest.set(12 * mPaletteWidth, mPaletteTop + 1*y, mPaletteWidth+ (12*mPaletteWidth), mPaletteTop +(1*y) + x);
			canvas.drawBitmap(mBM.mTileGooBitmap,src,dest,null);
			
			dest.set(0 * mPaletteWidth , mPaletteTop + 0*y, mPaletteWidth+ (0*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileLightwhiteBitmap, src, dest, null);
			dest.set(1 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (1*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileWhiteBitmap,src,dest,null);
			dest.set(2 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (2*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileDarkGreyBitmap,src,dest,null);
			dest.set(3 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (3*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileBlackBitmap,src,dest,null);
			dest.set(4 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (4*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTilePaleDarkGreen,src,dest,null);
			dest.set(5 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (5*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTilePaleGreen,src,dest,null);
			dest.set(6 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (6*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileGreenBitmap,src,dest,null);
			dest.set(7 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (7*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileStyleGreen,src,dest,null);
			dest.set(8 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (8*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileDarkGreenBitmap,src,dest,null);
			dest.set(9 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (9*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileCyanBitmap,src,dest,null);
			dest.set(10 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (10*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileBonus[0],src,dest,null);
			dest.set(11 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (11*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileGlass,src,dest,null);
			dest.set(12 * mPaletteWidth, mPaletteTop + 0*y, mPaletteWidth+ (12*mPaletteWidth), mPaletteTop +(0*y) + x);
			canvas.drawBitmap(mBM.mTileShiftRightBitmap,src,dest,null);
		
		
			// The outline runs from 0.23 palette widths below a row's top to the same offset below
			// the next row's top, framing the cell's visible face. If mSelectedColor matches no
			// entry, no outline is drawn.
			paint.setStyle(Style.STROKE);	
			paint.setStrokeWidth(6F);
			paint.setARGB(200, 255, 255,255);
			if(mSelectedColor == TILELIGHTWHITE){
				canvas.drawRect(0 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (0*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);				
			}else if(mSelectedColor == TILEWHITE){
				canvas.drawRect(1 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (1*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEDARKGREY){
				canvas.drawRect(2 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (2*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEBLACK){
				canvas.drawRect(3 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (3*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEPALEDARKGREEN){
				canvas.drawRect(4 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (4*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEPALEGREEN){
				canvas.drawRect(5 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (5*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEGREEN){
				canvas.drawRect(6 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (6*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILESTYLEGREEN){
				canvas.drawRect(7 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (7*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEDARKGREEN){
				canvas.drawRect(8 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (8*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILECYAN){
				canvas.drawRect(9 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (9*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEBONUS){
				canvas.drawRect(10 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (10*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEGLASS){
				canvas.drawRect(11 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (11*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILESHIFTRIGHT){
				canvas.drawRect(12 * mPaletteWidth, mPaletteTop + 0*y + (mPaletteWidth *0.23F), mPaletteWidth+ (12*mPaletteWidth), mPaletteTop +(1*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILESTEEL){
				canvas.drawRect(0 * mPaletteWidth, mPaletteTop + 1*y + (mPaletteWidth *0.23F), mPaletteWidth+ (0*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILEBLUE){
				// Row 1 entries use 1*x as the top offset. This equals y plus 0.23 palette widths,
				// except for the truncation of x to int.
				canvas.drawRect(1 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (1*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILEDARKBLUE){
				canvas.drawRect(2 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (2*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILEPURPLE){
				canvas.drawRect(3 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (3*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILEPALEPURPLE){
				canvas.drawRect(4 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (4*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILEPINK){
				canvas.drawRect(5 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (5*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILELIGHTPINK){
				canvas.drawRect(6 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (6*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILESTYLEYELLOW){
				canvas.drawRect(7 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (7*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILESTYLEORANGE){
				canvas.drawRect(8 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (8*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILESKIN){
				canvas.drawRect(9 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (9*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILEBROWN){
				canvas.drawRect(10 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (10*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILECHOCOLATE){
				canvas.drawRect(11 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (11*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILEGOO){
				canvas.drawRect(12 * mPaletteWidth, mPaletteTop + 1*x, mPaletteWidth+ (12*mPaletteWidth), mPaletteTop +(2*y) + (mPaletteWidth *0.23F), paint);	
			}else if(mSelectedColor == TILECOLORBLOCK3){
				canvas.drawRect(0 * mPaletteWidth, mPaletteTop + 2*y + (mPaletteWidth *0.23F), mPaletteWidth+ (0*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILECOLORBLOCK4){
				canvas.drawRect(1 * mPaletteWidth, mPaletteTop + 2*y + (mPaletteWidth *0.23F), mPaletteWidth+ (1*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEBOMB){
				canvas.drawRect(2 * mPaletteWidth, mPaletteTop + 2*y + (mPaletteWidth *0.23F), mPaletteWidth+ (2*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEBRICK){
				canvas.drawRect(3 * mPaletteWidth, mPaletteTop + 2*y + (mPaletteWidth *0.23F), mPaletteWidth+ (3*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEVER){
				canvas.drawRect(4 * mPaletteWidth, mPaletteTop + 2*y + (mPaletteWidth *0.23F), mPaletteWidth+ (4*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEHORVER){
				canvas.drawRect(5 * mPaletteWidth, mPaletteTop + 2*y + (mPaletteWidth *0.23F), mPaletteWidth+ (5*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEHOR){
				canvas.drawRect(6 * mPaletteWidth, mPaletteTop + 2*y  + (mPaletteWidth *0.23F), mPaletteWidth+ (6*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEYELLOW){
				canvas.drawRect(7 * mPaletteWidth, mPaletteTop + 2*y  + (mPaletteWidth *0.23F), mPaletteWidth+ (7*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEORANGE){
				canvas.drawRect(8 * mPaletteWidth, mPaletteTop + 2*y  + (mPaletteWidth *0.23F), mPaletteWidth+ (8*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILERED){
				canvas.drawRect(9 * mPaletteWidth, mPaletteTop + 2*y  + (mPaletteWidth *0.23F), mPaletteWidth+ (9*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEDARKRED){
				canvas.drawRect(10 * mPaletteWidth, mPaletteTop + 2*y  + (mPaletteWidth *0.23F), mPaletteWidth+ (10*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEWATER){
				canvas.drawRect(11 * mPaletteWidth, mPaletteTop + 2*y  + (mPaletteWidth *0.23F), mPaletteWidth+ (11*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}else if(mSelectedColor == TILEPGOO){
				canvas.drawRect(12 * mPaletteWidth, mPaletteTop + 2*y + (mPaletteWidth *0.23F) , mPaletteWidth+ (12*mPaletteWidth), mPaletteTop +(3*y) + (mPaletteWidth *0.23F), paint);
			}
			
		}catch(Exception e){
			((LevelEditorActivity) getContext()).finish();
		}
		
		// Needed because the outline code leaves the paint in stroke mode; the stroke width of 6
		// stays set.
		paint.setStyle(Style.FILL);
	}
	
	/**
	 * onDraw tolerates a null board, but onTouch dereferences mBoard without a check, and a fill
	 * expects 16 by 16.
	 */
	public void setBoard(Board board){
		mBoard = board;
	}
	public Board getBoard(){
		return mBoard;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBoardWidth = w;
		mBoardHeight = h;
		// Integer division drops the remainder. A 1080-pixel width gives 67-pixel tiles that cover
		// only 1072 pixels, leaving an 8-pixel band at the right and bottom of the board square.
		mTileWidth = mBoardWidth / 16;
		// 16 rows plus the 0.23-tile overhang of the last row: (int)(67 * 16.23) = 1087 for
		// 67-pixel tiles.
		mPaletteTop = (int) (mTileWidth * 16.23F);
		mPaletteWidth = mBoardWidth / 13;
		
		// Runs on every size change, after all layout fields are set.
		mBM.initialize();
	}
	
	/**
	 * Coordinates come from the parameters; e is read only for its action. The board branch covers
	 * the mBoardWidth by mBoardWidth square at the top left, and the palette branch covers y above
	 * mPaletteTop. Any other touch, such as one in the band between them, selects nothing but
	 * still triggers invalidate.
	 */
	public void onTouch(MotionEvent e, int x, int y){
		if(y < mBoardWidth && x < mBoardWidth){
			
			// Java division truncates toward zero. With 67-pixel tiles, a y from 1072 to 1079
			// gives row 16, which the range check rejects, while a small negative coordinate gives
			// 0.
			int yy = y / mTileWidth;
			int xx = x / mTileWidth;
			lastX = xx;
			lastY = yy;

			if(xx >= 0 && yy >= 0 && xx < 16 && yy < 16){
				if(drawMode == MODE_DRAW){
					Tile tileAt = new Tile(mSelectedColor);
					mBoard.setTileAt(xx, yy, tileAt);
				}else if(drawMode == MODE_ERASE){
					// Erasing stores a tile of type 0 rather than removing the cell.
					Tile tileAt = new Tile(0);
					mBoard.setTileAt(xx, yy, tileAt);
				}else if(drawMode == MODE_FILL){
			
					/**
					 * Flood from the touched tile over all connected tiles of the same type
					 */
					boolean[][] mTraversed = new boolean[mBoard.getWidth()][mBoard.getHeight()];
					// The fill first marks every connected matching cell from a snapshot of type
					// values, then paints the marked cells, so painting cannot alter the search.
					// Filling a region with its own type just rewrites the same cells.
					mBoardArray = mBoard.getBoardArray();
					// The touched cell's type is the one the flood matches.
					int tempColor = mBoardArray[xx][yy];
					// mHintPixels is always 16 by 16, while the loops below use the board's width
					// and height, so the fill expects a 16 by 16 board.
					mHintPixels = new boolean[16][16];
					floodHint(mTraversed,xx, yy, tempColor,0);
					
					for(int i =0 ; i < mBoard.getWidth(); i++){
						for(int j = 0; j < mBoard.getHeight(); j ++){
							if(mHintPixels[i][j] == true){
								Tile myTile = new Tile(mSelectedColor);
								mBoard.setTileAt(i, j, myTile);
							}
						}
					}
					
			
				}
			}
		}else if(y > mPaletteTop){
			// The tick plays only on ACTION_DOWN, so dragging across the palette changes the
			// selection without repeating the sound.
			if(e.getAction() == MotionEvent.ACTION_DOWN){
				
				mSM.playSound(TPSoundManager.SndTick3);
			}
			
			int px = x;
			int py = y;
			// Each threshold px passes overwrites the previous pick, so the last one passed wins:
			// the column is the count of multiples of mPaletteWidth strictly below px. With
			// mPaletteWidth 83 and px 250, thresholds 83, 166 and 249 pass, selecting TILEBLACK in
			// column 3. A px of exactly 83 stays in column 0.
			mSelectedColor = TILELIGHTWHITE;
			if(px > (mPaletteWidth * 1)){
				mSelectedColor = TILEWHITE;
			}if(px > (mPaletteWidth * 2)){
				mSelectedColor = TILEDARKGREY;
			}if(px > (mPaletteWidth * 3)){
				mSelectedColor = TILEBLACK;
			}if(px > (mPaletteWidth * 4)){
				mSelectedColor = TILEPALEDARKGREEN;
			}if(px > (mPaletteWidth * 5)){
				mSelectedColor = TILEPALEGREEN;
			}if(px > (mPaletteWidth * 6)){
				mSelectedColor = TILEGREEN;
			}if(px > (mPaletteWidth * 7)){
				mSelectedColor = TILESTYLEGREEN;
			}if(px > (mPaletteWidth * 8)){
				mSelectedColor = TILEDARKGREEN;
			}if(px > (mPaletteWidth * 9)){
				mSelectedColor = TILECYAN;
			}if(px > (mPaletteWidth * 10)){
				mSelectedColor = TILEBONUS;
			}if(px > (mPaletteWidth * 11)){
				mSelectedColor = TILEGLASS;
			}if(px > (mPaletteWidth * 12)){
				mSelectedColor = TILESHIFTRIGHT;
			}
			/**
			 * Row 2
			 */
			if(py > (mPaletteTop +(mPaletteWidth * 1))){
				// Reached when py is more than one palette width below mPaletteTop. This block
				// redoes the whole column pick for row 1, replacing the row 0 result.
				mSelectedColor = TILESTEEL;
				if(px > (mPaletteWidth * 1)){
					mSelectedColor = TILEBLUE;
				}if(px > (mPaletteWidth * 2)){
					mSelectedColor = TILEDARKBLUE;
				}if(px > (mPaletteWidth * 3)){
					mSelectedColor = TILEPURPLE;
				}if(px > (mPaletteWidth * 4)){
					mSelectedColor = TILEPALEPURPLE;
				}if(px > (mPaletteWidth * 5)){
					mSelectedColor = TILEPINK;
				}if(px > (mPaletteWidth * 6)){
					mSelectedColor = TILELIGHTPINK;
				}if(px > (mPaletteWidth * 7)){
					mSelectedColor = TILESTYLEYELLOW;
				}if(px > (mPaletteWidth * 8)){
					mSelectedColor = TILESTYLEORANGE;
				}if(px > (mPaletteWidth * 9)){
					mSelectedColor = TILESKIN;
				}if(px > (mPaletteWidth * 10)){
					mSelectedColor = TILEBROWN;
				}if(px > (mPaletteWidth * 11)){
					mSelectedColor = TILECHOCOLATE;
				}if(px > (mPaletteWidth * 12)){
					mSelectedColor = TILEGOO;
				}
			}
			/**
			 * Row 3
			 */
			if(py > (mPaletteTop +(mPaletteWidth * 2))){
				// Any py more than two palette widths below mPaletteTop maps to row 2, including
				// touches below the third row; for example, with mPaletteTop 1087 and width 83, py
				// 1260 passes 1253. Since px >= 0 holds for any non-negative px, column 0 is
				// always set first.
				if(px >= (mPaletteWidth * 0)){
					mSelectedColor = TILECOLORBLOCK3;
				}if(px > (mPaletteWidth * 1)){
					mSelectedColor = TILECOLORBLOCK4;
				}if(px > (mPaletteWidth * 2)){
					mSelectedColor = TILEBOMB;
				}if(px > (mPaletteWidth * 3)){
					mSelectedColor = TILEBRICK;
				}if(px > (mPaletteWidth * 4)){
					mSelectedColor = TILEVER;
				}if(px > (mPaletteWidth * 5)){
					mSelectedColor = TILEHORVER;
				}if(px > (mPaletteWidth * 6)){
					mSelectedColor = TILEHOR;
				}if(px > (mPaletteWidth * 7)){
					mSelectedColor = TILEYELLOW;
				}if(px > (mPaletteWidth * 8)){
					mSelectedColor = TILEORANGE;
				}if(px > (mPaletteWidth * 9)){
					mSelectedColor = TILERED;
				}if(px > (mPaletteWidth * 10)){
					mSelectedColor = TILEDARKRED;
				}if(px > (mPaletteWidth * 11)){
					mSelectedColor = TILEWATER;
				}if(px > (mPaletteWidth * 12)){
					mSelectedColor = TILEPGOO;
				}
			}
		}
		//request a redraw
		invalidate();
	}

	/**
	 * Marks in mHintPixels every tile connected to (x, y) that has the given color
	 * @param mTraversed
	 * @param x
	 * @param y
	 * @param color
	 * @param cnt
	 */
	private void floodHint(boolean[][] mTraversed , int x, int y, int color, int cnt){
		// Bounds are checked against the fixed 16 by 16 grid before any array access.
		if(x < 0){
			return;
		}
		if(y < 0){
			return;	

		}
		if(x >= 16){
			return;
		}
		if(y >= 16){
			return;
		}
		// An exception while reading the arrays ends only this branch silently. Cells already
		// marked stay marked for the caller to paint.
		try{
		
			// A visited cell stops here, which keeps the recursion from bouncing between
			// neighbours.
			if(mTraversed[x][y] == true){
				return;
			}
			
			if(mBoardArray[x][y] != color){
			
				return;
			}
		
				// A cell is marked before its neighbours are visited, so each recursing call adds
				// a distinct cell to the current chain. cnt counts that chain and on a 16 by 16
				// grid never exceeds 255, so the cnt < 256 limit never cuts a fill short.
				mTraversed[x][y] = true;
				mHintPixels[x][y] = true;
			
			if(cnt < 256){
				// Left, right, up and down only; diagonal cells are not connected.
				floodHint(mTraversed,x - 1, y, color, cnt + 1);
				floodHint(mTraversed,x + 1, y, color, cnt + 1);
				floodHint(mTraversed,x, y - 1, color, cnt + 1);
				floodHint(mTraversed,x, y + 1, color, cnt + 1);
			}
		}catch(Exception e){
			
		
		}
	
	}
	
	
	/**
	 * Draws the bitmap for mType with its top left at (ix, iy), one tile wide and 1.23 tiles tall.
	 * A type matching no branch draws nothing. Any exception, such as a missing bitmap, is
	 * swallowed so the rest of the board still draws.
	 */
	public void drawTile(int mType, Canvas canvas, int ix, int iy){
		try{
		
		// These local rectangles shadow the fields. The source size comes from the dark blue
		// bitmap and is used for every type.
		Rect src = new Rect(0,0,mBM.mTileDarkblueBitmap.getWidth(),mBM.mTileDarkblueBitmap.getHeight());
		Rect dest = new Rect(ix,iy,ix+mTileWidth, (int) (iy+(mTileWidth*1.23F)));
		if(mType == TILEDARKBLUE){
			canvas.drawBitmap(mBM.mTileDarkblueBitmap,src,dest,null);
		}else if(mType == TILEGREEN){
			canvas.drawBitmap(mBM.mTileGreenBitmap,src,dest,null);
		}else if(mType == TILECYAN){
			canvas.drawBitmap(mBM.mTileCyanBitmap,src,dest,null);
		}else if(mType == TILERED){
			canvas.drawBitmap(mBM.mTileRedBitmap,src,dest,null);
		}else if(mType == TILEPINK){
			canvas.drawBitmap(mBM.mTilePinkBitmap,src,dest,null);
		}else if(mType == TILEYELLOW){
			canvas.drawBitmap(mBM.mTileYellowBitmap,src,dest,null);
		}else if(mType == TILEWHITE){
			canvas.drawBitmap(mBM.mTileWhiteBitmap,src,dest,null);
		}else if(mType == TILELIGHTWHITE){
			canvas.drawBitmap(mBM.mTileLightwhiteBitmap,src,dest,null);
		}else if(mType == TILEBROWN){
			canvas.drawBitmap(mBM.mTileBrownBitmap,src,dest,null);
		}else if(mType == TILEBLACK){
			canvas.drawBitmap(mBM.mTileBlackBitmap,src,dest,null);
		}else if(mType == TILEBLUE){
			canvas.drawBitmap(mBM.mTileBlueBitmap,src,dest,null);
		}else if(mType == TILEORANGE){
			canvas.drawBitmap(mBM.mTileOrangeBitmap,src,dest,null);
		}else if(mType == TILELIGHTPINK){
			canvas.drawBitmap(mBM.mTileLightPinkBitmap,src,dest,null);
		}else if(mType == TILEDARKGREY){
			canvas.drawBitmap(mBM.mTileDarkGreyBitmap,src,dest,null);
		}else if(mType == TILEDARKGREEN){
			canvas.drawBitmap(mBM.mTileDarkGreenBitmap,src,dest,null);
		}else if(mType == TILEDARKRED){
			canvas.drawBitmap(mBM.mTileDarkRedBitmap,src,dest,null);
		}else if(mType == TILESKIN){ 
			canvas.drawBitmap(mBM.mTileSkinBitmap,src,dest,null);
		}else if(mType == TILEPURPLE){ 
			canvas.drawBitmap(mBM.mTilePurpleBitmap,src,dest,null);
		}else if(mType == TILEHOR){ 
			canvas.drawBitmap(mBM.mTileHorBitmap,src,dest,null);
		}else if(mType == TILEVER){ 
			canvas.drawBitmap(mBM.mTileVerBitmap,src,dest,null);
		}else if(mType == TILEHORVER){ 
			canvas.drawBitmap(mBM.mTileHorVerBitmap,src,dest,null);
		}else if(mType == TILEBOMB){
			canvas.drawBitmap(mBM.mTileBombBitmap,src,dest,null);
		}else if(mType == TILEBRICK){
			canvas.drawBitmap(mBM.mTileBrick,src,dest,null);
		}else if(mType == TILEBONUS){
			// Only the first element of mTileBonus is drawn.
			canvas.drawBitmap(mBM.mTileBonus[0],src,dest,null);
		}else if(mType == TILESTYLERED){
			canvas.drawBitmap(mBM.mTileStyleRed,src,dest,null);
		}else if(mType == TILESTYLEGREY){
			canvas.drawBitmap(mBM.mTileStyleGrey,src,dest,null);
		}else if(mType == TILESTYLEGREEN){
			canvas.drawBitmap(mBM.mTileStyleGreen,src,dest,null);
		}else if(mType == TILESTYLEBLUE){
			canvas.drawBitmap(mBM.mTileStyleBlue,src,dest,null);
		}else if(mType == TILESTYLEPURPLE){
			canvas.drawBitmap(mBM.mTileStylePurple,src,dest,null);
		}else if(mType == TILESTYLEORANGE){
			canvas.drawBitmap(mBM.mTileStyleOrange,src,dest,null);
		}else if(mType == TILESTYLECYAN){
			canvas.drawBitmap(mBM.mTileStyleCyan,src,dest,null);
		}else if(mType == TILESTYLEYELLOW){
			canvas.drawBitmap(mBM.mTileStyleYellow,src,dest,null);
		}else if(mType == TILEBGGREEN){
			canvas.drawBitmap(mBM.mTileBgGreen,src,dest,null);
		}else if(mType == TILEBGBLUE){
			canvas.drawBitmap(mBM.mTileBgBlue,src,dest,null);
		}else if(mType == TILEBGRED){
			canvas.drawBitmap(mBM.mTileBgRed,src,dest,null);
		}else if(mType == TILEBGPINK){
			canvas.drawBitmap(mBM.mTileBgPink,src,dest,null);
		}else if(mType == TILEBGYELLOW){
			canvas.drawBitmap(mBM.mTileBgYellow,src,dest,null);
		}else if(mType == TILEHOTPINK){
			canvas.drawBitmap(mBM.mTileHotPink,src,dest,null);
		}else if(mType == TILEHOTBLUE){
			canvas.drawBitmap(mBM.mTileHotBlue,src,dest,null);
		}else if(mType == TILEPALEPURPLE){
			canvas.drawBitmap(mBM.mTilePalePurple,src,dest,null);
		}else if(mType == TILEPALEGREEN){
			canvas.drawBitmap(mBM.mTilePaleGreen,src,dest,null);
		}else if(mType == TILEPALEDARKGREEN){
			canvas.drawBitmap(mBM.mTilePaleDarkGreen,src,dest,null);
		}else if(mType == TILESTEEL){
			canvas.drawBitmap(mBM.mTileSteel,src,dest,null);
		}else if(mType == TILECOLORBLOCK3){
			// The two color block types draw mTileColor1 and mTileColor2, the same bitmaps shown
			// at the start of the palette's bottom row.
			canvas.drawBitmap(mBM.mTileColor1,src,dest,null);
		}else if(mType == TILECOLORBLOCK4){
			canvas.drawBitmap(mBM.mTileColor2,src,dest,null);
		}else if(mType == TILEGLASS){
			canvas.drawBitmap(mBM.mTileGlass,src,dest,null);
		}else if(mType == TILESHIFTRIGHT){
			canvas.drawBitmap(mBM.mTileShiftRightBitmap,src,dest,null);
		}else if(mType == TILECHOCOLATE){
			canvas.drawBitmap(mBM.mTileChocolate,src,dest,null);
		}else if(mType == TILEGOO){
			canvas.drawBitmap(mBM.mTileGooBitmap,src,dest,null);
		}else if(mType == TILEWATER){
			canvas.drawBitmap(mBM.mTileWaterBitmap,src,dest,null);
		}else if(mType == TILEPGOO){
			canvas.drawBitmap(mBM.mTilePGooBitmap,src,dest,null);
		}
		}catch(Exception e){
		
		}

	}
}
