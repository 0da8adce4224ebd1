/*
 * Shows a horizontal strip of photo filters under the editor, renders a thumbnail for each one and
 * hands the chosen result back through FilterListener. A caller creates it with of(bitmap), sets
 * the listener and may pass a list to receive thumbnails via setbl. It then calls one of the start
 * overloads, which inflate the strip into the given container, fetch the shared PicUtil from
 * LocalPicEditActivity and run init. init crops a small square preview, fills the parallel
 * filterList and nameList, wires the click handler and starts UpdateImage to render thumbnails off
 * the UI thread. Choosing entry 0 reprocesses the source through PicEditProcessor; other entries
 * build a GPUImage filter and give it to filteradjust together with saveListener, whose worker
 * threads post results to handler_saveimage.
 */
package com.pd.picedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.GPUImageFilterTools.FilterType;
import com.pd.util.PicUtil;
import com.priberex.common.util.YLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class PicFilter implements View.OnClickListener {

    /**
     * Shared editing state from the activity: it supplies the bitmap whose size the GPU filters
     * are built for, and it records the chosen filter index, the name and the edited flag.
     */
    private PicUtil gcapp;
    private Activity mActivity;
    private ViewGroup mContentView;
    private View mView;
    private Button btn_pop_save, btn_pop_cal;
    private ViewGroup toolbarView;
    /**
     * Preview surface that filteradjust draws on and that the cancel path resets with the
     * recovered bitmap.
     */
    private GPUView ivImage;
    private GPUImageView gpuImageView;

    private FilterAdapter adapter;
    /**
     * Filter entries in strip order. first is an int that FilterUnit receives through this list,
     * and second is the label shown under the thumbnail. Index 0 is the untouched original.
     */
    private List<Pair<Integer, String>> filterList = new ArrayList<>();
    /**
     * Parallel to filterList by index, because the click handler maps these keys to FilterType
     * values; both lists must be appended together in initFilterArray.
     */
    private List<String> nameList = new ArrayList<>();
    private Bitmap sourceBitmap;

    private filteradjust filterAdjust;
    /**
     * -1 means nothing chosen yet. It drives the adapter's highlight and is the index reported to
     * the listener on save.
     */
    private int selectedPosition = -1;
    private FilterListener mListener;
    private ViewGroup previewContainer;
    private PicEditProcessor processor;
    private PicEditUnit selectedUnit;
    /**
     * 160x160 square crop of the source, used as the input for every thumbnail.
     */
    private Bitmap bmpsmall;
    private Bitmap filtedBitmap, unusedBitmap;
    /**
     * Created without a Looper argument, so it delivers messages on the thread that constructs
     * this object. The worker threads in saveListener post here so that view work runs on that
     * thread. what 1 finishes a save, and what 2 restores the preview after cancel.
     */
    private Handler handler_saveimage = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Forwards the bitmap produced through filteradjust together with the current
                // strip index.
                case 1: {
                    hideProgress();
                    mListener.onSave(bitmapToSave, selectedPosition);
                    break;
                }
                case 2: {
                    hideProgress();
                    // Reinitialises the GPU view before showing the bitmap recovered in onCancel,
                    // then forces a redraw.
                    ivImage.Initb();
                    ivImage.setImage(bitmapToSave);
                    ivImage.requestRender();
                    break;

                }
            }
        }
    };
    /**
     * Written by a saveListener worker thread just before it sends the message that reads it.
     */
    private Bitmap bitmapToSave = null;
    private RelativeLayout rlProgress;
    BaseRecyclerAdapter.OnItemClickListener itemClickListener;

    private View popview;
    private RecyclerView mRecyclerView;
    private ViewGroup vg_cur;
    private int funsel = -1;
    private PicEffect.EffectListener mefl;
    /**
     * Last position handled by the click listener; it lets a repeated tap on entry 0 skip
     * reprocessing.
     */
    private int statepre;
    /**
     * Caller's list supplied through setbl. UpdateImage refills it with thumbnails, and freearymap
     * recycles and empties it.
     */
    private ArrayList<Bitmap> ary_bitmap;

    /**
     * Receives results for entry 0 and for resetFilter; a success goes straight to the caller's
     * listener with selectedPosition.
     */
    private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {

        @Override
        public void onSuccess(Bitmap bitmap) {
            hideProgress();
            mListener.onSave(bitmap, selectedPosition);
        }

        @Override
        public void onFail() {
            hideProgress();
        }

        @Override
        public void onStartProcess() {
            showProgress();
        }

        @Override
        public void doNothing() {

        }

    };

    /**
     * Private so that instances come from of.
     */
    private PicFilter(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public static PicFilter of(Bitmap sourceBitmap) {
        return new PicFilter(sourceBitmap);
    }

    public PicFilter setListener(FilterListener listener) {
        mListener = listener;
        return this;
    }

    public void setbl(ArrayList<Bitmap> ary_bitmap) {
        this.ary_bitmap = ary_bitmap;
    }

    /**
     * Runs FilterUnit for strip index methodid synchronously on bmp and returns its output.
     * UpdateImage calls this on its background thread once per entry.
     */
    Bitmap getSmb(Bitmap bmp, int methodid) {
        return new FilterUnit(methodid, filterList, mActivity.getBaseContext()).execute(bmp);
    }

    /**
     * Callback to the owner: onSave delivers the final bitmap and its strip index, and onCancel is
     * raised by cancel.
     */
    public interface FilterListener {
        void onCancel();

        void onSave(Bitmap bitmap, int selectindex);
    }

    /**
     * Given to filteradjust; it moves that class's save and cancel results through
     * handler_saveimage.
     */
    private FilterListener saveListener;
    private GPUImageFilter mGPUImageFilter = null;

    /**
     * Uses the containers supplied by the caller and resets the app's operation selection to -1
     * before init. init runs before processor is assigned, which works because processor is read
     * only from the click listener and resetFilter, never during init itself.
     */
    public void start(Activity activity, ViewGroup contentView, GPUView gpuView,
                      RelativeLayout relativeLayout, ViewGroup vgpre, ViewGroup vgcur, ViewGroup parent1) {
        mActivity = activity;
        mContentView = contentView;
        ivImage = gpuView;
        rlProgress = relativeLayout;
        vg_cur = vgcur;
        previewContainer = vgpre;
        toolbarView = parent1;
        mView = LayoutInflater.from(activity).inflate(R.layout.view_paster_bottom, null);
        contentView.removeAllViews();
        contentView.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Throws ClassCastException unless the activity is a LocalPicEditActivity.
        gcapp = ((LocalPicEditActivity) activity).getApp();
        gcapp.setOpsel(-1);
        init();
        processor = PicEditProcessor.newInstance().init(processListener, false);
    }

    /**
     * Variant that looks the adjust panel, the preview bar and the toolbar up in the activity by
     * id instead of receiving them. It leaves the app's operation selection as it is.
     */
    public void start(Activity activity, ViewGroup contentView, GPUView gpuView, RelativeLayout relativeLayout,
                      View viewpop) {
        mActivity = activity;
        mContentView = contentView;
        ivImage = gpuView;
        popview = viewpop;
        rlProgress = relativeLayout;
        // Item clicks use the same editor containers that the seven-argument start is given.
        vg_cur = (ViewGroup) activity.findViewById(R.id.lladjust);
        previewContainer = (ViewGroup) activity.findViewById(R.id.MainBar);
        toolbarView = (ViewGroup) activity.findViewById(R.id.content);
        gcapp = ((LocalPicEditActivity) activity).getApp();

        // Clears whatever tool panel was shown before so that the strip fills the container.
        contentView.removeAllViews();
        mView = LayoutInflater.from(activity).inflate(R.layout.view_paster_bottom, null);
        contentView.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        processor = PicEditProcessor.newInstance().init(processListener, false);
        init();
    }

    /**
     * Must run after mActivity, mView, vg_cur and the other views are set, since it reads them at
     * once or from callbacks. The preview crop and the filter list are built before the adapter
     * and UpdateImage read them.
     */
    private void init() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);
        LinearLayoutManager layoutManager = new YLinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // center-crop the source to a square for the filter thumbnails
        int iw = sourceBitmap.getWidth();
        int ih = sourceBitmap.getHeight();
        // Worked example: a 400x300 source gives i = 300, x = 50 and y = 0, so the middle 300x300
        // square is taken and scaled to 160x160 without filtering.
        int i = Math.min(iw, ih);
        int x = (iw - i) / 2;
        int y = (ih - i) / 2;
        Bitmap cutBitmap = Bitmap.createBitmap(sourceBitmap, x, y, i, i);
        bmpsmall = Bitmap.createScaledBitmap(cutBitmap, 160, 160, false);
        initFilterArray();
        statepre = -1;
        // onSave and onCancel each move to a new thread and then back through handler_saveimage.
        // The overlay stays shown until the handler hides it.
        saveListener = new FilterListener() {
            @Override
            public void onSave(final Bitmap bitmap, int selectindex) {
                showProgress();
                Thread Thread1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bitmapToSave = bitmap;
                        handler_saveimage.sendEmptyMessage(1);


                    }
                });

                Thread1.start();
            }

            @Override
            public void onCancel() {
                showProgress();
                Thread Thread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the current preview from the GPU view on the worker thread, with
                        // sourceBitmap as the input.
                        bitmapToSave = ivImage.getbmp(sourceBitmap);
                        handler_saveimage.sendEmptyMessage(2);
                    }

                });
                Thread2.start();
            }
        };

        // ary_bitmap may still be empty or null here, so rows show a placeholder until UpdateImage
        // supplies thumbnails.
        adapter = new FilterAdapter(filterList, ary_bitmap);
        itemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The progress overlay doubles as a busy flag, so taps made during thumbnail
                // generation or processing are dropped.
                if (rlProgress.getVisibility() == View.VISIBLE) return;

                if (filterList == null || position > filterList.size()) return;
                selectedPosition = position;
                Log.e("----------", "onItemClick: " + position);
                // Each tap closes any open adjust panel and shows the preview bar again before
                // deciding what to run.
                vg_cur.removeAllViews();
                vg_cur.setVisibility(View.GONE);
                previewContainer.setVisibility(View.VISIBLE);
                PicEditUnit unit;
                GPUImageFilter filt = null;
                if (position >= 0) {
                    // Entry 0 reprocesses the untouched source, but only when the previous tap was
                    // on something else; a second tap on 0 only refreshes the highlight.
                    if (position == 0 && statepre != position) {
                        statepre = position;
                        unit = new FilterUnit(selectedPosition, filterList, mActivity.getBaseContext());
                        selectedUnit = unit;
                        // The result arrives in processListener.onSuccess, which passes it to
                        // mListener.
                        processor.doProcess(sourceBitmap, unit);
                        toolbarView.findViewById(R.id.back).setVisibility(View.VISIBLE);
                        // Save stays hidden until the shared state reports an edit.
                        toolbarView.findViewById(R.id.tvSave).setVisibility((!gcapp.isEdited()) ? View.INVISIBLE : View.VISIBLE);
                        ((TextView) toolbarView.findViewById(R.id.tvshow)).setText("");
                    } else if (position >= 1) {
                        // Non-zero entries always rebuild the filter, even when the same index is
                        // tapped again.
                        statepre = position;
                        gcapp.setFiltersel(position);
                        filterAdjust = new filteradjust();
                        // Example: position 7 gives the key Cold, which maps to FilterType.GPF7
                        // below, while filterList entry 7 supplies the label stored with setname.
                        String mfiltername = nameList.get(position);
                        // Every branch passes the edit bitmap's width and height and 0f; only the
                        // FilterType differs.
                        if (mfiltername.equals("GPF5")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF5
                                    , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF2")){
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF2
                                    , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF
                                    , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF4")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF4
                                    , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF1")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF1
                                    , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF3")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF3
                                    , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF6")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF6
                                    , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("Cold")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF7
                                , gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("Black White")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF8,
                                    gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("Warm")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF9,
                                gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("Nostalgia")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF10,
                                    gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF11")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF11,
                                    gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF12")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF12,
                                gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF13")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF13,
                                gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF14")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF14,
                                gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }
                        else if (mfiltername.equals("GPF15")) {
                            filt = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), FilterType.GPF15,
                                gcapp.getBmpedit().getWidth(), gcapp.getBmpedit().getHeight(), 0f);
                        }

                        // A key added to nameList without a matching branch leaves filt null, so
                        // filteradjust is never started for it.
                        if (filt != null) {
                            gcapp.setname(filterList.get(position).second);
                            mGPUImageFilter = filt;
                            // filteradjust takes over the adjust panel and reports back through
                            // saveListener.
                            filterAdjust.start(mActivity, vg_cur, previewContainer, ivImage, sourceBitmap, saveListener, filt, toolbarView, position);
                        }
                    }

                } else {
                    // A negative position falls back to showing the source.
                    filtedBitmap = null;
                    refreshImageView();
                }
                // Redraws the rows so that the highlight follows selectedPosition.
                adapter.notifyDataSetChanged();
            }
        };

        adapter.setItemClickListener(itemClickListener);
        mRecyclerView.setAdapter(adapter);

        // The overlay stays up until UpdateImage.onProgressUpdate hides it, which also blocks taps
        // until the thumbnails exist.
        showProgress();
        UpdateImage ui = new UpdateImage(mActivity);
        ui.execute();
    }

    /**
     * Same as tapping entry 0, but unconditional and without touching the toolbar.
     */
    private void resetFilter() {
        selectedPosition = 0;
        vg_cur.removeAllViews();
        vg_cur.setVisibility(View.GONE);
        previewContainer.setVisibility(View.VISIBLE);
        statepre = 0;
        PicEditUnit unit = new FilterUnit(selectedPosition, filterList, mActivity.getBaseContext());
        processor.doProcess(sourceBitmap, unit);

        adapter.notifyDataSetChanged();
    }


    /**
     * This order defines the strip indices, and each filterList add is paired with the nameList
     * key at the same index. The index 0 key None has no filter branch; the position-0 path
     * handles it.
     */
    private void initFilterArray() {
        filterList.add(new Pair<>(R.drawable.filter_origin, mActivity.getString(R.string.pic_edit_filter_origin)));
        nameList.add("None");
        filterList.add(new Pair<>(3012, mActivity.getString(R.string.pic_edit_filter_grace)));
        nameList.add("GPF15");
        filterList.add(new Pair<>(3009, mActivity.getString(R.string.pic_edit_filter_cloud)));
        nameList.add("GPF12");
        filterList.add(new Pair<>(3010, mActivity.getString(R.string.pic_edit_filter_startrek)));
        nameList.add("GPF13");
        filterList.add(new Pair<>(3005, mActivity.getString(R.string.pic_edit_filter_sierra)));
        nameList.add("GPF4");
        filterList.add(new Pair<>(3008, mActivity.getString(R.string.pic_edit_filter_holo)));
        nameList.add("GPF11");
        filterList.add(new Pair<>(3011, mActivity.getString(R.string.pic_edit_filter_rise)));
        nameList.add("GPF14");
        filterList.add(new Pair<>(R.drawable.reminiscence, mActivity.getString(R.string.pic_edit_filter_reminiscence)));
        nameList.add("Cold");
        filterList.add(new Pair<>(R.drawable.filter_walden, mActivity.getString(R.string.pic_edit_filter_walden)));
        nameList.add("Warm");
        filterList.add(new Pair<>(3007, mActivity.getString(R.string.pic_edit_filter_shine)));
        nameList.add("GPF6");
        filterList.add(new Pair<>(3006, mActivity.getString(R.string.pic_edit_filter_sutro)));
        nameList.add("GPF5");
        filterList.add(new Pair<>(3003, mActivity.getString(R.string.pic_edit_filter_early)));
        nameList.add("GPF2");
        filterList.add(new Pair<>(3001, mActivity.getString(R.string.pic_edit_filter_vintage)));
        nameList.add("GPF");
        filterList.add(new Pair<>(3002, mActivity.getString(R.string.pic_edit_filter_sakura)));
        nameList.add("GPF1");
        filterList.add(new Pair<>(3004, mActivity.getString(R.string.pic_edit_filter_orange)));
        nameList.add("GPF3");
        filterList.add(new Pair<>(R.drawable.filter_lomo, mActivity.getString(R.string.pic_edit_filter_literature)));
        nameList.add("Nostalgia");
        filterList.add(new Pair<>(R.drawable.filter_black, mActivity.getString(R.string.pic_edit_filter_black)));
        nameList.add("Black White");
    }

    /**
     * Shows filtedBitmap only for a real filter index and only when one exists; otherwise it shows
     * the source.
     */
    private void refreshImageView() {
        if (useFilterdBitmap(selectedPosition) && filtedBitmap != null) {
            ivImage.setImage(filtedBitmap);
        } else {
            ivImage.setImage(sourceBitmap);
        }
    }

    /**
     * True for 1 through size-1, because 0 is the original and -1 means no choice.
     */
    private boolean useFilterdBitmap(int position) {
        return position > 0 && position < filterList.size();
    }

    /**
     * Only the ivCancel id leads anywhere, to cancel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivCancel) {
            cancel();
        } else if (v.getId() == R.id.ivOk) {
        }
    }

    /**
     * Frees the thumbnails, detaches the strip, notifies the owner, then recycles filtedBitmap.
     */
    public void cancel() {

        freearymap();
        mContentView.removeView(mView);
        mListener.onCancel();
        if (filtedBitmap != null) filtedBitmap.recycle();
    }

    /**
     * Walks backward so that each remove leaves the indices still to be visited unchanged. The
     * reference is dropped afterwards, so a later refill by UpdateImage is skipped.
     */
    void freearymap() {
        if (ary_bitmap != null) {
            Bitmap bm;
            for (int i = ary_bitmap.size() - 1; i >= 0; i--) {
                bm = ary_bitmap.get(i);
                if (bm != null) {
                    bm.recycle();
                }
                ary_bitmap.remove(i);
            }
            ary_bitmap = null;
        }
    }

    /**
     * Builds one thumbnail per filter entry in the background, then hands them all to the UI
     * thread in a single progress update.
     */
    class UpdateImage extends AsyncTask<Void, Integer, Integer> {
        private Context context;
        private ArrayList<Bitmap> thumbs = new ArrayList<>();

        UpdateImage(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // thumbs[i] matches filterList[i], since getSmb is called with each index in order.
            if (bmpsmall != null) {
                for (int i = 0; i < filterList.size(); i++) {
                    Bitmap tempimg = getSmb(bmpsmall, i);
                    thumbs.add(tempimg);
                }
            }
            // Hands over through onProgressUpdate, which runs on the UI thread, rather than
            // through onPostExecute.
            publishProgress(1);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Copies into the caller's list instead of replacing it. When no list was given, the
            // adapter gets null and keeps showing placeholders.
            if (ary_bitmap != null) {
                ary_bitmap.clear();
                ary_bitmap.addAll(thumbs);
            }
            adapter.setImgList(filterList, ary_bitmap);
            adapter.notifyDataSetChanged();
            hideProgress();
        }

        @Override
        protected void onPostExecute(final Integer result) {

        }

    }

    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    /**
     * Binds each filter entry to a row: the thumbnail when one exists for that index, the label,
     * and the highlight for the selected one.
     */
    public class FilterAdapter extends BaseRecyclerAdapter {
        private List<Pair<Integer, String>> filterList;
        private ArrayList<Bitmap> bitmaplist;

        public void setImgList(List<Pair<Integer, String>> list, ArrayList<Bitmap> bls) {
            filterList = list;
            bitmaplist = bls;
        }

        /**
         * Uses a different row layout from the two-argument form, which is the one init creates.
         */
        public FilterAdapter(List<Pair<Integer, String>> filterList) {
            super(R.layout.view_common_recycler_item);
            this.filterList = filterList;
        }

        public FilterAdapter(List<Pair<Integer, String>> filterList, ArrayList<Bitmap> bls) {
            super(R.layout.view_filter_recycler_item);
            this.filterList = filterList;
            bitmaplist = bls;
        }

        @Override
        public void onBindViewData(ViewHolder holder, int position) {
            int iconId = filterList.get(position).first;

            String name = filterList.get(position).second;
            // The placeholder covers both a missing list and one shorter than the strip, as
            // happens before the thumbnails arrive.
            if (bitmaplist == null || bitmaplist.size() <= position) {
                holder.getImageView(R.id.image).setImageResource(R.drawable.sticker_store_load);
            } else {
                holder.getImageView(R.id.image).setImageBitmap(bitmaplist.get(position));
            }
            holder.getTextView(R.id.text).setText(name);
            // Every row is reset to the default colours and a hidden marker first, because rows
            // are recycled and may still carry the previous selection's look.
            holder.getTextView(R.id.text).setTextColor(ContextCompat.getColor(mActivity, R.color.white));
            holder.getRelativeLayout(R.id.showbt).setVisibility(View.GONE);
            holder.getView(R.id.llviewitem).setBackgroundResource(R.color.black);
            if (selectedPosition == position) {
                // The marker appears only for real filters; entry 0 gets the background highlight
                // without it.
                if (selectedPosition > 0) {
                    holder.getRelativeLayout(R.id.showbt).setVisibility(View.VISIBLE);
                }
                holder.getTextView(R.id.text).setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                holder.getView(R.id.llviewitem).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.edit_selected_cl));
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows the filter list rather than the thumbnails, so rows exist before
            // their images do.
            return filterList.size();
        }

    }
}
