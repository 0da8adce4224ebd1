/*
 * Applies GPUImageFilterShift, with a focus the user places as either a circle or a rotatable
 * band, to the picture held by PicUtil. start() inflates the layout into a container. Once the
 * overlay surface is sized, surfaceChanged() measures where the picture sits on screen, builds the
 * filter and renders a first circular result in the background. Touches on the transparent
 * SurfaceView move the focus centre, pinch its size and, in linear mode, turn its angle; the
 * overlay is redrawn on each event and the filter re-run when a finger lifts. While a background
 * render holds PicUtil's run flag at 1, clicks and lift-time renders are ignored.
 */
package com.pd.picedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.util.PicUtil;
import com.pd.util.filter.GPUImageFilterShift;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ShiftActivity implements SurfaceHolder.Callback, View.OnClickListener, Runnable {

	private static final float pi = 3.1415925f;

	private SurfaceView previewSurface;

	private PicUtil picUtil;

	Activity activity;
	private GPUImage gpuImage;
	private Bitmap resultBitmap;
	private ImageView resultImageView;
	private GPUImageFilterShift shiftFilter;
	private TouchListen touchListener;
	/**
	 * 0 selects circle mode and 1 linear mode; surfaceChanged leaves it at -1 until the first
	 * background render sets 0.
	 */
	private int filterSelection;
	private int ssel = -1;
	private int width;
	private int height;
	private int interval;
	/**
	 * Two-element focus centre as 0..1 fractions of the picture; the same array is handed to the
	 * filter by setpos on each render.
	 */
	private float[] position;

	/*------------------- draw ------------------------*/

	private int radius;
	/**
	 * Focus centre in surface pixels; drags keep it inside the picture rectangle.
	 */
	private float centerX, centerY;
	/**
	 * Band rotation in radians, used only in linear mode; twists add up with no wrap to a fixed
	 * range.
	 */
	private float angle;
	/**
	 * Finger distance and angle from the previous two-finger event, so each move applies only the
	 * change since then.
	 */
	private float previousDistance, previousAngle;
	// imageWidth和imageHeight是ImageView里存在的图片的宽和高
	private float imageWidth, imageHeight;

	/**
	 * Screen rectangle of the fitted picture inside the surface, computed in surfaceChanged; it
	 * clips overlay drawing and bounds drags.
	 */
	private float imageLeft, imageTop, imageRight, imageBottom;

	private TextView circleButton;
	private TextView linearButton;
	private Drawable circleDrawable, circleDrawablePressed;
	private Drawable linearDrawable, linearDrawablePressed;
	// Paint是画笔
	private Paint strokePaint, centerPaint, clearPaint, centerPaintOff;
	/**
	 * Radius limits in surface pixels set by InitR: the picture's longer side and a quarter of its
	 * shorter side.
	 */
	private int maxSize, minSize;
	/**
	 * Where the single finger went down, used on release to tell a tap from a drag.
	 */
	private float touchDownX, touchDownY;
	/**
	 * 1 shows the guides and accepts pinch, twist and drag gestures; a tap toggles it.
	 */
	private int showHandles;
	private Rect clipRect;

	private int flag;

	// UIHandler更新图像，从private变量resultBitmap更新图像
	private Handler handler_transe = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// What 1 is sent by run() from its worker thread, so the view update and the clearing
			// of the busy flag go through this Handler rather than being done on that thread.
			if (msg.what == 1) {
				resultImageView.setImageBitmap(resultBitmap);
				flag = 0;
				picUtil.setRun(0);
				rlProgress.setVisibility(View.GONE);

			}
		}
	};
	private ViewGroup container;
	private View view;
	private PicEffect.EffectListener effectListener;
	@Override
	public void run() {
		// Renders at the picture centre with angle 0, matching the reset InitR just did in
		// onClick; the radius is normalized by maxSize, so radius 125 with maxSize 1000 gives
		// 0.125.
		if (filterSelection == 0) {
			render((float) 0.5, (float) 0.5, radius * 1.0f / maxSize, 0, 0f);
		} else if (filterSelection == 1) {
			render((float) 0.5, (float) 0.5, radius * 1.0f / maxSize, 1, 0f);
		}
		Message msg = new Message();
		msg.what = 1;
		handler_transe.sendMessage(msg);
	}

	private class TouchListen implements View.OnTouchListener {

		public float getdis(float x, float y, float endX, float endY) {
			float t = 0;
			t = (float) Math.sqrt((x - endX) * (x - endX) + (y - endY)
					* (y - endY));
			return t;
		}

		// 双指触控点, 后一点，中心点
		public float getangle(float x, float y, float endX, float endY) {
			// Returns the direction from the second point to the first in radians within [0, 2π),
			// measured with y pointing up: acos gives 0..π, and when the first point lies below
			// the midpoint the result is mirrored to 2π minus that. For (0,0) and (10,0) the
			// cosine is -1 and the result is π. A nearly vertical pair, with a horizontal gap
			// under 1e-4, yields π/2 whichever finger is on top.
			float t = 0;
			float centerX = (x + endX) / 2, centerY = (y + endY) / 2;
			float node0x = x - centerX, node0y = y - centerY;
			float node1x = endX - centerX, node1y = endY - centerY;
			double cos = (node0x - node1x)
					/ Math.sqrt((node0x - node1x) * (node0x - node1x)
							+ (node0y - node1y) * (node0y - node1y));
			double eps = 1e-4;
			if (node1x - node0x > -eps && node1x - node0x < eps)
				t = pi / 2;
			else {
				t = (float) Math.acos(cos);
				if (node0y > 0)
					t = 2 * pi - t;
			}
			return t;
		}

		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			int pointnumber = event.getPointerCount();

			// Only the first pointer is read here; the second is read per case when two fingers
			// are down.
			float x = event.getX(0);
			float y = event.getY(0);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
					if (pointnumber == 1) {
						touchDownX = x;
						touchDownY = y;
					}
					break;
			// A second finger records the baseline distance and angle so that later moves work on
			// differences.
			case MotionEvent.ACTION_POINTER_2_DOWN:
					if (pointnumber == 2 && showHandles == 1) {
						float x1 = event.getX(1);
						float y1 = event.getY(1);
						previousDistance = getdis(x1, y1, x, y);
						previousAngle = getangle(x, y, x1, y1);
					}
					break;
			case MotionEvent.ACTION_MOVE:
					if (pointnumber == 2 && showHandles == 1) {
						float x1 = event.getX(1);
						float y1 = event.getY(1);
						float tdistance = getdis(x1, y1, x, y);
						float delta = tdistance - previousDistance;
						previousDistance = tdistance;

						// The whole change is dropped when it would leave the open range (minSize,
						// maxSize); for example radius 990, maxSize 1000 and a 15 px spread keep
						// 990.
						if (radius + delta > minSize
								&& radius + delta < maxSize)
							radius = (int) (radius + delta);

						// Twisting the fingers turns the band only in linear mode.
						if (filterSelection == 1) {
							float tangle = getangle(x, y, x1, y1);
							delta = tangle - previousAngle;

							angle = angle + delta;
							previousAngle = tangle;
						}
					}
					if (pointnumber == 1 && showHandles == 1) {
						float x11 = centerX, y11 = centerY;
						float delx = x11 - x, dely = y11 - y;
						// A drag moves the centre only while the finger is within 100 px of it and
						// strictly inside the picture, so the user must grab near the handle; a
						// jump farther away leaves the centre where it was.
						if (Math.sqrt(delx * delx + dely * dely) < 100
								&& x > imageLeft && x < imageRight && y > imageTop
								&& y < imageBottom) {
							centerX = x;
							centerY = y;
						}
					}
					break;
			case MotionEvent.ACTION_UP:
					// A release within 40 px of the press counts as a tap and shows or hides the
					// guides.
					if (pointnumber == 1
							&& (filterSelection == 0 || filterSelection == 1)
							&& getdis(x, y, touchDownX, touchDownY) < 40) {
						if (showHandles == 1)
							showHandles = 0;
						else
							showHandles = 1;
					}
					// Re-renders synchronously on the UI thread unless a background render is
					// running; the centre becomes a fraction of the fitted picture, e.g. centerX
					// 500 with imageLeft 0 and imageWidth 1000 gives 0.5.
					if ((filterSelection == 0 || filterSelection == 1) && picUtil.getRun() == 0) {
						float centerX1 = centerX - imageLeft, centerY1 = centerY - imageTop;
						renderc(centerX1 / imageWidth, centerY1 / imageHeight,
								radius * 1.0f / maxSize, filterSelection, angle);
					}
					break;
			default:
					break;
			}

			// The overlay is redrawn after every event, including events that changed nothing.
			if (filterSelection == 0) {
				drawC(centerX, centerY, radius);
			} else if (filterSelection == 1) {
				drawL(centerX, centerY, radius, angle, 100);
			}

			return true;
		}
	}

	public void setlistener(PicEffect.EffectListener listener){
		this.effectListener = listener;
	}

	private RelativeLayout rlProgress;

	private TextView titleView;

	/**
	 * Shows the unedited picture and registers for surface callbacks; the filter, touch handling
	 * and button listeners are only set up once surfaceChanged runs.
	 */
	public void start(Activity activity, ViewGroup container, Bitmap bmpsrc) {

		this.activity = activity;
		this.container=container;
		flag = 0;
		ssel = -1;
		flag = 1;
		resultBitmap = null;
		picUtil = ((LocalPicEditActivity) activity).getApp();
		picUtil.setRun(0);
		view = activity.getLayoutInflater().inflate(R.layout.shiftxml, null);
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		rlProgress = (RelativeLayout) view.findViewById(R.id.rlprogress);
		linearButton = (TextView) view.findViewById(R.id.btn_linear);
		circleButton = (TextView) view.findViewById(R.id.btn_circle);

		titleView = (TextView) view.findViewById(R.id.tvshow);
		previewSurface = (SurfaceView) view.findViewById(R.id.gv0);
		resultImageView = (ImageView) view.findViewById(R.id.gv1);

		resultImageView.setImageBitmap(picUtil.getBmpedit());
		previewSurface.getHolder().addCallback(this);

		// Keeps the overlay surface above the ImageView so the guides show on top of the result.
		previewSurface.setZOrderOnTop(true);

		titleView.setText(activity.getString(R.string.pic_edit_filter_Shift));
	}

	/**
	 * Resets the focus for a new mode: size bounds from the fitted picture, centre at the middle
	 * of the surface, angle 0 and guides shown. It needs imageWidth, imageHeight, width and height
	 * from surfaceChanged. For a 1000 x 500 fit, maxSize is 1000, minSize 125 and the starting
	 * radius 125; with filterSelection outside 0 and 1, minSize is not quartered.
	 */
	public void InitR() {
		minSize = (int) imageWidth;
		maxSize = (int) imageWidth;
		if (minSize > imageHeight)
			minSize = (int) imageHeight;
		if (maxSize < imageHeight)
			maxSize = (int) imageHeight;

		if (filterSelection == 0) {
			maxSize = (int) (maxSize * 1.0f / 1);
			minSize = (int) (minSize * 1.0f / 4);
		} else if (filterSelection == 1) {
			maxSize = (int) (maxSize * 1.0f / 1);
			minSize = (int) (minSize * 1.0f / 4);
		}

		// The fitted rectangle is centred in the surface, so this point matches the 0.5, 0.5 used
		// by run().
		centerX = width / 2;
		centerY = height / 2;

		angle = 0;

		radius = minSize;

		showHandles = 1;
	}

	/**
	 * Same as render but also shows the result, so it must run on the UI thread, and it holds that
	 * thread for the whole filter pass.
	 */
	void renderc(float x, float y, final float local_radius,
			final float is_circel, final float angle) {

		position[0] = x;
		position[1] = y;
		shiftFilter.setpos(position);
		shiftFilter.setAngle(angle);
		shiftFilter.setisraidus(is_circel);
		shiftFilter.setradius(local_radius);
		gpuImage.setFilter(shiftFilter);
		resultBitmap = gpuImage.getBitmapWithFilterApplied(picUtil.getBmpedit());
		resultImageView.setImageBitmap(resultBitmap);
	}

	/**
	 * Pushes the centre, the angle, the mode (0 circle, 1 linear, as a float) and the normalized
	 * radius into the filter, then filters PicUtil's picture into resultBitmap without touching
	 * any view, which lets run() and the AsyncTasks call it off the UI thread.
	 */
	void render(float x, float y, final float local_radius,
			final float is_circel, final float angle) {

		position[0] = x;
		position[1] = y;
		shiftFilter.setpos(position);
		shiftFilter.setAngle(angle);
		shiftFilter.setisraidus(is_circel);
		shiftFilter.setradius(local_radius);
		gpuImage.setFilter(shiftFilter);
		resultBitmap = gpuImage.getBitmapWithFilterApplied(picUtil.getBmpedit());
	}

	public void onClick(View v) {
		// Every click, cancel and save included, is ignored while a render holds PicUtil's run
		// flag.
		if (picUtil.getRun() == 1)
			return;
		int i = v.getId();

		if (i == R.id.btn_circle && picUtil.getRun() == 0) {
			// The busy flag is raised before the worker starts; handler_transe lowers it when the
			// result arrives.
			picUtil.setRun(1);
			filterSelection = 0;
			InitR();
			drawC(centerX, centerY, radius);
			circleButton.setSelected(true);
			linearButton.setSelected(false);
			rlProgress.setVisibility(View.VISIBLE);
			new Thread(this).start();

		}

		if (i == R.id.btn_linear && picUtil.getRun() == 0) {
			picUtil.setRun(1);
			filterSelection = 1;
			InitR();
			drawL(centerX, centerY, radius, 0, 100);
			circleButton.setSelected(false);
			linearButton.setSelected(true);
			rlProgress.setVisibility(View.VISIBLE);
			new Thread(this).start();

		}

		// Cancel restores the host title bar, tells the listener, detaches the layout and resets
		// PicUtil's selected operation to -1.
		if (i == R.id.btn_cal) {
			resetTitle();
			effectListener.onCancel();
			container.removeView(view);
			picUtil.setOpsel(-1);
			picUtil.setRun(0);
		}
		// Save hands over the latest filtered bitmap, which is null if no render has finished yet.
		if (i == R.id.btn_save) {
			resetTitle();
			effectListener.onSaveBmp(resultBitmap);
			container.removeView(view);
			PicUtil.addCount(6);
			picUtil.setOpsel(-1);
			picUtil.setRun(0);
		}
	}

	/**
	 * Looks the title views up in the host container, not in this layout, then shows the back and
	 * save controls again and empties the title.
	 */
	private void resetTitle() {
		container.findViewById(R.id.back).setVisibility(View.VISIBLE);
		container.findViewById(R.id.tvSave).setVisibility(View.VISIBLE);
		((TextView) container.findViewById(R.id.tvshow)).setText("");
	}
	/**
	 * Draws four lines parallel to the band, at offsets of radius and radius/2 on each side of the
	 * centre, plus the centre dot. Each line reaches 10240 px to either side so that it crosses
	 * the whole clip, and it is rotated about (x, y) by angle.
	 */
	public void drawL(float x, float y, int radius, float angle, int width) {
		float x1 = 1.0f * radius;
		x1 = x1 / 2;

		clipRect = new Rect((int) imageLeft, (int) imageTop, (int) imageRight,
				(int) imageBottom);
		// Locking only the picture rectangle limits both clearing and drawing to that area.
		Canvas canvas = previewSurface.getHolder().lockCanvas(clipRect);
		// CLEAR mode wipes the previous overlay back to transparency so the filtered image below
		// stays visible.
		canvas.drawPaint(clearPaint);

		float[] y1 = { y - radius, y - x1, x1 + y, radius + y };
		if (showHandles == 1) {
			for (int i = 0; i < 4; i++) {
				float node0x = -10240 - x, node0y = y1[i] - y;
				float node1x = 10240 - x, node1y = y1[i] - y;
				float cosa = (float) Math.cos(angle);
				float sina = (float) Math.sin(angle);
				// Applies a 2D rotation by angle to each end point about (x, y).
				canvas.drawLine(node0x * cosa + node0y * sina + x, -node0x * sina
						+ node0y * cosa + y, node1x * cosa + node1y * sina + x,
						-node1x * sina + node1y * cosa + y, strokePaint);
			}
		}
		// The dot is blue while the guides are active and grey when hidden; the 18 px ring is
		// always drawn so the centre can still be found.
		if (showHandles == 1) {
			canvas.drawCircle(x, y, 14, centerPaint);
		} else {
			canvas.drawCircle(x, y, 14, centerPaintOff);
		}
		canvas.drawCircle(x, y, 18, strokePaint);

		previewSurface.getHolder().unlockCanvasAndPost(canvas);

	}

	/**
	 * Circle-mode overlay: rings at radius and radius/2 when guides are shown, plus the centre
	 * dot.
	 */
	public void drawC(float x, float y, int radius) {
		clipRect = new Rect((int) imageLeft, (int) imageTop, (int) imageRight,
				(int) imageBottom);
		Canvas canvas = previewSurface.getHolder().lockCanvas(clipRect);

		// lockCanvas returns null when the surface cannot be drawn on yet, and drawing is then
		// skipped.
		if (canvas == null)
			return;
		canvas.drawPaint(clearPaint);

		if (showHandles == 1) {
			canvas.drawCircle(x, y, 14, centerPaint);
		} else {
			canvas.drawCircle(x, y, 14, centerPaintOff);
		}
		if (showHandles == 1) {
			canvas.drawCircle(x, y, radius, strokePaint);
			canvas.drawCircle(x, y, radius / 2, strokePaint);
		}
		canvas.drawCircle(x, y, 18, strokePaint);

		previewSurface.getHolder().unlockCanvasAndPost(canvas);
	}

	/**
	 * Does all setup here, so each call rebuilds the paints, the filter and GPUImage and starts
	 * another initial render.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		touchListener = new TouchListen();
		previewSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		previewSurface.setOnTouchListener(touchListener);

		strokePaint = new Paint();
		centerPaint = new Paint();
		centerPaintOff = new Paint();
		clearPaint = new Paint();
		centerPaint.setStyle(Paint.Style.FILL);
		centerPaintOff.setStyle(Paint.Style.FILL);
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3.0f);
		strokePaint.setARGB(255, 200, 200, 200);
		centerPaint.setARGB(255, 0, 145, 220);
		centerPaintOff.setARGB(255, 200, 200, 200);
		// 初始化

		this.width = width;
		this.height = height;
		interval = 200;
		position = new float[2];
		position[0] = (float) 0.5;
		position[1] = (float) 0.5;
		float scale_x = 1.0f;
		float length_x = 1.0f, length_y = 1.0f;
		float imgwidth = picUtil.getBmpedit().getWidth();
		float imgheight = picUtil.getBmpedit().getHeight();

		// One and a quarter pixels expressed as a fraction of the picture's width and height; they
		// are passed to the filter along with its aspect ratio.
		length_x = 1.25f / imgwidth;
		length_y = 1.25f / imgheight;
		shiftFilter = new GPUImageFilterShift(
				picUtil.getBmpedit().getWidth() * 1.0f
						/ picUtil.getBmpedit().getHeight(), position, length_x,
				length_y, scale_x);
		gpuImage = new GPUImage(activity.getBaseContext());
		gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

		// 默认设置
		filterSelection = -1;

		// Computes the size the picture takes when fitted whole inside the surface. For a 1000 x
		// 1500 surface and a 2000 x 1000 picture, the scale is 1.5 and the scaled size 3000 x
		// 1500, which gives wid 1000 and hei 500, placed at imageLeft 0 and imageTop 500.
		float w1 = 1.0f * width, h1 = 1.0f * height, w2 = 1.0f * imgwidth, h2 = 1.0f
				* imgheight;
		w1 = Math.max(w1 / w2, h1 / h2);
		w2 = Math.round(w2 * w1);
		h2 = Math.round(h2 * w1);

		// imageWidth和imageHeight是ImageView里存在的图片的宽和高
		float wid = width * 1.0f / (h2 * 1.0f / height);

		float hei = height * 1.0f / (w2 * 1.0f / width);

		imageWidth = wid;
		imageHeight = hei;

		imageLeft = ((float) width - wid) / 2;
		imageTop = ((float) height - hei) / 2;
		imageRight = imageLeft + wid;
		imageBottom = imageTop + hei;
		circleButton.setSelected(true);
		linearButton.setSelected(false);
		// The busy flag is raised before the initial render, so the buttons registered below
		// ignore clicks until that render finishes.
		rlProgress.setVisibility(View.VISIBLE);
		picUtil.setRun(1);
		new TranseImage(activity.getApplicationContext()).execute();

		((ImageButton) view.findViewById(R.id.btn_cal)).setOnClickListener(this);
		((ImageButton) view.findViewById(R.id.btn_save)).setOnClickListener(this);
		circleButton.setOnClickListener(this);
		linearButton.setOnClickListener(this);

	}

	/**
	 * Background render of the centred default band; the progress callback, on the UI thread,
	 * hides progress, shows the result and clears the busy flag without having raised it.
	 */
	class TranseImage_Linear extends AsyncTask<Void, Integer, Integer> {
		private Context context;

		TranseImage_Linear(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
			rlProgress.setVisibility(View.VISIBLE);
		}

		protected Integer doInBackground(Void... arg0) {
			render((float) 0.5, (float) 0.5, radius * 1.0f / maxSize, 1, 0f);
			publishProgress(1);
			return null;
		}

		protected void onProgressUpdate(Integer... prog) {
			rlProgress.setVisibility(View.GONE);
			resultImageView.setImageBitmap(resultBitmap);
			flag = 0;
			picUtil.setRun(0);
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	/**
	 * Circle counterpart of TranseImage_Linear.
	 */
	class TranseImage_Circle extends AsyncTask<Void, Integer, Integer> {
		private Context context;

		TranseImage_Circle(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
			rlProgress.setVisibility(View.VISIBLE);
		}

		protected Integer doInBackground(Void... arg0) {
			render((float) 0.5, (float) 0.5, radius * 1.0f / maxSize, 0, 0f);
			publishProgress(1);
			return null;
		}

		protected void onProgressUpdate(Integer... prog) {
			rlProgress.setVisibility(View.GONE);
			resultImageView.setImageBitmap(resultBitmap);
			flag = 0;
			picUtil.setRun(0);
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	/**
	 * Initial render started from surfaceChanged: on the worker thread it picks circle mode and
	 * resets the focus, then on the UI thread it hides progress, draws the circle overlay, shows
	 * the result and clears the busy flag.
	 */
	class TranseImage extends AsyncTask<Void, Integer, Integer> {
		private Context context;

		TranseImage(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
		}

		protected Integer doInBackground(Void... arg0) {
			filterSelection = 0;
			InitR();
			render((float) 0.5, (float) 0.5, radius * 1.0f / maxSize, 0, 0f);
			publishProgress(1);
			return null;
		}

		/**
		 * Results are handled here, because onProgressUpdate runs on the UI thread; onPostExecute
		 * is left empty.
		 */
		protected void onProgressUpdate(Integer... prog) {
			rlProgress.setVisibility(View.GONE);
			drawC(centerX, centerY, radius);
			resultImageView.setImageBitmap(resultBitmap);
			flag = 0;
			picUtil.setRun(0);
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
