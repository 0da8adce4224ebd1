/*
 * SurfaceView that shows the camera's live stream from a dedicated render thread. When
 * CommonUtil.isFirmwareAtLeast3_2() is true, the native framerecv library fills mDirectBuffer and
 * calls onReceive, which hands one frame at a time to the render loop through mCopyArray and the
 * mCanCopy flag. Otherwise the thread reads UDP packets on port 54321 itself and skips an
 * RTP-style header. In both paths a 2048-byte JSON settings block precedes the image: it is
 * applied on the main thread through CameraSettingController, and the rest is decoded and
 * stretched onto the surface.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.JsonSyntaxException;
import com.syvolin.mirrorlesscamera.bean.CameraParamBean;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.CameraSettingController;
import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class LiveView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "LiveView";
	private Handler mHandler;
	private boolean isUDPSmallPacket = true;
	
	private SurfaceHolder mHolder;
	private RenderThread mRenderThread;
	private Bitmap mBitmap;
	/**
	 * Written by the render thread after a frame is posted and read by getBitmap from any thread;
	 * volatile so readers see the newest reference.
	 */
	private volatile Bitmap lastFrame;
	
	private int mWidth, mHeight;

	
	public LiveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LiveView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// Chosen once per view, so the receive path and buffers stay fixed for its lifetime. The
		// direct buffer has 4 extra bytes because onReceive copies from offset 4.
		isUDPSmallPacket = CommonUtil.isFirmwareAtLeast3_2();
		if (isUDPSmallPacket) {
			mDirectBuffer = ByteBuffer.allocateDirect(FrameBufferSize + 4);
			mCopyArray = new byte[FrameBufferSize];
		}
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHandler = new Handler(Looper.getMainLooper());//Utilize handler to parse camera params as json
	}

	@Override    
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug(TAG, "surfaceCreated");
		
		// A thread that still exists is not started a second time.
		if(mRenderThread==null) {
			mRenderThread = new RenderThread();
			mRenderThread.start();
		}
	}
	
	@Override    
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.debug(TAG, "surfaceChanged");
		// Target size for the scale in drawFrame; a resize takes effect on the next frame.
		mWidth = width;
		mHeight = height;
	}
	
	@Override    
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug(TAG, "surfaceDestroyed");
		// Stops the thread and drops the reference, so the next surfaceCreated starts a new one.
		if (mRenderThread != null) {
			mRenderThread.stopThread();
			mRenderThread = null;
		}
	}
	
	/**
	 * Stops any running thread before starting a replacement.
	 */
	private void reset() {
		if (mRenderThread != null) {
			mRenderThread.stopThread();
			mRenderThread = null;
		}
        mRenderThread = new RenderThread();
        mRenderThread.start();
    }
	
	/*
	 * return currently re-evaluated frame 
	 */
	public Bitmap getBitmap() {
		return lastFrame;
	}
	
	/*-----------* Functions&Internal Classes Used In Renderer Thread For RTP *------------*/
	class RenderThread extends Thread {
		String threadName = "RenderThread";
		volatile boolean running = false;
		Canvas canvas = null;
		Paint paint;
        Matrix matrix;
        /**
         * The scale the matrix was last set to, so the matrix is rebuilt only when the surface or
         * frame size changes.
         */
        float scaleX, scaleY;
		/**
		 * Used only on the socket path; it is kept as a field so stopThread can close it.
		 */
		DatagramSocket socket = null;
		public RenderThread() {
			setName(threadName);
			running = true;
			matrix = new Matrix();
			paint = new Paint(Paint.DITHER_FLAG);
			paint.setAntiAlias(true);
		}
		
		/**
		 * Clearing running ends both receive loops. The interrupt ends the settings wait, and
		 * closing the socket makes a blocked receive throw so the loop can see running is false.
		 */
		public void stopThread() {
			Logger.debug(threadName, "stopThread!");
			running = false;
			this.interrupt();//break Thread.sleep
			if (isUDPSmallPacket) {
				LiveView.this.stopRecvLib();
			} else
				this.closeSocket(socket);
		}
		
		@Override
		public void run() {
			drawBlackFrame(mHolder);
			// Polls every 500 ms until CameraSettingParams.settingsReady is set; an interrupt from
			// stopThread leaves the loop at once.
			while (!CameraSettingParams.settingsReady && running) {            //wait for settings to be properly initialized
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
			
			// Full-size, mutable decodes; the same options object serves every frame.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inMutable = true; 
			if (isUDPSmallPacket) {
				LiveView.this.startRecvLib(54321, mDirectBuffer, FrameBufferSize);
                while(running) {
					// False means onReceive has filled mCopyArray and will not touch it until this
					// loop sets the flag back.
					if (!mCanCopy) {
						int len = mArrayLength - 2048;
						// A frame shorter than the settings block is dropped and the slot freed;
						// for example, 1500 bytes gives len -548.
						if (len < 0) {
							mCanCopy = true;
							continue;
						}
						// parseCameraParams copies the block into a String before it returns, so
						// freeing mCopyArray below cannot change the posted settings.
						parseCameraParams(mCopyArray, 0, 2048);
						options.inBitmap = mBitmap;
						mBitmap = BitmapFactory.decodeByteArray(mCopyArray, 2048, len, options);
						// Set only after decoding, because onReceive overwrites mCopyArray as soon
						// as this is true.
						mCanCopy = true;

						//Draw
						drawFrame();
					} else {
						try {
							// Waits 1 ms between polls while no frame is waiting.
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				LiveView.this.stopRecvLib();
			} else {
				InetAddress addressDelimited = null;
				DatagramPacket receivePacket;
				
				try {
					// Only the host part before any ':' in cameraIp is used.
					addressDelimited = InetAddress.getByName(CameraSettingParams.cameraIp.split(":")[0]);
					Logger.debug(threadName, "Start connecting");
					// Created unbound so that setReuseAddress applies before binding to local port
					// 54321.
					socket = new DatagramSocket(null);
					socket.setReuseAddress(true);
					socket.bind(new InetSocketAddress(54321));
					socket.setBroadcast(true);
					// Holds up to 500000 bytes per datagram; receive cuts off anything longer.
					byte[] receiveData = new byte[500000];
					receivePacket = new DatagramPacket(receiveData, receiveData.length, addressDelimited, 0);
					Logger.debug(threadName, "Receiving");
				} catch (UnknownHostException | SocketException e) {
					e.printStackTrace();
					this.closeSocket(socket);
					return;
				}
				while(running){
					try {
						socket.receive(receivePacket);
						int len = receivePacket.getLength();
						//变更相机、控制摄制相关bean!
						byte [] tempData = receivePacket.getData();
						int offset =  parseHeaderLength(tempData);
						// Skips packets whose header leaves fewer than 2048 bytes for the settings
						// block. For example, len 2060 with a 12-byte header gives offset 12 = len
						// - 2048, which passes with an empty image part.
						if (offset < 0 || offset > len - 2048) {
							continue;
						}
						parseCameraParams(tempData, offset, 2048);
						offset += 2048;
						len = len - offset;
						options.inBitmap = mBitmap;
						mBitmap = BitmapFactory.decodeByteArray(tempData, offset, len, options);
					} catch (Exception e) {
						// Any failure, including a receive cut short by closing the socket, skips
						// drawing and returns to the running check.
						e.printStackTrace();
						continue;
					}
					drawFrame();
				}
				this.closeSocket(socket);
			}
		}
        /**
         * Stretches the frame to fill the surface without keeping its aspect; a 720x480 frame on a
         * 1080x810 surface scales by 1.5 and 1.6875. A null bitmap still clears the surface to
         * black.
         */
        private void drawFrame() {
            try {
                // lockCanvas returns null when the surface is unavailable; the resulting exception
                // is caught and nothing is posted.
                canvas = mHolder.lockCanvas();
                canvas.drawColor(Color.BLACK);
                if (mBitmap != null) {
                    float curScaleX = (float)mWidth / mBitmap.getWidth();
                    float curScaleY = (float)mHeight / mBitmap.getHeight();
                    if (curScaleX != scaleX || curScaleY != scaleY) {
                        matrix.reset();
                        matrix.setScale(curScaleX, curScaleY);
                        scaleX = curScaleX;
                        scaleY = curScaleY;
                    }
                    canvas.drawBitmap(mBitmap, matrix, paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mHolder != null && canvas != null){
                    mHolder.unlockCanvasAndPost(canvas);
                }
                // The drawn bitmap is kept for getBitmap and never decoded into again, so each
                // frame decodes into a new bitmap and a grabbed frame stays whole.
                if (mBitmap != null) {
                    lastFrame = mBitmap;
                    mBitmap = null;
                }
            }
        }

        /**
         * Called once at thread start, so the surface is black before the first frame and while
         * settings are awaited.
         */
        public void drawBlackFrame(SurfaceHolder mSurfaceHolder) {
            Canvas canvas = null;
            try {
                canvas = mSurfaceHolder.lockCanvas();
                canvas.drawColor(Color.BLACK);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mSurfaceHolder != null && canvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

		
		public final void closeSocket(DatagramSocket socket) {
			Logger.debug(threadName, "closeSocket!");
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}
	     
	    /**
	     * 解析头部标识负载中的数据
	     */
	    static final int CC_MASK = 0x0F; //CSRC count
	    static final int PT_MASK = 0x7F; //payload type
	     
	    /**
	     * 获取header的头长度,即负载在于哪个位置
	     * @param mBuffer
	     * @return
	     */
	    private int parseHeaderLength(byte[] mBuffer) {
	        // Reads the fixed header: the low 4 bits of byte 0 count 4-byte CSRC entries after 12
	        // fixed bytes, bit 4 flags an extension, and byte 1 holds the payload type. With byte
	        // 0 at 0x90, payload type 96 and an extension length of 1, the result is 12 + 2 + 2 +
	        // 4 = 20.
	        int flags = mBuffer[0];
	        int cc = flags & CC_MASK; // cscr count
	        int extend = (flags >> 4) & 0x01;
	        int pt = mBuffer[1] & PT_MASK;
	         
	        int offset = 3 * 4 + cc * 4;
	        // The extension is skipped only for payload types 96 and above; its big-endian 16-bit
	        // length counts 4-byte words.
	        if (extend == 1 && pt >= 96) {
	            offset += 2;
	            int extendLen = ((mBuffer[offset] & 0xFF) << 8) | (mBuffer[offset + 1] & 0xFF);
	            offset += 2;
	            offset += extendLen * 4;
	        }
	         
	        return offset;
	    }

		/**
		 * Builds the String on the render thread with the default charset, so the posted task
		 * never reads a buffer the next frame reuses. On the main thread, trim strips characters
		 * up to U+0020, NUL included. An empty string is ignored silently; bad JSON or a null bean
		 * calls notifyParamFailed(102) instead.
		 */
		private void parseCameraParams(byte[] data, final int offset, final int length) {
			if (mHandler == null) {
				return;
			}
			final String json = new String(data,offset,length);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CameraParamBean bean = null;
					try {
						if (TextUtils.isEmpty(json))
							return;
						bean = AppConfig.gson.fromJson(json.trim(), CameraParamBean.class);//JSON->Bean
					} catch (JsonSyntaxException e) {
					}
					if(bean != null){
						CameraSettingController.getInstance().applyCameraParams(bean);
						CameraSettingController.getInstance().notifyParamChanged(102,CameraSettingParams.driveMode.ordinal());
					}else{
						CameraSettingController.getInstance().notifyParamFailed(102);
					}
				}
			});
		}
	}

	/*-----------* C_JNI_TO_ENABLE_SOCKET_TRANS_Java *------------*/
    ByteBuffer mDirectBuffer;
    /**
     * Length of the frame in mCopyArray; onReceive writes it before clearing mCanCopy.
     */
    volatile int mArrayLength = 0;
    /**
     * True while mCopyArray is free for onReceive; false from the copy until the render loop has
     * decoded the frame.
     */
    volatile boolean mCanCopy = true;
    byte [] mCopyArray;
    /**
     * 100 KiB per frame on the native path; onReceive drops anything longer.
     */
    private static final int FrameBufferSize = 100*1024;

    public native void startRecvLib(int port, Object obj, int length);
    public native void stopRecvLib();

    static {
        try {
            System.loadLibrary("framerecv");
        } catch (UnsatisfiedLinkError e) {
            // Without the native receiver only the firmware < 3.2 socket path can run.
            Logger.debug(TAG, "framerecv not loaded: " + e.getMessage());
        }
    }

    void onReceive(int dataAddress, int length) {
        // A frame that arrives while the render loop still holds one is dropped, as is a negative
        // or oversized length.
        if(mCanCopy) {
            byte[] a = mDirectBuffer.array();
            if (length < 0 || length > mCopyArray.length || length > a.length - 4) {
                return;
            }
            mArrayLength = length;
            System.arraycopy(a, 4, mCopyArray, 0, length);
            // Cleared after the length and the copy, so the render loop sees a complete frame when
            // it reads false.
            mCanCopy = false;
        }
    }
	
}//View
