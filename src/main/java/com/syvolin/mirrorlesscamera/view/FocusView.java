/*
 * Overlay view, drawn above the live preview, that lets the user pick a focus point by touch and
 * shows the result. layoutForAspect runs from onMeasure and setAspectRatio. It derives the allowed
 * focus area focusBounds and the mask bars from the view size and aspect, and maps the shared
 * CameraSettingParams focus point from the camera's 720x480 space into view pixels. A touch inside
 * focusBounds is converted back to camera space and passed to the OnFocusPointListener; a touch
 * outside flashes the dashed bounds instead. setFocusState and a 500 ms reset runnable decide
 * which paint, if any, outlines the focus box in onDraw.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams.ImageAspectValue;
import com.syvolin.mirrorlesscamera.fragment.LiveViewFragment;

/**
 * 进行触屏对焦
 * 
 */
public class FocusView extends View {
	
	/**
	 * 触屏对焦监听
	 */
	private OnFocusPointListener focusListener;
	
	private Context context;
	
	/**
	 * Touches start focusing only inside this area, and the focus box is kept within it;
	 * layoutForAspect rebuilds it, centred in the view, each time it runs.
	 */
	private RectF focusBounds = new RectF();
	
	/**
	 * Holds a color resource id, not a color value; initViews resolves it through
	 * getResources().getColor when it builds dashPaint.
	 */
	private int borderColor=R.color.white60;
	
	private int borderWidth=(int)(1);
	
	/**
	 * Chooses the paint in onDraw: 202, 203 and 204 draw the focus box with the focusing, focused
	 * and failed paint, and any other value, including this starting 201, draws no box.
	 */
	private int focusState = 201;
	
	/**
	 * Reused by every onDraw so no RectF is allocated per frame; it is centred on clampedX and
	 * clampedY.
	 */
	private RectF focusRect = new RectF();
	
	private float touchDownX;
	
	private float touchDownY;

	private int focusingColor;
	
	private int focusedColor;
	
	private int failedColor = Color.RED;
	
	private int strokeWidth=(int)(2);
	
	private int measuredWidth;//View整体宽
	
	private int measuredHeight;//view整体高
	
	/**
	 * initViews overwrites both sizes from dimension resources in every constructor, so these 100s
	 * never reach drawing.
	 */
	private int areaHeight = (int) (100);//焦点框高
	
	private int areaWidth = (int) (100);//焦点框宽
	
	private Paint focusingPaint;
	
	private Paint focusedPaint;
	
	private Paint failedPaint;
	
	private Paint maskPaint;
	
	/**
	 * In A11 these two rectangles become the left and right side bars, not top and bottom; onDraw
	 * paints them only for A32, A169 and A11.
	 */
	private RectF topMaskRect = new RectF();
	
	private RectF bottomMaskRect = new RectF();
	
	private int maskColor = Color.BLACK;

	/**
	 * Also picks between the two coordinate mappings in notifyFocusListener, setCameraFocusPoint
	 * and isCameraPointOutside.
	 */
	private ImageAspectValue aspectValue = ImageAspectValue.A43;
	
	private Paint dashPaint;

	private float rectWidth;

	private float rectHeight;
	
	/**
	 * 是否允许触屏对焦
	 */
	private boolean focusEnabled = true;
	
	public FocusView(Context context) {
		super(context);
		initViews(context);
	}

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public FocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * 根据长宽比计算View及focus区域确定数据
	 */
	public void layoutForAspect(ImageAspectValue aspect, boolean isInv){
		// Relies on measuredWidth and measuredHeight from onMeasure, which calls this with isInv
		// false; setAspectRatio passes true to repaint. Each case sets the focus area size and,
		// except in A43, the mask bars that cover view pixels outside the image aspect.
		this.aspectValue = aspect;
		switch (aspect) {
		// In a 1080x810 view the visible band is 1080 * 9/16 = 607.5 high, so each mask is (810 -
		// 607.5) / 2 = 101.25 high; the focus area is 810 by 540.
		case A169:
			rectWidth = measuredWidth * 0.75f;
			rectHeight = measuredWidth * (2f / 3f) * 0.75f;

			topMaskRect.set(0, 0, measuredWidth, (measuredHeight - measuredWidth * (9f / 16f)) / 2f);
			bottomMaskRect.set(0, measuredHeight - (measuredHeight - measuredWidth * (9f / 16f)) / 2f, measuredWidth, measuredHeight);

			break;
		case A43:
			// In a 1080x810 view: rectHeight 607.5 and rectWidth 911.25, with no masks because the
			// whole view is used.
			rectHeight = measuredHeight * 0.75f;
			rectWidth = rectHeight * 1.5f;

			break;
		case A11:

			// In a 1080x810 view the visible square is 810 wide, which leaves side bars (1080 -
			// 810) / 2 = 135 wide; the focus area is 708.75 by 607.5.
			rectHeight = measuredHeight * 0.75f;
			rectWidth = rectHeight * 7 / 6;

			topMaskRect.set(0, 0, (measuredWidth-measuredHeight)/2, measuredHeight);
			bottomMaskRect.set(measuredWidth-(measuredWidth-measuredHeight)/2, 0, measuredWidth, measuredHeight);

			break;
		case A32:
			// The visible band is 1080 * 2/3 = 720 high, so in an 810-high view each mask is 45
			// high; the focus area is 810 by 540.
			rectWidth = measuredWidth * 0.75f;
			rectHeight = measuredWidth * (2f / 3f) * 0.75f;

			topMaskRect.set(0, 0, measuredWidth, (measuredHeight - measuredWidth * (2f / 3f)) / 2f);
			bottomMaskRect.set(0, measuredHeight - (measuredHeight - measuredWidth * (2f / 3f)) / 2f, measuredWidth, measuredHeight);

			break;
		}
		// Centres the area: with A43 in a 1080x810 view focusBounds becomes (84.375, 101.25,
		// 995.625, 708.75).
		float left = (measuredWidth - rectWidth) / 2f;
		float top = (measuredHeight - rectHeight) / 2f;
		float right = (measuredWidth + rectWidth) / 2f;
		float bottom = (measuredHeight + rectHeight) / 2f;

		focusBounds.set(left, top, right, bottom);

		//焦点位置计算"限定在有限制区域"
        if (isCameraPointOutside(CameraSettingParams.currentFocusX,CameraSettingParams.currentFocusY)) {
            // A stored point that maps outside the new area falls back to 360,240, which both
            // mappings place at (540, 405) in a 1080x810 view, the centre.
            CameraSettingParams.currentFocusX = 360;
            CameraSettingParams.currentFocusY = 240;
        }

		// Converts the point into focusX, focusY and the clamped box centre; the lines below write
		// it back to camera space, truncated to int. With A43 at 1080 wide, (360, 240) goes to
		// (540, 405) and returns as (540*640/1080 + 40, 405*640/1080) = (360, 240).
		setCameraFocusPoint(CameraSettingParams.currentFocusX, CameraSettingParams.currentFocusY);

		if (aspectValue == ImageAspectValue.A11 || aspectValue == ImageAspectValue.A43) {
			CameraSettingParams.currentFocusX = (int)((focusX * 640 / measuredWidth) + 40);
			CameraSettingParams.currentFocusY = (int)(focusY * 640 / measuredWidth);
		} else {
			CameraSettingParams.currentFocusX = (int)(focusX * 720 / measuredWidth);
			CameraSettingParams.currentFocusY = (int)(focusY * 720 / measuredWidth - 30);
		}
		if(isInv){
			invalidateView();
		}
	}
	
	public void setAspectRatio(ImageAspectValue aspect){
		// The same aspect leaves the bounds and the stored focus point untouched.
		if(aspectValue != aspect){
			layoutForAspect(aspect,true);
		}
	}
	
	/**
	 * 初始化日用变量
	 * 
	 * @param context
	 */
	private void initViews(Context context) {
		// Called from every constructor. It reads sizes and colors from resources and builds each
		// paint once, so onDraw allocates none.
		this.context = context;
		
		areaWidth = getResources().getDimensionPixelSize(R.dimen.focus_area_width);
		areaHeight = getResources().getDimensionPixelSize(R.dimen.focus_area_height);
		focusingColor = getResources().getColor(R.color.liveview_focusing_color);
		focusedColor = getResources().getColor(R.color.liveview_focused_color);
		
		focusingPaint = new Paint(Paint.DITHER_FLAG);
		focusingPaint.setColor(focusingColor);
		focusingPaint.setStyle(Paint.Style.STROKE);
		focusingPaint.setStrokeWidth(strokeWidth);
		
		focusedPaint = new Paint(Paint.DITHER_FLAG);
		focusedPaint.setColor(focusedColor);
		focusedPaint.setStyle(Paint.Style.STROKE);
		focusedPaint.setStrokeWidth(strokeWidth);
		
		failedPaint = new Paint(Paint.DITHER_FLAG);
		failedPaint.setColor(failedColor);
		failedPaint.setStyle(Paint.Style.STROKE);
		failedPaint.setStrokeWidth(strokeWidth);

		maskPaint = new Paint(Paint.DITHER_FLAG);
		maskPaint.setColor(maskColor);
		maskPaint.setStyle(Paint.Style.FILL);

		dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setColor(getResources().getColor(borderColor));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(borderWidth); // 1
        
        // Dashes 8 px on and 8 px off, with the pattern starting 1 px in.
        PathEffect effects = new DashPathEffect(new float[] {8, 8}, 1);
        dashPaint.setPathEffect(effects);
	}
	
	public OnFocusPointListener getFocusListener() {
		return focusListener;
	}

	/**
	 * 设置触屏对焦监听
	 * 
	 * @param focusListener
	 */
	public void setFocusListener(OnFocusPointListener focusListener) {
		this.focusListener = focusListener;
	}

	/**
	 * Order matters: the dashed bounds are drawn first, the mask bars over them, then the focus
	 * box. When focusEnabled is false only the first two are drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(flashing){//点击焦点区外时发生"闪烁"
        	canvas.drawRect(focusBounds, dashPaint);
		}
		switch (this.aspectValue) {
		case A32:
		case A169:
		case A11:
			canvas.drawRect(topMaskRect, maskPaint);
			canvas.drawRect(bottomMaskRect, maskPaint);
			break;
		default:
			break;
		}
		if(!focusEnabled)//是否为触摸回焦
			return;
		// Built from the clamped centre, so the box stays inside focusBounds even when the touch
		// was near its edge.
		focusRect.set(clampedX - areaWidth / 2, clampedY - areaHeight / 2, clampedX + areaWidth / 2, clampedY + areaHeight / 2);

		switch (focusState) {
		case 202:
			canvas.drawRect(focusRect, focusingPaint);
			break;
		case 203:
			canvas.drawRect(focusRect, focusedPaint);
			break;
		case 204:
			canvas.drawRect(focusRect, failedPaint);
			break;
		default:
			break;
		}
		
	}

	private boolean flashing;
	
	/**
	 * In Continuous drive mode focus starts on ACTION_DOWN, and ACTION_UP sets the shutter flag
	 * back. In other modes focus starts on ACTION_UP at the down position, and only if the finger
	 * ended within 50 px of it. Returning true for ACTION_DOWN is what keeps the later MOVE and UP
	 * events coming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!focusEnabled)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			touchDownY = event.getY();
			
			if(CameraSettingParams.driveMode == CameraSettingParams.DriveModeValue.Continuous){
				LiveViewFragment.shutterReleased = false;
				startFocusAt(touchDownX, touchDownY);
			}
			break;

		case MotionEvent.ACTION_MOVE:

			float moveEndX = event.getX();
			float moveEndY = event.getY();
			// Straight-line distance; for example, from (100, 100) to (130, 140) it is 50.
			double distance = Math.sqrt((touchDownX - moveEndX)
					* (touchDownX - moveEndX) + (touchDownY - moveEndY)
					* (touchDownY - moveEndY));
			if(CameraSettingParams.driveMode == CameraSettingParams.DriveModeValue.Continuous)
				break;
			// Only this MOVE is reported unhandled; the UP case repeats its own distance test.
			if (distance > 50) {
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(CameraSettingParams.driveMode == CameraSettingParams.DriveModeValue.Continuous){
				LiveViewFragment.shutterReleased = true;
				if(CameraSettingParams.remoteControlMode){//开启"实时取景"渲染
					CameraSettingController.getInstance().startRemoteControl();
				}
				break;
			}
			float upX = event.getX();
			float upY = event.getY();
			// Strictly under 50 px focuses, so a drag of exactly 50 px, such as 30 by 40, does
			// not.
			double distance_u = Math.sqrt((touchDownX - upX)
					* (touchDownX - upX) + (touchDownY - upY)
					* (touchDownY - upY));
			// If the moving distance is smaller then 50	,trigger focus
			if (distance_u < 50) {
				startFocusAt(touchDownX, touchDownY);
			}
			break;
		default:
			break;
		}

		return true;
	}
	
	/**
	 * The unclamped touch or camera point in view pixels; layoutForAspect converts this, not the
	 * clamped centre, back to camera space.
	 */
	private float focusX;
	
	private float focusY;
	
	/**
	 * Centre of the drawn box: focusX and focusY pulled inward so that a box areaWidth by
	 * areaHeight fits inside focusBounds.
	 */
	private float clampedX;
	
	private float clampedY;
	
	/**
	 * Only points inside focusBounds, edges included, reach the listener; the listener gets the
	 * unclamped point, and only the drawn box is clamped.
	 */
	private void startFocusAt(float x, float y) {
		focusX = x;
		focusY = y;
		if (focusX < focusBounds.left || focusX > focusBounds.right
				|| focusY < focusBounds.top || focusY > focusBounds.bottom) {
			startFlash();//点击焦点区外时发生"闪烁"，焦点区框
			return;
		} 
		setFocusState(202);
		notifyFocusListener(focusX, focusY);

		// postInvalidate only queues the redraw, so the clamped centre set below is already in
		// place when onDraw runs.
		invalidateView();
		clampedX = focusX;
		clampedY = focusY;
		// With focusBounds.left at 84.375 and areaWidth 100, a touch at x 100 is drawn centred at
		// 134.375.
		if (focusX < focusBounds.left + areaWidth / 2) {
			clampedX = focusBounds.left + areaWidth / 2;
		} else if (focusX > focusBounds.right - areaWidth / 2) {
			clampedX = focusBounds.right - areaWidth / 2;
		}
		if (focusY < focusBounds.top + areaHeight / 2) {
			clampedY = focusBounds.top + areaHeight / 2;
		} else if (focusY > focusBounds.bottom - areaHeight / 2) {
			clampedY = focusBounds.bottom - areaHeight / 2;
		}

	}

	/**
	 * Maps view pixels to camera space; this is the inverse of setCameraFocusPoint when the view
	 * height is 0.75 of its width. With A43 at 1080 wide, x 540 becomes 540*640/1080 + 40 = 360.
	 * Nothing is sent without a listener.
	 */
	private void notifyFocusListener(float x, float y) {
		if (focusListener != null) {
			if (aspectValue == ImageAspectValue.A11 || aspectValue == ImageAspectValue.A43) {
				x = (int)((x * 640 / measuredWidth) + 40);
				y = (int)(y * 640 / measuredWidth);
			} else {
				x = x * 720 / measuredWidth;
				y = y * 720 / measuredWidth - 30;
			}
			focusListener.onFocusPoint((int) x, (int) y);
		}
	}
	
	/**
	 * Points on an edge count as inside.
	 */
	private boolean isOutsideBounds(float x, float y) {
		return x < focusBounds.left || x > focusBounds.right
				|| y < focusBounds.top || y > focusBounds.bottom;
	}
	
	/**
	 * 屏幕刷新(post方式)
	 */
	private synchronized void invalidateView() {
		// postInvalidate can be called from any thread and only queues the redraw.
		postInvalidate();
	}
	
	/**
	 * Takes the spec sizes whatever their mode, so focus bounds and masks are recomputed on every
	 * measure pass before the size is set.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		layoutForAspect(this.aspectValue, false);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	/**
	 * 获取对焦状态
	 * @return
	 */
	public int getFocusState() {
		return focusState;
	}

	/**
	 * 设置对焦状态
	 */
	public void setFocusState(int focusState) {
		// Cancelling the pending reset first gives each call a full 500 ms before resetFocusState
		// runs.
		removeCallbacks(resetRunnable);
		this.focusState = focusState;
		invalidateView();
		//500毫秒重设Focus状态
		postDelayed(resetRunnable, 500);
	}
	
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			resetFocusState();
		}
	};
	
	/**
	 * 重设Focus状态
	 */
	private void resetFocusState(){
		// In Auto focus mode the box is hidden (201); otherwise it stays in the focusing paint
		// (202).
		if(CameraSettingParams.doFocus == CameraSettingParams.DoFocusValue.Auto){
			focusState = 201;
		}else{
			focusState = 202;
		}
		invalidateView();
	}
	
	/**
	 * 触屏对焦监听接口
	 * 
	 */
	public interface OnFocusPointListener {
		/**
		 * 触屏对焦监听事件
		 * 
		 * @param x
		 *            x点
		 * @param y
		 *            y点
		 */
		public void onFocusPoint(int x, int y);
	}
	
	/**
	 * see {@link #setCameraFocusPoint(float, float)}
	 */
	public void setCameraFocusPoint(int x, int y) {
		setCameraFocusPoint((float) x, (float) y);
	}
	
	/**
	 * 根据相机回焦点的坐标移动焦点至"可选焦点(surface)"
	 * @param x 720x480
	 * @param y 720x480
	 */
	public void setCameraFocusPoint(float x, float y) {

		// Maps a camera point to view pixels and updates the clamped centre, but does not repaint.
		// For example, with A32 at 1080 wide, (360, 240) becomes (540, (240 + 30) * 1.5 = 405).
		if (aspectValue == ImageAspectValue.A11 || aspectValue == ImageAspectValue.A43) {
			focusX = (x- 40) * measuredWidth / 640;
			focusY = y * measuredHeight / 480;
		} else {
			focusX = x * measuredWidth / 720;
			focusY = (y + 30) * measuredWidth / 720;
		}

		clampedX = focusX;
		clampedY = focusY;
		if (focusX < focusBounds.left + areaWidth / 2) {
			clampedX = focusBounds.left + areaWidth / 2;
		} else if (focusX > focusBounds.right - areaWidth / 2) {
			clampedX = focusBounds.right - areaWidth / 2;
		}
		if (focusY < focusBounds.top + areaHeight / 2) {
			clampedY = focusBounds.top + areaHeight / 2;
		} else if (focusY > focusBounds.bottom - areaHeight / 2) {
			clampedY = focusBounds.bottom - areaHeight / 2;
		}

	}
	/**
	 * 点击焦点区外时发生"闪烁"，焦点区框
	 */
	private void startFlash() {
		// Shows the dashed focusBounds for 500 ms. It calls invalidate directly because it is
		// reached only from onTouchEvent, on the UI thread; the delayed clear uses postInvalidate.
		flashing = true;
		invalidate();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				flashing = false;
				postInvalidate();
			}
		}, 500);
	}
	/**
	 * x和y是否在"可选焦点"外
	 * @param x 0-720
	 * @param y 0-480
	 */
	private boolean isCameraPointOutside(int x, int y) {
		// Uses the same mapping as setCameraFocusPoint, but in int arithmetic, so each division
		// truncates before the bounds test. With A43 at 1080x810, (41, 0) becomes (1, 0), which is
		// outside a left edge of 84.375.
		if (aspectValue == ImageAspectValue.A11 || aspectValue == ImageAspectValue.A43) {
			x = (x- 40) * measuredWidth / 640;
			y = y * measuredHeight / 480;
		} else {
			x = x * measuredWidth / 720;
			y = (y + 30) * measuredWidth / 720;
		}

		return isOutsideBounds(x, y);
	}
	/* 触摸回焦开关
	 */
	public void setFocusEnable(boolean enable){
		// Turning this off makes onTouchEvent ignore touches and onDraw skip the focus box; the
		// masks and the flash still draw.
		focusEnabled = enable;
		postInvalidate();
	}

}
