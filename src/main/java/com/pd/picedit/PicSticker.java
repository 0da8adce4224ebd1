/*
 * Shows a sticker-editing panel over a base bitmap and reports where the user placed stickers,
 * sized in that bitmap's pixels. start inflates the panel into a content view and fills a
 * horizontal category strip from cached or built-in categories, while an online fetch may replace
 * them later. Tapping a category loads its stickers from cache or through StickLoader. Tapping a
 * sticker places it on a PicStickerView if its file exists, or else downloads it on a worker
 * thread and places it once the handler gets the result. Callers use of, then setListener, then
 * start, because the OK and cancel paths call the listener.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.module.StickerItem;
import com.pd.util.FileUtil;
import com.pd.util.PicUtil;
import com.pd.util.StickLoader;
import com.priberex.common.image.ImageLoader;
import com.priberex.common.util.YLinearLayoutManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.syvolin.mirrorlesscamera.util.IoUtils;

public class PicSticker implements View.OnClickListener {
    public static final int PASTER_STORE_RESULT_CODE = 10001;
    /**
     * Message codes the download thread posts to handler; the success message carries the
     * downloaded StickerData as obj.
     */
    private static final int DOWNLOAD_STICKER_SUCCEED = 1000;
    private static final int DOWNLOAD_STICKER_FAILED = 1001;
    private String TAG="Paster";
    private boolean istj=false;
    private Bitmap sourceBitmap;
    private Bitmap bitmaponline;
    private ViewGroup mContentView;
    private int mPrePosition;
    private View mView;
    private List<StickerData> stickerDataLocal=new ArrayList<StickerData>();
    private List<StickerData> stickerDataList=new ArrayList<StickerData>();
    /**
     * Gets one entry each time a sticker is drawn on decalView, so the location index in
     * PicStickerView callbacks picks the matching entry.
     */
    private List<StickerData> stickerDataList_result=new ArrayList<StickerData>();//选择结果集
    private ImageView ivImage;
    /**
     * Set from start and set to true after a sticker list loads online; addPaster only downloads a
     * missing sticker file while this is true.
     */
    private boolean usingOnline=false;
    private boolean usingOnline_list=false;
    private RelativeLayout rlImage;
    private RecyclerView mRecyclerViewtotal;
    private RecyclerView mRecyclerView;
    private StickerStoreAdapterT adaptertotal;
    private StickerStoreAdapterList adapterlist;
    private RelativeLayout mTitleRL;
    private ImageButton ivCancel;
    private ImageButton ivOk;
    private Activity mActivity;
    private PicStickerView decalView;//放置贴纸的view
    /**
     * Holds the title and paths of the most recently added sticker through copyInfo; it is not
     * what onSaveList receives.
     */
    private StickerData result;
    private PasterListener mListener;
    private long catid;
    /**
     * Stickers of the selected category, read by StickerStoreAdapterT and by addPaster(int).
     */
    private List<StickerItem> listitem;
    /**
     * Categories from the cache, the built-in set or the online fetch, read by loadItem and
     * StickerStoreAdapterList.
     */
    private List<StickerItem> catlistitem;
    private boolean catlistusline;
    private List<StickerItem> stickerItemList=new ArrayList<StickerItem>();
    private RelativeLayout rlProgress;
    /**
     * Bound to the looper of the thread that builds this object, so results posted by the download
     * thread are handled there rather than on the worker thread.
     */
    private Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case DOWNLOAD_STICKER_SUCCEED:
                    hideProgress();
                    final PicSticker.StickerData result = (PicSticker.StickerData) msg.obj;
                    downloadStickerSucceed(result);
                    break;
                case DOWNLOAD_STICKER_FAILED:
                    hideProgress();
                    break;
            }
        }
    };
    private PicUtil gcapp;

    /**
     * Private so instances come only from of.
     */
    private PicSticker(Bitmap bitmap){
        sourceBitmap=bitmap;
    }


    public static PicSticker of(Bitmap bitmap){//设置底图，返回自己
        return new PicSticker(bitmap);
    }
    public PicSticker setListener(PasterListener listener){//实现接口以执行回调
        this.mListener=listener;
        return this;
    }

    public PicSticker setStickerStoreList(List<StickerItem> list){//设置贴纸列表，返回自己
        catlistitem=list;
        return this;
    }

    /**
     * The activity must be a LocalPicEditActivity, or the cast to get the PicUtil fails. Steps run
     * in order: reset the filter state, inflate the panel to fill contentView, wire the views in
     * init, then start the online category fetch. Returns the inflated panel.
     */
    public View start(Activity activity, ViewGroup contentView, boolean usline){
        mActivity=activity;
        mContentView=contentView;
        gcapp=((LocalPicEditActivity)activity).getApp();
        gcapp.resetfilter();
        usingOnline=usline;
        mView= LayoutInflater.from(activity).inflate(R.layout.view_paster,null);
        contentView.addView(mView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        init();
        LoadPicCatList();
        return mView;
    }

    /**
     * Changing layout params inside the listener starts another layout pass, so this flag stops
     * the sizing from running on every pass after the first.
     */
    private boolean isFirstLayout=true;
    private void init(){
        mPrePosition=-1;
        selectlistpos=-1;
        selecttotalpos=-1;
        stickerDataList_result.clear();

        rlProgress=(RelativeLayout)mView.findViewById(R.id.rlprogress);
        mTitleRL=(RelativeLayout)mView.findViewById(R.id.title);
        rlImage=(RelativeLayout)mView.findViewById(R.id.rlImage);
        rlImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if(isFirstLayout){
                    ViewGroup.LayoutParams layoutParams= rlImage.getLayoutParams();
                    ViewGroup.LayoutParams ivPaster_layoutParams= ivImage.getLayoutParams();
                    ViewGroup.LayoutParams decalView_layoutParams= decalView.getLayoutParams();
                    // Wide bitmaps fill the width: 4000x3000 in a container 1080 wide gives a
                    // height of 1080*3000/4000 = 810. Others, squares included, fill the height:
                    // 3000x4000 in a container 1200 high gives a width of 1200*3000/4000 = 900.
                    // Multiplying before dividing keeps the precision, and the int division drops
                    // the fraction.
                    if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
                        layoutParams.width = rlImage.getMeasuredWidth();
                        layoutParams.height = rlImage.getMeasuredWidth() * sourceBitmap.getHeight()/ sourceBitmap.getWidth();

                        ivPaster_layoutParams.width = rlImage.getMeasuredWidth();
                        ivPaster_layoutParams.height = rlImage.getMeasuredWidth() * sourceBitmap.getHeight()/ sourceBitmap.getWidth();

                        decalView_layoutParams.width = rlImage.getMeasuredWidth();
                        decalView_layoutParams.height = rlImage.getMeasuredWidth() * sourceBitmap.getHeight()/ sourceBitmap.getWidth();

                    } else {
                        layoutParams.width = rlImage.getMeasuredHeight() * sourceBitmap.getWidth()/ sourceBitmap.getHeight();
                        layoutParams.height = rlImage.getMeasuredHeight();

                        ivPaster_layoutParams.width = rlImage.getMeasuredHeight() * sourceBitmap.getWidth()/ sourceBitmap.getHeight();
                        ivPaster_layoutParams.height = rlImage.getMeasuredHeight();

                        decalView_layoutParams.width = rlImage.getMeasuredHeight() * sourceBitmap.getWidth()/ sourceBitmap.getHeight();
                        decalView_layoutParams.height = rlImage.getMeasuredHeight();
                    }
                    // All three views get the same size, so one scale per axis maps decalView
                    // coordinates onto the bitmap in onChange and onMove.
                    ivImage.setLayoutParams(ivPaster_layoutParams);
                    decalView.setLayoutParams(decalView_layoutParams);
                    rlImage.setLayoutParams(layoutParams);
                    isFirstLayout=false;
                }
            }
        });

        // rvPaster shows the stickers of the selected category; rvPaster_Total below shows the
        // categories.
        mRecyclerViewtotal=(RecyclerView)mView.findViewById(R.id.rvPaster);
        RecyclerView.LayoutManager layoutManager=new YLinearLayoutManager(mActivity);
        ((LinearLayoutManager)layoutManager).setOrientation(0);
        mRecyclerViewtotal.setLayoutManager(layoutManager);
        adaptertotal=new StickerStoreAdapterT();
        mRecyclerViewtotal.setAdapter(adaptertotal);
        adaptertotal.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Marks the tapped sticker for the highlight, redraws the strip, tries to add it
                // and shows the image area, which selpostion hides.
                selecttotalpos=i;
                adaptertotal.notifyDataSetChanged();
                addPaster(i);
                rlImage.setVisibility(View.VISIBLE);
            }
        });
        mRecyclerView=(RecyclerView)mView.findViewById(R.id.rvPaster_Total);
        RecyclerView.LayoutManager layoutManager_new=new YLinearLayoutManager(mActivity);
        ((LinearLayoutManager)layoutManager_new).setOrientation(0);
        mRecyclerView.setLayoutManager(layoutManager_new);

        ivImage=(ImageView)mView.findViewById(R.id.ivImage);
        ivImage.setImageBitmap(sourceBitmap);
        ivCancel=(ImageButton)mView.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(this);
        ivOk=(ImageButton)mView.findViewById(R.id.ivOk);
        ivOk.setOnClickListener(this);

        decalView=(PicStickerView) mView.findViewById(R.id.ivWaterMarkView);

        // Starts non-null so later additions copy into it through copyInfo.
        result=new StickerData();
        decalView.setOnChangeListener(new PicStickerView.OnPasterViewChangeListener() {
            @Override
            public void onChange(int location, float width, float height, float angle) {
                // Locations that have no entry are ignored, for example a sticker drawn through
                // addPaster(String, String), which adds no entry.
                if (stickerDataList_result != null && stickerDataList_result.size() > location) {
                    StickerData sd = stickerDataList_result.get(location);
                    // The cast applies to width alone, so its fraction is dropped before scaling.
                    // For example, 300 view pixels with a bitmap 4000 wide and ivImage 1080 wide
                    // give 300*4000/1080 = 1111 bitmap pixels.
                    sd.mStickerWidth = (int) width * sourceBitmap.getWidth() / ivImage.getWidth();
                    sd.mStickerHeight = (int) height * sourceBitmap.getHeight() / ivImage.getHeight();
                    sd.mAngle = angle;
                }
            }

            @Override
            public void onMove(int location, int left, int top) {
                if (stickerDataList_result != null && stickerDataList_result.size() > location) {
                    StickerData sd = stickerDataList_result.get(location);
                    // View to bitmap offset on each axis: left 540 in a 1080-wide ivImage over a
                    // 4000-wide bitmap gives 2000.
                    sd.mStickerTop = top * sourceBitmap.getHeight() / ivImage.getHeight();
                    sd.mStickerLeft = left * sourceBitmap.getWidth()/ ivImage.getWidth();
                }
            }

            @Override
            public void onDelete(int location) {
                if (stickerDataList_result != null && stickerDataList_result.size() > location) {
                    // Removing an entry shifts every later entry down by one index.
                    stickerDataList_result.remove(location);
                }
            }
        });

        adapterlist=new StickerStoreAdapterList();
        adapterlist.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Choosing a category clears the sticker highlight with -1 before loading that
                // category's stickers.
                selectlistpos=i;
                selecttotalpos=-1;
                adapterlist.notifyDataSetChanged();
                loadItem(i);
            }
        });
        // Categories must be loaded before the adapter is attached so its first bind sees them;
        // the first category is then selected and its stickers are loaded.
        loadCat();
        mRecyclerView.setAdapter(adapterlist);
        selectlistpos=0;
        adapterlist.notifyDataSetChanged();
        loadItem(0);
    }

    private boolean isnative;
    /**
     * Shows the progress overlay until the stickers are ready. Built-in categories take the
     * built-in items. Otherwise the category at position supplies an id: cached items are used
     * when present, and when there are none StickLoader loads them asynchronously and refreshes
     * the strip in its callback.
     */
    public void loadItem(int position){
        mRecyclerViewtotal.setVisibility(View.VISIBLE);
        rlProgress.setVisibility(View.VISIBLE);
        selectlistpos=position;
        StickLoader cacageloader =new StickLoader(gcapp.getIschinauer(),mActivity.getBaseContext());
        if(isnative==true){
            listitem=cacageloader.getNativeItems();
            adaptertotal.notifyDataSetChanged();
            rlProgress.setVisibility(View.GONE);
        }else {
            // With no categories, this logs and returns with listitem unchanged.
            if (catlistitem.size() <= 0) {
                Log.e(TAG, "loadItem: EMPTY STICKER LIST!");
                rlProgress.setVisibility(View.GONE);
                return;
            }
            StickerItem stickerItem = catlistitem.get(position);
            if (stickerItem == null) {
                rlProgress.setVisibility(View.GONE);
                return;
            }
            listitem=cacageloader.getCacheItems(String.valueOf(stickerItem.id));
            // A null from the cache means nothing is stored for this id, so the list is fetched.
            if (listitem==null){
                cacageloader.loadStickerItemsData(String.valueOf(stickerItem.id), new StickLoader.LoaderListener() {

                    @Override
                    public void onSuccess(List<StickerItem> itemlist) {
                        // A successful online load allows missing sticker files to be downloaded
                        // in addPaster(int).
                        usingOnline=true;
                        listitem=itemlist;
                        adaptertotal.notifyDataSetChanged();
                        rlProgress.setVisibility(View.GONE);
                        Log.d(TAG,"onSuccess:--- load sticker listener---");
                    }

                    @Override
                    public void onFailed() {
                        rlProgress.setVisibility(View.GONE);
                        Log.d(TAG,"onFailed:--- load sticker listener---");
                    }
                });
            }else {
                adaptertotal.notifyDataSetChanged();
                rlProgress.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Prefers cached categories. When the cache returns null it falls back to the built-in ones
     * and sets isnative, which sends loadItem to the built-in items and makes the category strip
     * show a fixed icon.
     */
    public void loadCat(){
        StickLoader cacageloader =new StickLoader(gcapp.getIschinauer(),mActivity.getBaseContext());
        isnative=false;
        catlistitem=cacageloader.getCacheClassify();
        if ((catlistitem==null)) {
            catlistitem =cacageloader.getNativeClassify();
            isnative=true;
        }
    }
    /**
     * Moves the category highlight, hides the image area and redraws both strips, but loads no
     * stickers.
     */
    public void selpostion(int position){
        mRecyclerViewtotal.setVisibility(View.VISIBLE);
        rlImage.setVisibility(View.INVISIBLE);
        selectlistpos=position;
        adapterlist.notifyItemChanged(position);
        adaptertotal.notifyDataSetChanged();
    }
    private void refreshStickerView(String path) {
        decalView.setVisibility(View.VISIBLE);
        decalView.addImageView(path);
    }
    private void refreshStickerView_New(Bitmap bmp) {
        decalView.setVisibility(View.VISIBLE);
        decalView.addImageView_Bmp(bmp);
    }

    /**
     * Only updates result and draws the sticker; nothing is added to stickerDataList_result, so
     * this sticker is not passed to onSaveList.
     */
    public void addPaster(String title,String path){//在这里绘制sticker，并且通过商标title绑定到显示的地方
        if(result==null){
            result=new StickerData();
            result.mStickerTitle=title;
            result.mStickerPath=path;
        }else {
            result.mStickerTitle=title;
            result.mStickerPath=path;
        }
        refreshStickerView(path);
    }

    private int selectlistpos;
    private int selecttotalpos;



    /**
     * A linear scan by title, so two stickers with the same name count as duplicates and the
     * second is refused.
     */
    private boolean containTitle(String title) {
        int N=stickerDataList_result.size();
        for (int i=0;i<N;i++) {
            if(stickerDataList_result.get(i).mStickerTitle.equals(title)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 1 when the sticker is drawn at once. Returns 0 for a duplicate title, a missing
     * edit-sticker directory or a missing file; in the last case, while usingOnline is true, a
     * download starts and adds the sticker later through the handler.
     */
    private int addPaster(int position) {
        StickerData data = new StickerData();
        StickerItem si=listitem.get(position);
        data.mStickerPath = si.localImgPath;
        data.mdownloadurl=si.clipUrl;
        data.mStickerTitle = si.name;
        if (containTitle(data.mStickerTitle)) return 0;
        if (FileUtil.getEditStickerDir(mActivity).exists()) {
            String stickerPath = data.mStickerPath;
            if (!new File(stickerPath).exists()) {
                // When usingOnline is false, a missing file is skipped and nothing is downloaded.
                if (usingOnline) downloadSticker(data);
                return 0;
            }
            if (result==null){
                result = data;
            }
            else{
                result.copyInfo(data);
            }
            // Appended just before the view is added, so list order follows the order of stickers
            // in decalView.
            stickerDataList_result.add(data);
            refreshStickerView(stickerPath);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * If the file already exists, this goes straight to the success path. Otherwise a worker
     * thread loads the bitmap from mdownloadurl, writes it as PNG to mStickerPath and posts
     * SUCCEED with data; a null bitmap or an IO error posts FAILED, which only hides the progress
     * overlay.
     */
    private void downloadSticker(final StickerData data) {
        if (new File(data.mStickerPath).exists()) {
            downloadStickerSucceed(data);
        } else {
            showProgress();
            new Thread() {
                @Override
                public void run() {
                    Bitmap bmp = null;
                    BufferedOutputStream bos = null;
                    try {
                        bmp = ImageLoader.loadBitmap(mActivity, data.mdownloadurl);
                        if (bmp == null) {
                            handler.sendEmptyMessage(DOWNLOAD_STICKER_FAILED);
                        } else {
                            bos = new BufferedOutputStream(new FileOutputStream(data.mStickerPath));
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bos.flush();
                            bos.close();
                            // Nulled after closing so the finally block passes null rather than
                            // the closed stream.
                            bos = null;
                            handler.sendMessage(handler.obtainMessage(DOWNLOAD_STICKER_SUCCEED, data));
                        }
                    } catch (FileNotFoundException e) {

                        handler.sendEmptyMessage(DOWNLOAD_STICKER_FAILED);
                        e.printStackTrace();
                    } catch (IOException e) {

                        handler.sendEmptyMessage(DOWNLOAD_STICKER_FAILED);
                        e.printStackTrace();
                    } finally {
                        IoUtils.close(bos);
                    }
                    // Only the written file is needed afterwards, so the bitmap's pixel memory is
                    // freed here on every path.
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on the handler's thread with the same steps as the direct path in addPaster(int):
     * update result, append the entry, draw the sticker. The title check ran before the download
     * started and is not repeated here.
     */
    private void downloadStickerSucceed(StickerData result) {
        hideProgress();
        if (this.result==null) this.result=result;
        else this.result.copyInfo(result);
        stickerDataList_result.add(result);
        refreshStickerView(result.mStickerPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivCancel:
                cancel();
                break;
            case R.id.ivOk:
                // Marks the picture as adjusted and shows tvSave on the host view when isEdited
                // reports changes, before saving.
                gcapp.setAdjusted();
                mContentView.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited()?View.VISIBLE:View.INVISIBLE);
                onSaveClicked();
                break;
        }
    }

    /**
     * Removes the panel and notifies the listener, so setListener must have been called first.
     */
    public void cancel(){
        mContentView.removeView(mView);
        mListener.onCancel();
    }

    /**
     * With no stickers placed, this behaves like cancel. Otherwise it calls setfilter, passes the
     * list itself to onSaveList and removes the panel.
     */
    private void onSaveClicked() {
        if (stickerDataList_result.size() > 0) {
            gcapp.setfilter();
            mListener.onSaveList(stickerDataList_result);
            mContentView.removeView(mView);
        } else {
            cancel();
        }
    }

    /**
     * Binds each cell of the sticker strip from listitem, highlighting selecttotalpos and loading
     * the local image file when it exists, or else the item's img.
     */
    private class StickerStoreAdapterT extends BaseRecyclerAdapter
    {
        private boolean usingOnline=false;
        private int width=200;
        private int height=200;

        public StickerStoreAdapterT( ) {
            super(R.layout.paster_store_item);
        }

        @Override
        public void onBindViewData(ViewHolder holder, int position) {
            // The placeholder is set first because held views are reused and would otherwise show
            // the previous image while the new one loads.
            holder.getImageView(R.id.image).setImageResource(R.drawable.sticker_store_load_new);
            if(selecttotalpos==position){
                holder.getRelativeLayout(R.id.image_bg_rl).setBackgroundColor(  ContextCompat.getColor(mActivity,R.color.edit_selected_cl));
            }else {
                holder.getRelativeLayout(R.id.image_bg_rl).setBackgroundColor(  ContextCompat.getColor(mActivity,R.color.transparent));
            }
            // With no sticker list, the cell keeps only the placeholder; getItemCount also reports
            // 0 then.
            if (listitem==null){
                return;
            }
            StickerItem item = listitem.get(position);
                if (new File(item.localImgPath).exists()) {
                    ImageLoader.loadFile(mActivity, item.localImgPath, holder.getImageView(R.id.image), R.drawable.sticker_store_load_new, ImageLoader.LoadOptions.obtain().setAsBitmap(true));
                } else {
                    ImageLoader.load(mActivity, item.img, holder.getImageView(R.id.image), R.drawable.sticker_store_load_new, ImageLoader.LoadOptions.obtain().setAsBitmap(true));
                }
        }
        @Override
        public int getItemCount() {
            if(listitem==null){
                return 0;
            }else {
                return listitem.size();
            }
        }
    }
    /**
     * Binds each cell of the category strip from catlistitem; the selected one gets a highlighted
     * text colour, and built-in categories show a fixed drawable instead of a loaded image.
     */
    private class StickerStoreAdapterList extends  BaseRecyclerAdapter
    {
        public StickerStoreAdapterList( ) {

            super(R.layout.paster_store_item_new);

        }
        @Override
        public void onBindViewData(ViewHolder holder, int position) {
            holder.getImageView(R.id.image_new).setImageResource(R.drawable.sticker_store_load_new);
            if(selectlistpos==position){
                holder.getTextView(R.id.tv_new).setTextColor(  ContextCompat.getColor(mActivity,R.color.edit_selected_cl));
            }else {
                holder.getTextView(R.id.tv_new).setTextColor(  ContextCompat.getColor(mActivity,R.color.white));
            }
            if (catlistitem==null){
                return;
            }
            StickerItem item = catlistitem.get(position);
            String title= item.name;
            if (isnative) {
                    holder.getTextView(R.id.tv_new).setText(item.name);
                    holder.getImageView(R.id.image_new).setImageResource(R.drawable.nativeimg);
            }
            else if (new File(item.localImgPath).exists()) {
                holder.getTextView(R.id.tv_new).setText(item.name);
                ImageLoader.loadFile(mActivity, item.localImgPath, holder.getImageView(R.id.image_new), R.drawable.sticker_store_load_new, ImageLoader.LoadOptions.obtain().setAsBitmap(true));
            } else {
                holder.getTextView(R.id.tv_new).setText(title);
                ImageLoader.load(mActivity, item.img, holder.getImageView(R.id.image_new), R.drawable.sticker_store_load_new, ImageLoader.LoadOptions.obtain().setAsBitmap(true));
            }

        }

        @Override
        public int getItemCount() {
            if(catlistitem==null){
                return 0;
            }else {
                return catlistitem.size();
            }

        }
    }


    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    /**
     * Counts the items whose localImgPath file exists; a null list gives 0.
     */
    public int calnumofexistpic(List<StickerItem> list){
        int count=0;
        if (list==null) return 0;
        for (int i=0;i<list.size();i++){
            StickerItem item=list.get(i);
            if (new File(item.localImgPath).exists()) count++;
        }
        return count;
    }
    /**
     * The overlay appears only while no categories are shown yet. A successful fetch replaces the
     * categories, clears isnative and redraws the category strip, but leaves listitem as loaded
     * earlier. A failure shows a connection toast and keeps the current categories.
     */
    void LoadPicCatList(){
        final StickLoader onlineloader =new StickLoader(gcapp.getIschinauer(),mActivity.getBaseContext());
            if (catlistitem==null||catlistitem.size()<=0) {
                showProgress();
            }
            onlineloader.loadStickerClassifyData(new StickLoader.LoaderListener() {
                @Override
                public void onSuccess(List<StickerItem> itemlist) {
                    catlistitem=itemlist;
                    isnative=false;
                    adapterlist.notifyDataSetChanged();
                    hideProgress();
                }

                @Override
                public void onFailed() {
                    Toast.makeText(mActivity.getBaseContext(), R.string.pic_edit_check_connection, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            });
    }

    /**
     * One placed sticker: its identity (title, paths, download URL) plus its geometry in source
     * bitmap pixels, filled in by the decalView callbacks.
     */
    public static class StickerData {
        public String mStickerPath;
        public int mStickerTop;

        public String mdownloadurl;
        public int mStickerLeft;
        public int mStickerWidth;
        public int mStickerHeight;
        public String mStickerTitle;
        public String mStickerPrePath;
        public float mAngle;
        public Bitmap bmp;
        public StickerItem item;
        boolean usline=false;
        /**
         * Copies only the identity fields and item; position, size and angle stay unchanged.
         */
        private void copyInfo(StickerData data){
            mStickerTitle = data.mStickerTitle;
            mStickerPath = data.mStickerPath;
            mStickerPrePath = data.mStickerPrePath;
            item=data.item;
        }
    }
    /**
     * onSaveList receives the placed stickers on OK; onCancel is called on cancel or when OK is
     * pressed with nothing placed.
     */
    public interface PasterListener {
        void onSaveList(List<StickerData> data);
        void onSave(StickerData data);
        void onCancel();
    }

}
