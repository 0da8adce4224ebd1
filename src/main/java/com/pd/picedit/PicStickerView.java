/*
 * Hosts image stickers on top of a FrameLayout that can be moved, resized and rotated. Each
 * sticker is inflated from a layout whose container holds the image and whose two handle views are
 * placed on the container's top-left and bottom-right corners. Touching the container drags it, or
 * pinch-scales it, together with both handles. Dragging the bottom-right handle scales and rotates
 * the container about its centre. Each sticker root is tagged with its position, and getIndex
 * reads that tag so listener reports carry an index; with a listener set, clicking the top-left
 * handle removes its sticker and renumbers the rest, while tapping this view hides every sticker's
 * handles until a finger lifts from a container.
 */
package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pd.R;
import com.pd.widget.FrameImageView;

public class PicStickerView extends FrameLayout implements View.OnClickListener {
	private static String TAG = PicStickerView.class.getName();

	/**
	 * Number of stickers added, which is also the tag given to the next inflated sticker; onClick
	 * resets it to the number of remaining children after a delete click.
	 */
	private int imageCount = 0;
	
	/**
	 * Integer pixel coordinate pair for touch points, the rotation centre and rotated corners; as
	 * a non-static inner class, each instance holds a reference to the enclosing view.
	 */
	public class Point {
		public int x;
		public int y;
		
		public Point(int x, int y){
			this.x = x;
			this.y = y;
		}
	}

    private OnPasterViewChangeListener mChangeListener;
    /**
     * Image view of the most recently inflated sticker; addImageView_Bmp writes into it once a
     * sticker exists, and addImageView repoints it to each new one.
     */
    private FrameImageView mDecalImageView;

    public PicStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Taps on the empty area of this view reach onClick with v == this, which hides all
        // handles.
        setOnClickListener(this);
	}

    public PicStickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void addImageView_Bmp(Bitmap bmp){
		// Only the first call builds a sticker: once imageCount is above zero the bitmap just
		// replaces the image in mDecalImageView, with no new sticker, tag or listener report.
		if(imageCount > 0) {
			mDecalImageView.setImagePath_Bmp(bmp);
		}else{
			final View contentView = View.inflate(getContext(), R.layout.pic_paster_view, null);
			final RelativeLayout container = contentView.findViewById(R.id.rl_decal_container);
			mDecalImageView = new FrameImageView(getContext(), null);
			mDecalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			final ImageView cancelView = contentView.findViewById(R.id.img_cancel_view);
			final ImageView scaleView = contentView.findViewById(R.id.img_scale_view);
			container.addView(mDecalImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			// The container gets drag and pinch handling, the bottom-right handle gets
			// scale-and-rotate dragging, and the top-left handle's clicks go to onClick, where its
			// id marks it as the delete button.
			container.setOnTouchListener(new DecalViewTouchListener(cancelView, scaleView));
			scaleView.setOnTouchListener(new ScaleViewTouchListener(container, cancelView));
			cancelView.setOnClickListener(this);
			
			addView(contentView, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
			mDecalImageView.setImagePath_Bmp(bmp);
			// The tag is set before setImageParam because setImageParam reads it back through
			// getIndex to report the initial position and size.
			contentView.setTag(imageCount);
			setImageParam(container, cancelView, scaleView);
			imageCount++;
		}
	}
    /**
     * Unlike addImageView_Bmp, this inflates a new sticker on every call, with the same wiring,
     * and loads the image from a path instead of a bitmap.
     */
    public void addImageView(String path) {
        final View contentView = View.inflate(getContext(), R.layout.pic_paster_view, null);
        final RelativeLayout container = contentView.findViewById(R.id.rl_decal_container);
        mDecalImageView = new FrameImageView(getContext(), null);
		mDecalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        final ImageView cancelView = contentView.findViewById(R.id.img_cancel_view);
        final ImageView scaleView = contentView.findViewById(R.id.img_scale_view);
        container.addView(mDecalImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        container.setOnTouchListener(new DecalViewTouchListener(cancelView, scaleView));
        scaleView.setOnTouchListener(new ScaleViewTouchListener(container, cancelView));
        cancelView.setOnClickListener(this);

        addView(contentView, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        mDecalImageView.setImagePath(path);
        contentView.setTag(imageCount);
        setImageParam(container, cancelView, scaleView);
        imageCount++;
    }

    /**
     * Centres the container in this view and puts the handle centres on its top-left and
     * bottom-right corners, then reports the margins and size with angle 0. Example: a view width
     * of 1080, a container width of 400 and a handle width of 60 give container left 340, top-left
     * handle left 310, and bottom-right handle left 340 + 400 - 30 = 710.
     */
    private void setImageParam(RelativeLayout container, ImageView cancelView, ImageView scaleView) {
        // The size comes from this view's layout params, not its measured size, so positioning is
        // skipped while no params are assigned; the listener is still notified below.
        ViewGroup.LayoutParams viewParam = getLayoutParams();
        if(viewParam != null) {
            int viewWidth = viewParam.width;
            int viewHeight = viewParam.height;

            // The casts require the container and handles to sit in a FrameLayout parent, since
            // their margins are what place them.
            android.widget.FrameLayout.LayoutParams containerParam = (android.widget.FrameLayout.LayoutParams) container.getLayoutParams();
            containerParam.leftMargin = (int) (viewWidth/2) - (int)(containerParam.width/2);
            containerParam.topMargin = (int) (viewHeight/2) - (int)(containerParam.height/2);
            container.setLayoutParams(containerParam);

            android.widget.FrameLayout.LayoutParams cancelParam = (android.widget.FrameLayout.LayoutParams) cancelView.getLayoutParams();
            cancelParam.leftMargin = containerParam.leftMargin - cancelParam.width / 2;
            cancelParam.topMargin = containerParam.topMargin - cancelParam.height / 2;
            cancelView.setLayoutParams(cancelParam);

            android.widget.FrameLayout.LayoutParams scaleParam = (android.widget.FrameLayout.LayoutParams) scaleView.getLayoutParams();
            scaleParam.leftMargin = containerParam.leftMargin + containerParam.width - scaleParam.width / 2;
            scaleParam.topMargin = containerParam.topMargin + containerParam.height - scaleParam.height / 2;
            scaleView.setLayoutParams(scaleParam);
        }
        final int index = getIndex(scaleView);
        if (index >= 0 && mChangeListener != null){
            mChangeListener.onMove(index, ((android.widget.FrameLayout.LayoutParams) container.getLayoutParams()).leftMargin, ((android.widget.FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);
            mChangeListener.onChange(index, ((android.widget.FrameLayout.LayoutParams) container.getLayoutParams()).width, ((android.widget.FrameLayout.LayoutParams) container.getLayoutParams()).height, 0.0f);
        }
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Drives the bottom-right handle. Dragging it scales the container by the ratio of the
	 * finger's current distance to its starting distance from the container centre. It also
	 * rotates the container by the angle swept around that centre, then places both handles on the
	 * rotated corners.
	 */
	public class ScaleViewTouchListener implements OnTouchListener {
		private View cancelView, container;
        private android.widget.FrameLayout.LayoutParams scaleParams, cancelParams, containerParams;

        Point mViewCenter,pushPoint;				//圖片中心的點，額外控制button的點
		int lastImgWidth, lastImgHeight, lastImgLeft,lastImgTop ,lastImgAngle,  //變更前圖片原始寬高及旋轉角
				lastPushBtnLeft, lastPushBtnTop, //變更前另外控制button的點
				pushImgWidth, pushImgHeight;	//變更前另外控制button的寬高
        //旋轉角度計算使用
		float ratio;		//較起始圖片縮放比例
		double lastComAngle;//兩點間夾角角度
		float angle;		//允許使用者使用旋轉時，額外加入旋轉角度
		//過濾使用
		float lastX=-1, lastY=-1;
		
		private static final double PI = 3.14159265359;
		
		public ScaleViewTouchListener(View container, View cancelView) {
            this.container = container;
			this.cancelView = cancelView;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Masking reduces pointer-indexed variants to their base action.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
					// ACTION_DOWN snapshots the container's size, margins and rotation plus the
					// handle's margins and size; each move is computed from this snapshot rather
					// than from the previous move, so rounding does not pile up.
					scaleParams = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
					cancelParams = (android.widget.FrameLayout.LayoutParams) cancelView.getLayoutParams();
					containerParams = (android.widget.FrameLayout.LayoutParams) container.getLayoutParams();
					// Adding the touch offset within the handle to the handle's margins gives the
					// finger's position in the parent's coordinates.
					pushPoint = getPushPoint(scaleParams, event);
					lastImgWidth = containerParams.width;
					lastImgHeight = containerParams.height;
					lastImgLeft = containerParams.leftMargin;
					lastImgTop = containerParams.topMargin;
					// The cast truncates rotation to whole degrees, dropping any fractional part
					// of the previous angle when a drag starts.
					lastImgAngle = (int) container.getRotation();
					lastPushBtnLeft = scaleParams.leftMargin;
					lastPushBtnTop = scaleParams.topMargin;
					pushImgWidth = scaleParams.width;
					pushImgHeight = scaleParams.height;
					
					// Seeding lastX and lastY here makes the 5 pixel filter apply from the first
					// move of the gesture.
					lastX = event.getRawX();
					lastY = event.getRawY();
					// The centre comes from the container's last completed layout and stays fixed
					// for the whole drag while the layout params change.
					refreshImageCenter();	//確認center與push點
					break;
                case MotionEvent.ACTION_UP: {
                    // On release the size and the angle of the last accepted move are reported;
                    // after a drag with no accepted move, angle still holds an earlier drag's
                    // value or 0.
                    final int index = getIndex(view);
                    if (index >= 0 && mChangeListener != null) {
                        mChangeListener.onChange(index, containerParams.width, containerParams.height, angle);
                        mChangeListener.onMove(index, containerParams.leftMargin, containerParams.topMargin);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE:{
					float nowX = event.getRawX();
					float nowY = event.getRawY();
					//若上次有值且移動過短，略過此次移動
					if(lastX!=-1 && Math.abs(nowX-lastX)<5 && Math.abs(nowY-lastY)<5) {
						// lastX and lastY change only on accepted moves, so small steps add up
						// until either axis reaches 5 pixels from the last accepted position.
						return false;
					}
					lastX = nowX;
					lastY = nowY;
					
					Point beginPoint = mViewCenter;
					Point pushBeforePoint = pushPoint;
					// scaleParams margins follow the handle on each accepted move, and
					// event.getX/getY are relative to where the handle now is, so their sum stays
					// the finger's parent position.
					Point pushAfterPoint = getPushPoint(scaleParams, event);

					float lastDistance = getDistance(beginPoint, pushBeforePoint);
					float nowDistance = getDistance(beginPoint, pushAfterPoint);
					
					// Scale is relative to the distance at ACTION_DOWN: starting 100 pixels from
					// the centre and reaching 150 gives ratio 1.5, so a 400 by 300 container
					// becomes 600 by 450.
					ratio = (float)nowDistance / (float)lastDistance;
					//compute img scale & center
					int afterPicImgWidth = (int) ((float) lastImgWidth * ratio);
					int afterPicImgHeight = (int) ((float) lastImgHeight * ratio);
					// Each margin moves back by half the growth so the centre stays put: going
					// from 400 to 600 wide shifts the left margin by -100.
					int afterPicImgLeft = lastImgLeft - ((afterPicImgWidth-lastImgWidth)/2);
					int afterPicImgTop = lastImgTop - ((afterPicImgHeight-lastImgHeight)/2);
							

					containerParams.leftMargin = lastImgLeft - ((afterPicImgWidth-lastImgWidth)/2);;
					containerParams.topMargin = lastImgTop - ((afterPicImgHeight-lastImgHeight)/2);;
					containerParams.width = afterPicImgWidth;
					containerParams.height = afterPicImgHeight;
					container.setLayoutParams(containerParams);	//調整圖片
					

					//begin, u1, u2 的順序為x,y
					double comAngle = Math.acos(((pushBeforePoint.x-beginPoint.x)*(pushAfterPoint.x-beginPoint.x)+
							(pushBeforePoint.y-beginPoint.y)*(pushAfterPoint.y-beginPoint.y))/(lastDistance*nowDistance))*180/PI;
					// acos of the normalised dot product gives the unsigned angle, 0 to 180
					// degrees, between the centre-to-start and centre-to-current vectors. A NaN,
					// from a cosine rounded outside -1..1 or a zero distance, snaps to 180 if the
					// previous angle lay in 90..270, else to 0.
					if(Double.isNaN(comAngle)){
						if (lastComAngle >= 90 && lastComAngle <= 270)
							comAngle = 180;
						else
							comAngle = 0;
					}else if((pushAfterPoint.y-beginPoint.y)*(pushBeforePoint.x-beginPoint.x)<
							(pushBeforePoint.y-beginPoint.y)*(pushAfterPoint.x-beginPoint.x)) {
						//以p1,p2的順序計算上方為負，下方為正
						comAngle = 360-comAngle;	//由0-90~270-360
					}
					
					// The cross-product test above turns the unsigned angle into a clockwise sweep
					// of 0 to 360 on screen, where y grows downward, so a 30 degree
					// counter-clockwise drag becomes 330. The value is kept across moves and drags
					// for the NaN case.
					lastComAngle = comAngle;
					// The sweep is added to the rotation snapshotted at ACTION_DOWN, so it is
					// relative to where the drag began; setRotation treats positive degrees as
					// clockwise.
					angle = (float) (lastImgAngle + comAngle);// angle小於180度為順時針，大於180為逆時針
					angle %= 360;
					container.setRotation(angle);	//調整整張圖片圖片旋轉
					
					//因調整大小，無法使用 score view's width/height,改用前次的計算方式
					
					Point borderPoint = new Point(container.getLeft()+container.getWidth() , container.getTop()+container.getHeight());
					// The corners come from the container's last completed layout, not from the
					// params just set, and are rotated about the fixed centre by the new angle.
					// The top-left corner places the delete handle and the bottom-right corner
					// places the scale handle.
					Point cancelPoint = getLTaAnglePoint(beginPoint, new Point(container.getLeft(),container.getTop()), angle);
					Point borderAfterPoint = getAnglePoint(beginPoint, borderPoint, angle);
					
					// The handle size snapshotted at ACTION_DOWN centres the handle on the rotated
					// corner.
					scaleParams.leftMargin = (borderAfterPoint.x) - (pushImgWidth/2);
					scaleParams.topMargin = (borderAfterPoint.y) - (pushImgHeight/2);
					view.setLayoutParams(scaleParams);
					
					
					//調整取消按鈕,直接依主圖片來直接計算,角度變更+lastbeforePoint to new after Point
					
					cancelParams.leftMargin = cancelPoint.x - (cancelView.getWidth()/2);
					// The delete handle is centred using its laid-out size, since this drag never
					// resizes it.
					cancelParams.topMargin = cancelPoint.y - (cancelView.getHeight()/2);
					
					cancelView.setLayoutParams(cancelParams);	//調整取消按鈕
					break; 
				}
			}
			// Every event is consumed, except moves skipped by the filter, which return false.
			return true;
		}
		private void refreshImageCenter() {
			int cx = container.getLeft() + (container.getWidth()/2);
			int cy = container.getTop() + (container.getHeight()/2);
			mViewCenter = new Point(cx, cy);
		}
		
		
		private Point getPushPoint(android.widget.FrameLayout.LayoutParams layoutParams, MotionEvent event){
			return new Point(layoutParams.leftMargin + (int) event.getX(), layoutParams.topMargin + (int) event.getY());
		}
		
		/**取得兩XY點的距離
		 */
		private float getDistance(Point p1, Point p2 ){
			// The distance is truncated, not rounded, to two decimals: 1.41421 becomes 1.41. The
			// squared terms are summed in int before the cast to float.
			return (int)(Math.sqrt(((float)((p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y))))*100)/100.0f;
		}
		
		/**以p1為中心，取得p2旋轉angle(角度)後的點
		 */
		private Point getAnglePoint(Point p1, Point p2, float angle) {
			
			// acos only yields 0 to 180 degrees, so the start angle is right only when p2 is not
			// above p1 on screen, as holds for the bottom-right corner. Example: centre (200,200)
			// and corner (400,400) give distance 282.84 and a 45 degree start angle; rotating by
			// 90 gives about 135 degrees and roughly (0,400), the corner turned clockwise on
			// screen, truncated to int.
			float px = p1.x, py = p1.y, x = p2.x, y = p2.y; 
			double nowAcon = angle*PI/180;
			
			int px2, py2;
			//與p1的夾角
			double acon = Math.acos((x-px)/getDistance(p1, p2));// 求出 起始點夾角
			px2 = (int) (px + Math.cos(acon+nowAcon)*getDistance(p1, p2));
		    py2 = (int) (py + Math.sin(acon+nowAcon)*getDistance(p1, p2));
			return new Point(px2,py2);
				
		}
		/**
		 * Mirror of getAnglePoint for a point up and to the left of p1: it measures the vector
		 * from pLT to p1 and subtracts the rotated vector from p1. acos stays correct only while
		 * pLT is not below p1, as with the top-left corner.
		 */
		private Point getLTaAnglePoint(Point p1, Point pLT, float angle) {
			
			float px = p1.x, py = p1.y, px2, py2; 
			px2 = pLT.x;
            py2 = pLT.y;
			double nowAcon = angle*PI/180;
			
			//與p1的夾角
			double acon = Math.acos((px-px2)/getDistance(p1, pLT));// 求出 起始點夾角
			px2 = (int) (px - Math.cos(acon+nowAcon)*getDistance(p1, pLT));
		    py2 = (int) (py - Math.sin(acon+nowAcon)*getDistance(p1, pLT));
			return new Point((int) px2, (int) py2);
				
		}
	}
	
	
	
	/**
	 * Drives the container itself: a one-finger drag moves the container and both handles by the
	 * same offset, and a pinch scales the container about its centre while each handle follows its
	 * corner.
	 */
	public class DecalViewTouchListener implements OnTouchListener {
        private View cancelView, scaleView, containView;
        private boolean mZooming = false;
        private Point startPoint;
        private int startCancelLeftMargin, startCancelTopMargin, startScaleLeftMargin, startScaleTopMargin, startContainerLeftMargin, startContainerTopMargin;
        private android.widget.FrameLayout.LayoutParams scaleParams, cancelParams, containerParams;
        private ScaleGestureDetector mScaleDetector;

        public DecalViewTouchListener(View cancelView, View scaleView) {
            this.cancelView = cancelView;
            this.scaleView = scaleView;
            // The detector is built with this view's context and fed every event in onTouch.
            mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            this.containView = view;
            // The detector sees each event before the switch, so onScaleBegin can set mZooming
            // before the move case runs for the same event.
            mScaleDetector.onTouchEvent(event);

            // The action is not masked, so pointer-down and pointer-up events for extra fingers
            // match no case and only feed the scale detector.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (cancelView != null && scaleView != null) {
                        startPoint = new Point((int) event.getRawX(), (int) event.getRawY());
                        // The three layout params are fetched on the first press and reused
                        // afterward; margin edits on them take effect through setLayoutParams.
                        if (cancelParams == null) {
                            cancelParams = (android.widget.FrameLayout.LayoutParams) cancelView.getLayoutParams();
                        }
                        if (scaleParams == null) {
                            scaleParams = (android.widget.FrameLayout.LayoutParams) scaleView.getLayoutParams();
                        }
                        if (containerParams == null) {
                            containerParams = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
                        }
                        // Start margins are snapshotted so each move sets start plus the total raw
                        // offset instead of adding per-event deltas.
                        startCancelLeftMargin = cancelParams.leftMargin;
                        startCancelTopMargin = cancelParams.topMargin;
                        startScaleLeftMargin = scaleParams.leftMargin;
                        startScaleTopMargin = scaleParams.topMargin;
                        startContainerLeftMargin = containerParams.leftMargin;
                        startContainerTopMargin = containerParams.topMargin;
                    } else {
                        // Returning false on ACTION_DOWN stops the rest of this gesture from
                        // reaching this listener.
                        return false;
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // Clearing mZooming here is what re-enables dragging; once a pinch begins, the
                    // rest of that gesture no longer drags.
                    mZooming = false;
                    final int index = getIndex(view);
                    if (index >= 0 && mChangeListener != null) {
                        // Shows the handles of every sticker, undoing a hideAllButton from a
                        // background tap; the reported size and rotation are the view's laid-out
                        // values.
                        showAllButton();
                        mChangeListener.onMove(index, containerParams.leftMargin, containerParams.topMargin);
                        mChangeListener.onChange(index, view.getWidth(), view.getHeight(), view.getRotation());
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (!mZooming) {
                        Point moveEnd = new Point((int) event.getRawX(), (int) event.getRawY());
                        // Raw screen coordinates are used because the container moves under the
                        // finger, and view-relative coordinates would shift with it.
                        int moveX = moveEnd.x - startPoint.x;
                        int moveY = moveEnd.y - startPoint.y;
                        cancelParams.topMargin = startCancelTopMargin + moveY;
                        scaleParams.topMargin = startScaleTopMargin + moveY;
                        containerParams.topMargin = startContainerTopMargin + moveY;
                        cancelParams.leftMargin = startCancelLeftMargin + moveX;
                        scaleParams.leftMargin = startScaleLeftMargin + moveX;
                        containerParams.leftMargin = startContainerLeftMargin + moveX;
                        cancelView.setLayoutParams(cancelParams);
                        scaleView.setLayoutParams(scaleParams);
                        containView.setLayoutParams(containerParams);
                    }
                }
                break;
            }
            return true;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mZooming = true;
                return super.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous scale event, so each call scales the
                // current params incrementally.
                float scaleSize = detector.getScaleFactor();
                int afterLayoutWidth = (int) (containerParams.width * scaleSize);
                int afterLayoutHeight = (int) (containerParams.height * scaleSize);

                // The container grows about its centre, the delete handle follows the top-left
                // corner and the scale handle follows the bottom-right. Example: width 400 and
                // factor 1.1 give 440, so the container and delete handle move left by 20 and the
                // scale handle moves right by 20.
                int afterContainerLeft = containerParams.leftMargin - (afterLayoutWidth - containerParams.width)/2;
                int afterContainerTop = containerParams.topMargin - (afterLayoutHeight - containerParams.height)/2;

                int afterCancelLeft = cancelParams.leftMargin - (afterLayoutWidth - containerParams.width)/2;
                int afterCancelTop = cancelParams.topMargin - (afterLayoutHeight - containerParams.height)/2;

                int afterScaleLeft = scaleParams.leftMargin + (afterLayoutWidth - containerParams.width)/2;
                int afterScaleTop = scaleParams.topMargin + (afterLayoutHeight - containerParams.height)/2;

                containerParams.leftMargin = afterContainerLeft;
                containerParams.topMargin = afterContainerTop;
                containerParams.width = afterLayoutWidth;
                containerParams.height = afterLayoutHeight;
                containView.setLayoutParams(containerParams);	//調整圖片

                cancelParams.leftMargin = afterCancelLeft;
                cancelParams.topMargin = afterCancelTop;
                cancelView.setLayoutParams(cancelParams);

                scaleParams.leftMargin = afterScaleLeft;
                scaleParams.topMargin = afterScaleTop;
                scaleView.setLayoutParams(scaleParams);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }
        }
    }

    /**
     * Each call receives the sticker index read from the sticker root's tag; after a deletion the
     * tags are renumbered to match child order.
     */
    public interface OnPasterViewChangeListener{

        /**
         * item remove
         * 
         * @param deleteIndex
         */
        void onDelete(int deleteIndex);

        /**
         * item move
         * 
         * @param currentIndex
         * @param moveLeftPix
         * @param moveTopPix
         */
        void onMove(int currentIndex, int moveLeftPix, int moveTopPix);
        
        /**
         * item change
         * 
         * @param currentIndex
         * @param widthPix
         * @param heightPix
         * @param angle
         */
        void onChange(int currentIndex, float widthPix, float heightPix, float angle);
	}
	
	// 設置監聽
	public void setOnChangeListener(OnPasterViewChangeListener changeListener) {
		// Without a listener, touch reports are skipped and the delete handle removes nothing.
		this.mChangeListener = changeListener;
	}

	@Override
	public void onClick(View v) {
		if(v == this) {
			hideAllButton();
			return;
		}
		
		// The delete handle is recognised by its id; its sticker is removed only when an index is
		// readable and a listener is set.
		if (v.getId() == R.id.img_cancel_view) {
			final int index = getIndex(v);
			if (index >= 0 && mChangeListener != null) {
				// Removes the handle's parent view, the whole sticker, from this layout.
				removeChildView(v);
				// The stickers after it move down one, as the listener's list does.
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).setTag(i);
				}
				mChangeListener.onDelete(index);
			}
			// The count follows the stickers left, so the next one takes the index after them;
			// with none left, the next addImageView_Bmp inflates a fresh sticker.
			imageCount = getChildCount();
		}
	}

	/**
	 * Only children with id R.id.content are changed; INVISIBLE keeps the handles in layout so
	 * their margins stay in place, and the container's edit background is cleared.
	 */
	private void hideAllButton(){
		final int childs = getChildCount();
		for (int i = 0; i < childs; i++) {
			final View view = getChildAt(i);
			if (view != null && view.getId() == R.id.content) {
				((RelativeLayout)view.findViewById(R.id.rl_decal_container)).setBackground(null);
				((ImageView)view.findViewById(R.id.img_cancel_view)).setVisibility(View.INVISIBLE);
				((ImageView)view.findViewById(R.id.img_scale_view)).setVisibility(View.INVISIBLE);
			}else
				continue;
		}
	}
	/**
	 * Restores the edit background and handles on every sticker, not just the touched one.
	 */
	private void showAllButton(){
		final int childs = getChildCount();
		for (int i = 0; i < childs; i++) {
			final View view = getChildAt(i);
			if (view != null && view.getId() == R.id.content) {
				((RelativeLayout)view.findViewById(R.id.rl_decal_container)).setBackgroundResource(R.drawable.widget_decal_edit_view_bg);
				((ImageView)view.findViewById(R.id.img_cancel_view)).setVisibility(View.VISIBLE);
				((ImageView)view.findViewById(R.id.img_scale_view)).setVisibility(View.VISIBLE);
			}else
				continue;
		}
	}
	
	private void removeChildView(View view){
		if (view.getParent() instanceof View) {
            removeView((View)view.getParent());
		}
	}

    /**
     * Returns the tag of the view's parent as an index; it returns -1 when the parent is not a
     * View or the tag is not an Integer, and callers then send no report.
     */
    private int getIndex(View view) {
        if(view.getParent() instanceof View){
            View parent = (View) view.getParent();
            if(parent.getTag() instanceof Integer) {
                return (Integer) parent.getTag();
            }
        }
        return -1;
    }
    
}
