/*
 * Draws a wrap-around vertical picker of strings with five visible rows, where Item_Y_list holds
 * each item's Y position on an offscreen text layer. setCurrentItem lays the items out in slots,
 * move and moveY drag them, up() snaps to the nearest whole item, and scroll() flings through
 * SCROLL_VIEW handler ticks before easing the chosen item into place with SCROLL_VIEW_SLOWLY
 * ticks. onLayout sizes rows from the view height, and initData builds the overlay and text
 * bitmaps only while mDrawCanvas is null, so setUnit and the list should be set before the first
 * layout. setAdapterList leaves every position at zero until setCurrentItem runs.
 */
package com.garmetra.smartplugin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.garmetra.smartplugin.R;

public class MyWheelView extends View implements Handler.Callback{
	/**
	 * Row height in pixels. It starts at 110 and onLayout replaces it with the laid-out height of
	 * one visible row.
	 */
	private float ITEM_HEIGHT=110;
	
	private int mWidth;
	private int mHeight;
	
	private final int VISIBLE_ITEM=5;
	/**
	 * Rows the text layer can hold (five visible plus one above and one below); moveY does nothing
	 * for lists of this size or smaller.
	 */
	private final int DRAW_ITEM=7;
	
	private int PADDING_TOP=20;
	private int PADDING_BOTTOM=20;
	
	/**
	 * Both start from the initial ITEM_HEIGHT of 110; onLayout sets them again from the laid-out
	 * ITEM_HEIGHT.
	 */
	private float TOP_ITEM_Y=-ITEM_HEIGHT;
	private float BOTTOM_ITEM_Y=ITEM_HEIGHT*VISIBLE_ITEM;
	
	
	private String[] mItemList={"","","","","","",""};
	private float[] Item_Y_list;
	private Paint mTextPaint;
	private int mCurrentItem;
	private Paint mCurrentItemTextPaint;
	
	private Canvas mDrawCanvas;
	
	private Bitmap mDrawBitmap;
	private Bitmap mDrawTopBitmap;
	
	/**
	 * Runs on the thread that created the view and drives both animations through handleMessage.
	 */
	private Handler mHandler = new Handler(this);
	
	/**
	 * Net drag distance since the last reset; up() converts it into whole items and its sign gives
	 * the direction.
	 */
	private float DownY=0;
	private boolean isScrolling;
	
	/**
	 * Fling distance in pixels, half the value passed to scroll(), which is itself ten times the
	 * raw move.
	 */
	private float ScrollTotalY;
	
	private int scrollingOffset;
	private float scrollSize;
	private float scrollSizeCount;
	private float scrollTotalSize;
	
	private static final int SCROLL_VIEW=1;
	private static final int SCROLL_VIEW_SLOWLY=2;
	
	private int lastScrollY;
	
	private String Unit;
	
	public MyWheelView(Context context) {
		super(context);
		init(context);
	}

	public MyWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		Item_Y_list=new float[mItemList.length];
		
		mTextPaint=new Paint();
		mTextPaint.setColor(Color.parseColor("#cccccc"));
		mTextPaint.setAntiAlias(true);
		
		
		mCurrentItemTextPaint=new Paint();
		mCurrentItemTextPaint.setColor(Color.parseColor("#6cb3fc"));
		mCurrentItemTextPaint.setAntiAlias(true);
				
		mCurrentItem=0;
	}
	
	@Override 
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) { 
		super.onLayout(changed, left, top, right, bottom); 
		mWidth=getWidth(); 
		mHeight=getHeight();
		
		// Example: height 500 gives padding 25, ITEM_HEIGHT (500-50)/5 = 90, TOP_ITEM_Y -90 and
		// BOTTOM_ITEM_Y 450.
		PADDING_TOP=mHeight/20;
		PADDING_BOTTOM=mHeight/20;
		
		
		ITEM_HEIGHT=((float)mHeight-PADDING_TOP-PADDING_BOTTOM)/(float)VISIBLE_ITEM;
		TOP_ITEM_Y=-ITEM_HEIGHT;
		BOTTOM_ITEM_Y=ITEM_HEIGHT*VISIBLE_ITEM;
		
		mTextPaint.setTextSize(ITEM_HEIGHT/2);
		mCurrentItemTextPaint.setTextSize(ITEM_HEIGHT/5*4);
		
		initData(); 
    } 
	
	/**
	 * Returns false if a bitmap allocation runs out of memory; mDrawCanvas then stays null, so
	 * onDraw shows no text and the next layout tries again.
	 */
	private boolean initData(){
		if (mDrawCanvas==null){
			setCurrentItem(mCurrentItem);
			
			try{
				// The text layer is BOTTOM_ITEM_Y minus both paddings tall, e.g. 450-50 = 400, and
				// onDraw draws it PADDING_TOP down.
				mDrawBitmap=Bitmap.createBitmap(mWidth, (int) BOTTOM_ITEM_Y-(PADDING_TOP+PADDING_BOTTOM), Bitmap.Config.ARGB_8888);
				mDrawTopBitmap=Bitmap.createBitmap(mWidth, (int) BOTTOM_ITEM_Y, Bitmap.Config.ARGB_8888);
				
				setBackgroundResource(R.drawable.scroll_picker_bg);
				
				Canvas topCanvas=new Canvas(mDrawTopBitmap);
				
				Paint paint=new Paint();
				// Fades from white at the top edge to the end color 0xffffff over the top quarter;
				// the second gradient mirrors this over the bottom quarter.
				LinearGradient linearGradient=new LinearGradient(0, 0, 0, mHeight/4, Color.WHITE, 0xffffff, Shader.TileMode.CLAMP);
				paint.setShader(linearGradient);
				topCanvas.drawRect(5, 5, mWidth-5, mHeight/4, paint);
				
				LinearGradient linearGradient2=new LinearGradient(0, mHeight/4*3, 0, mHeight,  0xffffff, Color.WHITE, Shader.TileMode.CLAMP);
				paint.setShader(linearGradient2);
				topCanvas.drawRect(5, mHeight/4*3, mWidth-5, mHeight-5, paint);
				
				Rect textRect=new Rect();
				mCurrentItemTextPaint.getTextBounds(mItemList[mCurrentItem], 0, mItemList[mCurrentItem].length(), textRect);
				// The marker bar runs from Y1 to Y2, so it is exactly as tall as the current
				// item's text and centred at 2.5 rows plus PADDING_TOP, the middle of the third
				// visible row.
				float Y1=ITEM_HEIGHT*3-(textRect.height()+ITEM_HEIGHT)/2+PADDING_TOP;
				float Y2=ITEM_HEIGHT*2+(textRect.height()+ITEM_HEIGHT)/2+PADDING_TOP;
				Paint paint2=new Paint();
				paint2.setColor(Color.parseColor("#6cb3fc"));
				topCanvas.drawRect(mWidth/6, Y1, mWidth/6+mWidth/25, Y2, paint2);
				
				if(Unit!=null){
					Paint paint3=new Paint();
					paint3.setColor(Color.parseColor("#6cb3fc"));
					paint3.setTextSize(ITEM_HEIGHT/7*3);
					Rect textRect3=new Rect();
					paint3.getTextBounds(Unit, 0, Unit.length(), textRect3);
					
					// The unit text's right edge sits one tenth of the width in from the view's
					// right side.
					float X=mWidth-paint3.measureText(Unit)-mWidth/10;
					float Y=ITEM_HEIGHT*3-textRect3.height()+2;
					topCanvas.drawText(Unit, X, Y+PADDING_TOP, paint3);
				}
					
				
				mDrawCanvas=new Canvas(mDrawBitmap);
			}catch(OutOfMemoryError e){
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mItemList!=null && Item_Y_list!=null && mDrawCanvas!=null){
			// Clears the layer so that text from the previous frame does not remain when items
			// move.
			mDrawCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
			for (int count=0; count<Item_Y_list.length; count++){
				float _Yvalue=Item_Y_list[count];
				String _txt=mItemList[count];
				
				
				Rect textRect=new Rect();
				mCurrentItemTextPaint.getTextBounds(_txt, 0, _txt.length(), textRect);
				// Items are drawn with their baseline at the item's Y plus half the space the
				// current-item text leaves in a row.
				float textHeight=(ITEM_HEIGHT-textRect.height())/2;
				if (count==mCurrentItem)
				{
					float _txt_w=mCurrentItemTextPaint.measureText(_txt);
					mDrawCanvas.drawText(_txt, (mWidth - _txt_w)/2, _Yvalue+textHeight, mCurrentItemTextPaint);
				}
				else{
					float _txt_w=mTextPaint.measureText(_txt);
					mDrawCanvas.drawText(_txt, (mWidth - _txt_w)/2, _Yvalue+textHeight, mTextPaint);
				}
			}
		}
		
		if (mDrawCanvas!=null){
			canvas.drawBitmap(mDrawBitmap, 0,PADDING_TOP , null);
			canvas.drawBitmap(mDrawTopBitmap, 0, 0, null);
		}
		
		super.onDraw(canvas);
	}
	
	public void setAdapterList(String[] list){
		mItemList=list;
		Item_Y_list=new float[mItemList.length];
	}
	
	public void setCurrentItem(int item){
		// Out-of-range indices are ignored. Negative indices are not checked here.
		if (Item_Y_list==null || item>=Item_Y_list.length) return;
		mCurrentItem=item;
		
		// The item three ahead of the selected one takes slot 0, so the selected item always lands
		// in slot 3. Example with 7 items and item 1: indices 5,6,0,1,2,3,4 fill slots 0 to 6.
		int index=mCurrentItem-3;
		if (index<0) index+=Item_Y_list.length;
		
		
		Rect textRect=new Rect();
		mTextPaint.getTextBounds(mItemList[mCurrentItem], 0, mItemList[mCurrentItem].length(), textRect);
		for (int count=0; count<Item_Y_list.length; count++){
			// Slot Y is count*ITEM_HEIGHT minus the row height plus one and a half text heights;
			// textRect.height()/2 is integer division.
			Item_Y_list[index]=count*ITEM_HEIGHT-(ITEM_HEIGHT-textRect.height()/2*3);
			index++;
			if (index >= Item_Y_list.length) index-=Item_Y_list.length;
		}
	}
	
	public void down(float y){
		DownY = 0;
	}
	
	public void up(){
		// Ignored during a fling, because the fling snaps the result itself when it ends.
		if (isScrolling) return;
		float _tmp = Math.abs(DownY);
		if (_tmp != 0f && Item_Y_list!=null){
			int _listSize = Item_Y_list.length;
			if (_listSize == 0) return;
			
			// Math.rint rounds to the nearest whole item; the compound assignment casts the result
			// back to int.
			if (DownY < 0)
				mCurrentItem -= Math.rint( _tmp / ITEM_HEIGHT );
			else
				mCurrentItem += Math.rint( _tmp / ITEM_HEIGHT );
			// Wraps the index into range. With 7 items: -2 becomes 5, 9 becomes 2, and 7 or -7
			// both become 0 through the last check.
			if (mCurrentItem<0) mCurrentItem=_listSize-Math.abs(mCurrentItem)%_listSize;
			if (mCurrentItem>_listSize) mCurrentItem=Math.abs(mCurrentItem)%_listSize;
			if (mCurrentItem>=_listSize) mCurrentItem=0;
			
			scrollCurrentItem();
		}
	}
	
	private void scrollCurrentItem(){
		if (Item_Y_list == null ) return;
		int _listSize = Item_Y_list.length;
		if (_listSize == 0) return;
		if (mCurrentItem >= Item_Y_list.length || mCurrentItem<0 ) return;
		
		float currentY = Item_Y_list[mCurrentItem];
		Rect textRect=new Rect();
		mTextPaint.getTextBounds(mItemList[mCurrentItem], 0, mItemList[mCurrentItem].length(), textRect);
		scrollSizeCount=0f;
		// Distance from the item's current Y to the slot 3 position used by setCurrentItem, so the
		// ease stops with the item centred where setCurrentItem would put it.
		scrollTotalSize = (ITEM_HEIGHT*3)-(ITEM_HEIGHT-textRect.height()/2*3) - currentY;
		scrollSize = scrollTotalSize;
		
		mHandler.removeMessages(SCROLL_VIEW_SLOWLY);
		mHandler.sendEmptyMessage(SCROLL_VIEW_SLOWLY);
	}
	
	public void move(float x, float y){
		if (isScrolling) return;
		// A step taller than one row counts as a fling; steps over a fifth of a row are doubled.
		if (Math.abs(y)>ITEM_HEIGHT){
			//這是快速滑動
			scroll(y*10);
		}
		else{
			//一般移動
			moveY( Math.abs(y)>ITEM_HEIGHT/5?y*2:y );
		}
	}
	
	private void moveY(float y){
		DownY += y;
		if (Item_Y_list==null) return;
		
		int _listSize = Item_Y_list.length;
		// Still adds to DownY when it returns early here, so up() can change the index even for
		// short lists.
		if (_listSize <= DRAW_ITEM) return;
		
		for (int count=0; count<_listSize; count++){
			float _newY = (Item_Y_list[count] - y);
			// Items pushed past row n-2 wrap to the top by n rows, and items below -(n-7) rows
			// wrap to the bottom, which keeps every item within the n-row cycle.
			if (_newY>ITEM_HEIGHT*(_listSize-2))
				Item_Y_list[count] = _newY - (ITEM_HEIGHT*_listSize);
			else if (_newY<-(ITEM_HEIGHT*(_listSize-VISIBLE_ITEM-2)))
				Item_Y_list[count] = (ITEM_HEIGHT*_listSize)+_newY;
			else
				Item_Y_list[count] = _newY;
			invalidate();
		}
	}
	
	public void updateView(){
		invalidate();
	}

	public void scroll(float y){
		// A fling that starts during another fling first commits the item the earlier one was
		// heading to, then restarts from that item.
		if (isScrolling){
			mHandler.removeMessages(SCROLL_VIEW);
			CalculateCurrentItem();
		}
		
		isScrolling=true;
		
		ScrollTotalY = 0.5f*y;
		startAutoScroll();
		doScroll();
	}
	
	/**
	 * One fling tick moves ITEM_HEIGHT/2 pixels every 25 ms. Example: ITEM_HEIGHT 90 and
	 * ScrollTotalY 1000 move 45 per tick and stop after 22 ticks (990 > 955).
	 */
	public void doScroll(){
		if (ScrollTotalY>0){
			moveY(scrollingOffset);
			lastScrollY += scrollingOffset;
			scrollingOffset++;
			
			// The cast binds before the division, so this cap is the integer part of the row
			// height halved.
			if (scrollingOffset>(ITEM_HEIGHT/2)) scrollingOffset = (int)ITEM_HEIGHT/2;
			
			// At the end it commits the new index, eases that item into slot 3 and clears the drag
			// state so touch input works again.
			if (lastScrollY>ScrollTotalY-scrollingOffset){
				CalculateCurrentItem();
				scrollCurrentItem();
				isScrolling=false;
				DownY=0;
				
				return;
			}
			
			if (scrollingOffset<1) scrollingOffset=1;
		}
		else{
			moveY(-Math.abs(scrollingOffset));
			lastScrollY -= Math.abs(scrollingOffset);
			scrollingOffset = -Math.abs(scrollingOffset)-1;

			if (Math.abs(scrollingOffset)>(ITEM_HEIGHT/2)) scrollingOffset = -(int)(ITEM_HEIGHT/2);
			
			if (lastScrollY<ScrollTotalY+scrollingOffset){
				CalculateCurrentItem();
				scrollCurrentItem();
				isScrolling=false;
				DownY=0;
				return;
			}
			
			if (scrollingOffset>-1) scrollingOffset=-1;
		}
		
		mHandler.removeMessages(SCROLL_VIEW);
		mHandler.sendEmptyMessageDelayed(SCROLL_VIEW, 25);
	}
	
	
	/**
	 * CalculateCurrentItem:自動計算最後項目位置
	 */
	private void CalculateCurrentItem(){
		if (Item_Y_list == null ) return;
		int _listSize = Item_Y_list.length;
		if (_listSize == 0) return;
		float _Fvalue = ScrollTotalY / ITEM_HEIGHT;
		// Advances by whole rows of the fling distance. Example: 1000/90 gives 11 items; a
		// negative distance rounds toward more items back.
		mCurrentItem+= Math.floor(_Fvalue);
		
		if (mCurrentItem<0) mCurrentItem=_listSize-Math.abs(mCurrentItem)%_listSize;
		if (mCurrentItem>_listSize) mCurrentItem=Math.abs(mCurrentItem)%_listSize;
		if (mCurrentItem>=_listSize) mCurrentItem=0;
	}
	
	
	/**
	 * getCurrentItem:取得當前項目(註:數字0為第一個)
	 * @return 回傳當前選項
	 */
	public int getCurrentItem(){
		return mCurrentItem;
	}
	
	public void setUnit(String v){
		Unit=v;
	}
	
	public void startAutoScroll()
	{
		scrollSize = 0.0f;
		// The first tick already moves half a row.
		scrollingOffset=(int)(ITEM_HEIGHT/2);
		lastScrollY=0;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
		case SCROLL_VIEW:
			doScroll();
			break;
		case SCROLL_VIEW_SLOWLY:
			ScrollBySlowly();
			break;
		}
		// Returning false leaves the message to the Handler's own handleMessage as well.
		return false;
	}
	
	
	private void ScrollBySlowly()
	{
		// Each tick halves the step and never moves less than one pixel, and the last step is
		// trimmed to land exactly. Example: a total of 80 moves 40, 20, 10, 5, 2.5, 1.25, 1, then
		// 0.25.
		if (scrollTotalSize==0) return;

		scrollSize /= 2;
		
		boolean nextdraw = false;
		if ( Math.abs( scrollSize ) < 1 ) {
			if (scrollTotalSize>0)
				scrollSize = 1;
			else
				scrollSize = -1;
		}

		scrollSizeCount += scrollSize;

		float _move = scrollSize;
		if ( scrollTotalSize>0 ) {
			if( (scrollSizeCount>=scrollTotalSize)){
				float _value = scrollSizeCount-scrollTotalSize;
				_move -= _value;
			}
			else
				nextdraw = true;
		} else { 
			if( (scrollSizeCount<=scrollTotalSize) ) {
				float _value = scrollSizeCount-scrollTotalSize;
				_move -= _value;
			} else
				nextdraw = true;
		}
		
		int _listSize=Item_Y_list.length;
		for (int count=0; count<Item_Y_list.length; count++){
			float _newY = Item_Y_list[count] + _move;
			if (_newY>ITEM_HEIGHT*(_listSize-2))
				Item_Y_list[count] = _newY - (ITEM_HEIGHT*_listSize);
			else if (_newY<-(ITEM_HEIGHT*(_listSize-VISIBLE_ITEM-2)))
				Item_Y_list[count] = (ITEM_HEIGHT*_listSize)+_newY;
			else
				Item_Y_list[count] = _newY;
		}
		invalidate();
		// Reposts itself every 20 ms until the accumulated step reaches the total.
		if( nextdraw ) {
			mHandler.removeMessages(SCROLL_VIEW_SLOWLY);
			mHandler.sendEmptyMessageDelayed(SCROLL_VIEW_SLOWLY, 20);
		}
	}
}
