/*
 * Builds and drives the bottom tool strip of the picture editor, whose six items are rotate, crop,
 * brightness, contrast, saturation and sharpen. Callers create it with of(bitmap), call
 * setListener, then start, which inflates the strip, fills the RecyclerView and creates the
 * PicEditProcessor. A click on an item dispatches on its position: rotate goes straight to the
 * processor, crop opens a PicCropper, and the other four open a ToolAdjust whose
 * ToolListener.onSave builds a FilterUnit for the processor. Processor callbacks toggle the
 * progress overlay and report to the FilterListener, while selectedPosition drives the item
 * highlight and returns to -1 after each operation.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.picedit.crop.MonitoredActivity;
import com.pd.picedit.crop.PicCropper;
import com.pd.util.PicUtil;
import com.priberex.common.util.YLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

public class PicTool implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private Bitmap sourceBitmap;
    /**
     * Result bitmap that onSaveClicked hands out and that cancel recycles when it is non-null.
     */
    private Bitmap filtedBitmap;
    private View mView;
    /**
     * Index in this list equals the RecyclerView position, so the order set by initFilterArray
     * fixes which branch of onItemClick runs.
     */
    private List<Pair<Integer, String>> filterList = new ArrayList<Pair<Integer, String>>();

    private FilterListener mListener;
    private Activity mActivity;
    private ViewGroup mContentView;
    private GPUView ivImage;
    private ArrayList<Bitmap> ary_bitmap;
    private List<String> nameList = new ArrayList<String>();

    /**
     * -1 means no item is selected; useFilterdBitmap treats it as out of range.
     */
    private int selectedPosition = -1;

    private PicCropper cropper;

    private ViewGroup mainViewGroup;

    private RelativeLayout rlProgress;

    private ToolAdjust adjustTool;

    /**
     * Last FilterUnit built by toolListener, sent with filtedBitmap from onSaveClicked.
     */
    private PicEditUnit selectedUnit;

    private ViewGroup currentViewGroup;

    private ViewGroup previewViewGroup;

    private ToolListener toolListener;

    private PicUtil picUtil;

    private PicEditProcessor processor;

    /**
     * Shared by every processor run, so rotate, crop and adjustment results all end in the same
     * progress handling and FilterListener calls.
     */
    private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {

        @Override
        public void onSuccess(Bitmap bitmap) {
            hideProgress();
            // The processor has already applied the edit, so no unit is passed along with the
            // bitmap.
            mListener.onSave(bitmap, null);

        }

        @Override
        public void onFail() {
            hideProgress();
            mListener.onCancel();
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
     * Private so that instances come only from of().
     */
    private PicTool(Bitmap bmp) {
        sourceBitmap = bmp;
    }

    public static PicTool of(Bitmap bmp) {
        return new PicTool(bmp);
    }

    public PicTool setListener(FilterListener mListener) {
        this.mListener = mListener;
        return this;
    }

    private void cropPic() {
        // Crops the current working bitmap from picUtil at scale 1; the cropper reports the chosen
        // rectangle back through CropListener.
        cropper = PicCropper.of(picUtil.getBmpedit()).scale(1).setListener(new PicCropper.CropListener() {

            @Override
            public void onSave(int left, int right, int x, int y) {
                // If the processor rejects the crop values, the method returns before setAdjusted,
                // resetTitle and resetView, so the selection and title stay as they were.
                try {
                    processor.doProcess(picUtil.getBmpedit(), new CropUnit(left, right, x, y));

                } catch (IllegalArgumentException e) {
                    return;
                }
                picUtil.setAdjusted();
                resetTitle(null, false);
                resetView();
            }

            @Override
            public void onCancel() {
                resetView();
            }
        }).start((MonitoredActivity) mActivity, mainViewGroup, picUtil);
    }

    public void start(Activity activity, ViewGroup mainViewGroup, ViewGroup anchor, GPUView ivImage,
            RelativeLayout relaProgress, ViewGroup previewViewGroup, ViewGroup currentViewGroup) {
        mActivity = activity;
        mContentView = anchor;
        this.ivImage = ivImage;
        this.mainViewGroup = mainViewGroup;
        this.rlProgress = relaProgress;
        this.currentViewGroup = currentViewGroup;
        this.previewViewGroup = previewViewGroup;
        mView = LayoutInflater.from(mActivity).inflate(R.layout.view_paster_bottom, null);

        // Clears whatever the anchor held before so the strip fills it alone.
        mContentView.removeAllViews();
        mContentView.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // init runs before the processor exists, so the processor is only ready once start
        // returns.
        init();

        processor = PicEditProcessor.newInstance().init(processListener, false);
    }

    private void resetTitle(String str, boolean isVisible) {
        // Title mode (isVisible true) hides back and save and shows str; normal mode shows back,
        // and save only once picUtil reports an edit.
        mainViewGroup.findViewById(R.id.back).setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mainViewGroup.findViewById(R.id.tvSave).setVisibility(
                !picUtil.isEdited() || isVisible ? View.INVISIBLE : View.VISIBLE);
        TextView tvshow = (TextView) mainViewGroup.findViewById(R.id.tvshow);
        tvshow.setText(isVisible ? str : "");
    }

    private void init() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);
        LinearLayoutManager linearLayoutManager = new YLinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The activity must be a LocalPicEditActivity here and a MonitoredActivity in cropPic, so
        // one activity has to be both.
        picUtil = ((LocalPicEditActivity) mActivity).getApp();

        ivImage.Initb();
        ivImage.setImage(picUtil.getBmpedit());
        initFilterArray();
        toolListener = new ToolListener() {

            @Override
            public void onSave(int progress, float min) {
                // Builds the unit from the item that opened ToolAdjust plus the value it reports
                // as min, then applies it to the working bitmap.
                selectedUnit = new FilterUnit(selectedPosition, filterList, min, mActivity.getBaseContext());
                processor.doProcess(picUtil.getBmpedit(), selectedUnit);
                // Counter index is offset by the position, for example brightness at position 2
                // records under 10; rotate records under 8.
                picUtil.addCount(8 + selectedPosition);
                resetView();
            }

            @Override
            public void onProcess(int progress) {
            }

            @Override
            public void onCancel() {
                resetView();
            }
        };
        final FilterAdapter adapter = new FilterAdapter(filterList, ary_bitmap);
        adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Ignores clicks when no list exists or the position lies beyond its size.
                if (filterList == null || position > filterList.size())
                    return;
                selectedPosition = position;
                // The adjustment panel is emptied and hidden before a new ToolAdjust may refill
                // it.
                currentViewGroup.removeAllViews();
                currentViewGroup.setVisibility(View.GONE);
                previewViewGroup.setVisibility(View.VISIBLE);
                adjustTool = new ToolAdjust();

                // Only the four adjustment items (positions 2 to 5) start ToolAdjust; rotate and
                // crop work without it.
                if (position > 1) {
                    adjustTool.start(mActivity, currentViewGroup, previewViewGroup, ivImage, sourceBitmap, mListener,
                            toolListener, mainViewGroup);

                }

                // Rotation applies at once through the processor; no confirm step follows.
                if (position == 0) {
                    picUtil.addCount(8);
                    processor.doProcess(picUtil.getBmpedit(), new RotateUnit());

                    // 旋转次数+1
                    picUtil.setRotateCount();
                    resetTitle(null, false);
                } else if (position == 1) {
                    cropPic();
                    resetTitle(null, false);
                } else if (position == 2) {
                    // Each adjustment item stores its name in picUtil, switches the header to
                    // title mode, and hands ToolAdjust a GPUImage filter built with 0.0F.
                    picUtil.setname(mActivity.getString(R.string.adj_light));
                    resetTitle(mActivity.getString(R.string.adj_light), true);
                    adjustTool.setFilter(new GPUImageBrightnessFilter(0.0F));
                } else if (position == 3) {
                    picUtil.setname(mActivity.getString(R.string.adj_cmp));
                    resetTitle(mActivity.getString(R.string.adj_cmp), true);
                    adjustTool.setFilter(new GPUImageContrastFilter(0.0F));
                } else if (position == 4) {
                    picUtil.setname(mActivity.getString(R.string.adj_hue));
                    resetTitle(mActivity.getString(R.string.adj_hue), true);
                    adjustTool.setFilter(new GPUImageSaturationFilter(0.0F));
                } else if (position == 5) {
                    picUtil.setname(mActivity.getString(R.string.adj_sharp));
                    resetTitle(mActivity.getString(R.string.adj_sharp), true);
                    adjustTool.setFilter(new GPUImageSharpenFilter(0.0F));

                }
                // Rebinding all items moves the highlight to the new selectedPosition.
                adapter.notifyDataSetChanged();
            }

        });
        mRecyclerView.setAdapter(adapter);

    }

    private void initFilterArray() {
        // Fills filterList and nameList in the same order, so a name and its pair share an index.
        filterList.add(new Pair<Integer, String>(R.drawable.photo_edit_rotate, mActivity
                .getString(R.string.pic_edit_rotate)));
        nameList.add(mActivity.getString(R.string.pic_edit_rotate));
        filterList.add(new Pair<Integer, String>(R.drawable.edit_crop, mActivity.getString(R.string.pic_edit_clip)));
        nameList.add(mActivity.getString(R.string.pic_edit_clip));
        filterList.add(new Pair<Integer, String>(R.drawable.edit_luminance, mActivity.getString(R.string.adj_light)));
        nameList.add(mActivity.getString(R.string.adj_light));
        filterList.add(new Pair<Integer, String>(R.drawable.edit_contrast, mActivity.getString(R.string.adj_cmp)));
        nameList.add(mActivity.getString(R.string.adj_cmp));
        filterList.add(new Pair<Integer, String>(R.drawable.edit_saturability, mActivity.getString(R.string.adj_hue)));
        nameList.add(mActivity.getString(R.string.adj_hue));
        filterList.add(new Pair<Integer, String>(R.drawable.edit_acutance, mActivity.getString(R.string.adj_sharp)));
        nameList.add(mActivity.getString(R.string.adj_sharp));
    }

    private void refreshImageView() {
        // Only when the selection is one of the items and a result exists does the result become
        // the new source; otherwise the source is shown again.
        if (useFilterdBitmap(selectedPosition) && filtedBitmap != null) {
            ivImage.setImage(filtedBitmap);
            sourceBitmap = filtedBitmap;
        } else {
            ivImage.setImage(sourceBitmap);
        }

    }

    /**
     * True for 0 to 5 with the six items added in initFilterArray, false for -1.
     */
    private boolean useFilterdBitmap(int position) {
        return position >= 0 && position < filterList.size();
    }

    public class FilterAdapter extends BaseRecyclerAdapter {

        private List<Pair<Integer, String>> filterList;
        private ArrayList<Bitmap> bitmaplist;

        public FilterAdapter(List filterList) {
            super(R.layout.view_common_recycler_item);
            this.filterList = filterList;
        }

        public FilterAdapter(List filterList, ArrayList<Bitmap> bitmaplist) {
            super(R.layout.view_common_recycler_item);
            this.filterList = filterList;
            this.bitmaplist = bitmaplist;
        }

        @Override
        public void onBindViewData(ViewHolder holder, int position) {
            // first holds the icon drawable id and second the title shown under it.
            int imgId = filterList.get(position).first;
            String title = filterList.get(position).second;
            holder.getTextView(R.id.effect_type_tv).setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(mActivity, imgId), null, null);
            holder.getTextView(R.id.effect_type_tv).setText(title);
            // The rotate item (position 0) is never marked selected, since it applies at once;
            // every non-selected item is cleared because holders are reused.
            if (selectedPosition == position) {
                if (selectedPosition != 0) {
                    holder.getTextView(R.id.effect_type_tv).setSelected(true);
                }
            } else {
                holder.getTextView(R.id.effect_type_tv).setSelected(false);
            }

        }

        @Override
        public int getItemCount() {
            return filterList.size();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ivCancel:
            cancel();
            break;
        case R.id.ivOk:
            onSaveClicked();
            break;
        }
    }

    public void cancel() {
        // Detaches the strip, notifies the listener, then frees the result bitmap if one was
        // produced.
        mContentView.removeView(mView);
        mListener.onCancel();
        if (filtedBitmap != null) {
            filtedBitmap.recycle();
        }
    }

    public interface FilterListener {
        void onCancel();

        void onSave(Bitmap bitmap, PicEditUnit unit);
    }

    private void resetView() {
        // Clears the selection and rebinds the list so no item stays highlighted.
        selectedPosition = -1;
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void onSaveClicked() {
        // Without a valid selection and a result bitmap, saving falls back to cancel.
        if (useFilterdBitmap(selectedPosition) && filtedBitmap != null) {
            mListener.onSave(filtedBitmap, selectedUnit);
            mContentView.removeView(mView);
            int i = nameList.size();
            int j = selectedPosition;
        } else {
            cancel();
        }
    }

    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    public interface ToolListener {
        void onSave(int progress, float f);

        void onProcess(int progress);

        void onCancel();
    }

}
