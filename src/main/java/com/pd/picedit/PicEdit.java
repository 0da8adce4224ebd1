/*
 * Wraps native image routines behind one shared instance. The Java code converts between Android
 * bitmaps and packed byte buffers, and the native methods do the pixel work. Each of the four
 * bitmap wrappers is synchronized on the instance, so calls through them run one at a time; the
 * native methods are also public and can be called directly. The three native libraries are loaded
 * once, when the class is initialized.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

public class PicEdit
{
	private static PicEdit instance = null;
	private PicEdit()
	{
	}

	/**
	 * The second null check is made while holding the class lock, so two threads that both saw
	 * null do not each create an instance.
	 */
	public static PicEdit getInstance()
	{
		if (instance == null)
		{
			synchronized (PicEdit.class)
			{
				if (instance == null)
				{
					instance = new PicEdit();
				}
			}
		}
		return instance;
	}

	/**
	 * Works on a quarter-size copy, so a 400x300 input comes back as 100x75. On success the scaled
	 * copy is recycled and a new bitmap is returned; if beautify throws, the unprocessed scaled
	 * copy is returned instead.
	 */
	public synchronized Bitmap oneClickBeautify(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;
		Bitmap bitmap2 = scaleBitmap(bitmap, 0.25f);
		long t = System.currentTimeMillis();
		int ch = 3;
		int w = bitmap2.getWidth();
		int h = bitmap2.getHeight();
        int pixel[] = new int[w*h];
        if(pixel.length<=0)
        	return null;
        bitmap2.getPixels(pixel, 0, w, 0, 0, w, h);
        // Three bytes per pixel in R, G, B order, with alpha dropped; 100x75 pixels give 22500
        // bytes.
        byte data[] = new byte[pixel.length*ch];
	   for (int i=0;i<pixel.length;i++)
	   {
		   data[i*ch+0] = RGBA_R(pixel[i]);
		   data[i*ch+1] = RGBA_G(pixel[i]);
		   data[i*ch+2] = RGBA_B(pixel[i]);
	   }
	   t = System.currentTimeMillis();
	   Bitmap outBitmap = bitmap2;
	try
	{
		data = beautify(data, w, h, ch);
		t = System.currentTimeMillis();
		// Alpha is set to 0xFF for every pixel, so the result is fully opaque.
		for (int i = 0; i < data.length / ch; i++)
		{
			pixel[i] = MAKE_RGBA(data[i * ch + 0], data[i * ch + 1],
					data[i * ch + 2], (byte) 0xFF);
		}
		outBitmap = Bitmap.createBitmap(pixel, w, h, bitmap2.getConfig());
		bitmap2.recycle();
		t = System.currentTimeMillis();
	} catch (Exception e)
	{
		outBitmap = bitmap2;
	}
		return outBitmap;
	}
	
	public synchronized boolean oneClickBeautifyBitmap(Bitmap bitmap)
	{
		if(bitmap==null)
			return false;
		beautifyBitmap(bitmap);
		return true;
	}
	/**
	 * Sizes come from the first bitmap. The merged buffer is accepted only if it holds exactly
	 * three bytes per pixel of that size, for example 921600 for 640x480. Each pixel is read in
	 * reverse order, with byte 2 as red and byte 0 as blue.
	 */
	public synchronized Bitmap actionShot(Bitmap bitmaps[])
	{
		Bitmap outBitmap = null;
		if(bitmaps==null)
			return null;
		Bitmap bitmap=bitmaps[0];
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		byte[] data=burstMerge(bitmaps, bitmaps.length);
		if(data!=null&&data.length==w*h*3)
		{
			int externdata[] = new int[w * h];
			for (int i = 0; i < data.length / 3; i++)
			{
				externdata[i] = MAKE_RGBA(data[i * 3 + 2], data[i * 3 + 1],
						data[i * 3 + 0], (byte) 0xFF);
			}
			outBitmap = Bitmap.createBitmap(externdata, w, h,
					Bitmap.Config.ARGB_8888);
			return outBitmap;
		}
		else
			return null;
	}
	/**
	 * The level is truncated toward zero, so 2.9f reaches hdr as 2.
	 */
	public synchronized boolean hdrBitmap(Bitmap bitmap,float level)
	{
		if(bitmap==null)
			return false;
		hdr(bitmap, (int)level);
		return true;
	}
	private Bitmap scaleBitmap(Bitmap src,float scale)
	{
		float toscale = scale;
		Matrix matrix = new Matrix();
		matrix.postScale(toscale, toscale);
		return Bitmap.createBitmap(
				src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

	public native int beautifyBitmap(Object bitmap);
	public native byte[] beautify(byte[] src, int w, int h,int ch);
	public native int Iwb(Object bitmap, float dbr, float dbb);
	public native int hdr(Object bitmap,int level);
	public native byte[] burstMerge(Object array[],int level);

	static
	{
		try
		{
			System.loadLibrary("imgenhance");
			System.loadLibrary("hdr");
			System.loadLibrary("wb");
		} catch (Exception e)
		{
			Log.i("load", e.getMessage().toString());
		}

	}
	/**
	 * bytetoint masks each byte to 0..255, so (byte)0xC8, which is -56, becomes a channel value of
	 * 200.
	 */
	private int MAKE_RGBA(byte r, byte g, byte b, byte a)
	{
		return Color.argb(bytetoint(a), bytetoint(r), bytetoint(g), bytetoint(b));
	}

	private byte RGBA_A(int i)
	{
		return (byte) (((i) & 0xff000000) >> 24);
	}

	/**
	 * Example: 0xFF336699 gives 0x33 here, 0x66 from RGBA_G and 0x99 from RGBA_B.
	 */
	private byte RGBA_R(int i)
	{
		return (byte) (((i) & 0x00ff0000) >> 16);
	}

	private byte RGBA_G(int i)
	{
		return (byte) (((i) & 0x0000ff00) >> 8);
	}

	private byte RGBA_B(int i)
	{
		return (byte) ((i) & 0x000000ff);
	}

	private int bytetoint(byte b)
	{
		return b & 0xff;
	}
}
