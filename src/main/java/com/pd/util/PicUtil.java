/*
 * Holds the shared state of one picture-editing session: the original and edited bitmaps, the
 * current tool and filter selections, a label TextView that setname writes to, and flags and
 * counters that record which edits were made. Callers read and write this state through paired
 * accessors, with no checks or locking. isEdited combines three separate markers: the one-way
 * adjustment flag, the one-key beautify toggle and the rotation count.
 */
package com.pd.util;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PicUtil {
	
	private int run;
	private TextView showname=null;
	private boolean ismodifyed;
	private int countmodify;
	/**
	 * Both selections start at -1, the same value effectadjust writes back to opsel when its panel
	 * closes.
	 */
	private int filtersel=-1;
	private int opsel=-1;
	private RelativeLayout rl;
	private boolean ischinauer;
	private int isfilterpic;
	
	private boolean isAdjusted = false;
	private boolean isOneKeyBeautified = false;
	private int rotateCount = 0;
	
	private Bitmap bitmapedit=null;  
	private Bitmap bitmapori=null;
	public PicUtil() {
		super();
		this.showname=null;
		this.ismodifyed=false;
		this.countmodify=0;
	}
	public void setRun(int run){
		this.run=run;
	}
	public int getRun(){
		return this.run;
	}
	public void setOpsel(int opsel)
	{
		this.opsel=opsel;
	}
	public int getOpsel()
	{
		return this.opsel;
	}
	public RelativeLayout getrl()
	{
		return rl;
	}
	public void setrl(RelativeLayout rl)
	{
		this.rl=rl;
	}
	public void setFiltersel(int filter)
	{
		this.filtersel=filter;
	}
	public int getFiltersel()
	{
		return this.filtersel;
	}
	public void setIschinauer(boolean ischinauer)
	{
		this.ischinauer=ischinauer;
	}
	public boolean getIschinauer()
	{
		return this.ischinauer;
	}
	
	public void setCountmodify()
	{
		this.countmodify++;
	}
	/**
	 * Decrements by one with no lower bound, so more calls here than to setCountmodify leave a
	 * negative count; zerocountmodify or resetmodify set it back to zero.
	 */
	public void resetCountmodity()
	{
		this.countmodify--;
	}
	public int getcountmodify()
	{
		return this.countmodify;
	}
	
	public void setmodify()
	{
		this.ismodifyed=true;
	}
	/**
	 * Clears both the flag and the counter, while zerocountmodify clears only the counter.
	 */
	public void resetmodify()
	{
		this.ismodifyed=false;
		this.countmodify=0;
	}
	
	public void zerocountmodify()
	{
		this.countmodify=0;
	}
	
	public boolean getmodifystate()
	{
		return this.ismodifyed;
	}
	
	public Bitmap getBmpedit()
	{
		return this.bitmapedit;
	}
		
    public Bitmap getBmpori()
    {
    	return this.bitmapori;
    }
		
	public void setBmpedit(Bitmap bitmapedit)
	{
		this.bitmapedit=bitmapedit;
	}
	
	public void setBmpori(Bitmap bitmapori)
	{
		this.bitmapori=bitmapori;
	}
	
	public void setshowname(TextView ttv)
	{
		this.showname=ttv;
	}
	

	public void setfilter()
	{
		this.isfilterpic=1;
	}

	public void resetfilter()
	{
		this.isfilterpic=0;
	}

	public int getfilters()
	{
		return this.isfilterpic;
	}

	
	/**
	 * Does nothing until setshowname has supplied a TextView, because showname starts as null.
	 */
	public void setname(String ts)
	{
		if(showname!=null)
		showname.setText(ts);
	}
	
	public static void addCount(int count) {
	}
	
	/**
	 * countmodify and ismodifyed play no part here; only the three markers below are checked.
	 */
	public boolean isEdited() {
		return getAdjusted() || getOneKeyBeautified() || getRotated();
	}

	/**
	 * One-way: nothing in this class sets isAdjusted back to false.
	 */
	public void setAdjusted() {
		if (!isAdjusted) {
			isAdjusted = true;
		}		
	}

	public boolean getAdjusted() {
		return isAdjusted;
	}

	/**
	 * Toggles, so beautifying twice counts as not beautified.
	 */
	public void setOneKeyBeautified() {
		isOneKeyBeautified = !isOneKeyBeautified;
	}

	public boolean getOneKeyBeautified() {
		return isOneKeyBeautified;
	}

	public void setRotateCount() {
		++rotateCount;
	}

	/**
	 * Every fourth call brings this back to false: a count of 5 gives 5 % 4 = 1, so true, and a
	 * count of 8 gives false.
	 */
	public boolean getRotated() {
		return rotateCount % 4 != 0;
	}

}
