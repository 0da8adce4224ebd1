/*
 * Applies a remotely processed style to a picture and lets the user blend the styled result with
 * the source. On start it shows the current edited bitmap, drops any stored upload result and
 * cached result files, requests the style list, and writes a downscaled JPEG copy of the source.
 * Picking a style reuses a cached result file, or a stored upload result, or else gets an upload
 * URL, uploads the copy and downloads the styled image. Network and download outcomes reach the UI
 * through mHandler, and the styled image then goes to AlgFilterAdjust, whose save or cancel is
 * passed on to the caller's listener.
 */
package com.pd.picedit.crop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.module.AlgFilterItem;
import com.pd.picedit.GPUView;
import com.pd.util.DateUtil;
import com.pd.util.FileUtil;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.PicUtil;
import com.pd.util.PreferenceUtil;
import com.pd.util.download.AlgDownloadManager;
import com.priberex.common.image.ImageLoader;
import com.priberex.common.http.callback.GetResultCallback;
import com.priberex.common.http.callback.JsonCallback;
import com.priberex.common.http.callback.ObjectCallback;
import com.priberex.common.http.api.AlgHttpClient;
import com.priberex.common.util.YLinearLayoutManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *     图片编辑->地平线算法:特效
 */
public class PicAlgFilter implements View.OnClickListener {
    /**
     * Callback the caller supplies through setListener; cancel in the adjust step is still
     * reported through onSave, with a bitmap rebuilt from the source.
     */
    public interface AlgFilterListener {
        void onSave(Bitmap bitmap);
        void onCancel();
    }

    /**
     * Passed to AlgFilterAdjust in startAdjust; both branches forward to mListener without a null
     * check, so setListener must have been called before a style is picked.
     */
    public AlgFilterListener algAdjustListener = new AlgFilterListener() {
        @Override
        public void onSave(Bitmap bitmap) {
            // Keeps the blended bitmap so it is also held by this object, then hands it to the
            // caller.
            bitmap2Save = bitmap;
            mListener.onSave(bitmap2Save);
        }

        @Override
        public void onCancel() {
            // Clearing the selection index and redrawing the list removes the highlight from the
            // picked style.
            mPrePosition = -1;
            adapter.notifyDataSetChanged();

            // Rebuilds the output from ivImage with sourceBitmap and reloads it into the view, so
            // the caller receives the unstyled picture instead of nothing.
            bitmap2Save = ivImage.getbmp(sourceBitmap);
            ivImage.Initb();
            ivImage.setImage(bitmap2Save);
            ivImage.requestRender();
            mListener.onSave(bitmap2Save);
        }
    };

    private static final String TAG = "PicAlgFilter";

    private Activity mActivity;
    private ViewGroup mContentView;
    private GPUView ivImage;
    private RelativeLayout rlProgress;
    private View mView;
    private AlgFilterListener mListener;
    private PicUtil gcapp;
    private RecyclerView mRecyclerView;
    /**
     * Style entries from the server or from the cached JSON; null until the first response
     * arrives, which the adapter treats as an empty list.
     */
    private List<AlgFilterItem> algFilterItemList;
    /**
     * Holds the bitmap given to of(); after init it is replaced by the decoded cropped copy, so
     * blending uses the same size as the uploaded file.
     */
    private Bitmap sourceBitmap = null;
    private Bitmap bitmap2Save = null;
    private AlgFilterAdapter adapter;
    /**
     * Index of the selected style, or -1 for none; read by the adapter to draw the highlight.
     */
    private int mPrePosition = -1;
    private String sourceBitmapPath;
    /**
     * Style whose download was last started; PROCESS_SUCCEED loads the result file for this style,
     * not for the clicked position.
     */
    private String currentDownloadStyle;

    private ViewGroup mTitleVG;
    private ViewGroup mTabVG;
    private ViewGroup mSeekbarVG;

    /**
     * Message codes for mHandler; PROCESS_FAILED and GET_STYLE_FAILED lead to the same toast.
     */
    private static final int PROCESS_SUCCEED = 101;
    private static final int PROCESS_FAILED = 102;
    private static final int GET_STYLE_FAILED = 103;

    private PicAlgFilter(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    /**
     * Static factory; the object is not usable until start is called with the views.
     */
    public static PicAlgFilter of(Bitmap bitmap) {
        return new PicAlgFilter(bitmap);
    }

    /**
     * Returns this so it can be chained after of() and before start.
     */
    public PicAlgFilter setListener(AlgFilterListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Keeps the host views, replaces everything in contentView with the inflated bottom layout at
     * match-parent size (-1, -1), and resets the app's operation selection to -1. The activity
     * must be a LocalPicEditActivity, or the cast on the next lines fails.
     */
    public void start(Activity activity, ViewGroup contentView, GPUView ivImage, RelativeLayout rlProgress,
                      ViewGroup vgTab, ViewGroup vgSeekbar, ViewGroup vgTitle) {
        this.mActivity = activity;
        this.mContentView = contentView;
        this.ivImage = ivImage;
        this.rlProgress = rlProgress;
        this.mTitleVG = vgTitle;
        this.mTabVG = vgTab;
        this.mSeekbarVG = vgSeekbar;
        mView = LayoutInflater.from(activity).inflate(R.layout.view_paster_bottom, null);
        contentView.removeAllViews();
        contentView.addView(mView, new ViewGroup.LayoutParams(-1, -1));

        gcapp = ((LocalPicEditActivity) activity).getApp();
        gcapp.setOpsel(-1);

        init();
    }

    /**
     * 地平线算法：init
     */
    private void init() {
        // Shows the current edited bitmap from gcapp rather than sourceBitmap, so the view starts
        // from the state of the editing session.
        ivImage.Initb();
        ivImage.setImage(gcapp.getBmpedit());

        // Dropping the stored upload result forces the first style pick of this session to upload
        // the new crop instead of reusing a result for another picture.
        PreferenceUtil.getInstance(mActivity).remove("ALG_MID_RESULT");
        clearPicCache();
        // The style request is asynchronous, so its callbacks run after initRecyclerView has
        // created the adapter they notify.
        getStyleList();                 // 获取style列表
        initRecyclerView();
        // Crop and decode run on the calling thread; sourceBitmapPath stays null if the bitmap is
        // null, which later makes uploadPic fail fast.
        sourceBitmapPath = cropBitmap(sourceBitmap);        // 裁剪bitmap（上传）
        sourceBitmap = BitmapFactory.decodeFile(sourceBitmapPath);     // 裁剪后的bitmap，以后计算出来的bitmap属性都应该和源bitmap一致（而非记录的原始图片）
    }

    // 地平线算法：click
    @Override
    public void onClick(View view) {
        // No view ids are handled, so every click falls through to the default branch.
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * 地平线算法：clear cache
     */
    private void clearPicCache() {
        // Deletes every result file under the algEdit cache directory so getProcessedPic never
        // reuses a styled image from an earlier session; subdirectories are not emptied first.
        File cacheDir = FileUtil.getDiskCacheDir(mActivity, "algEdit");
        if (!cacheDir.exists()) return;

        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * 地平线：get style list
     */
    private void getStyleList() {
        // Conditional request: the stored ETag lets the server answer 304 when the list is
        // unchanged, which arrives here as an error handled below.
        showProgress();
        String eTag = PreferenceUtil.getInstance(mActivity).getString("STYLE_ETAG_VALUE");
        AlgHttpClient.getInstance().getStyleList(gcapp.getIschinauer(), eTag, new ObjectCallback<List<AlgFilterItem>>() {
            @Override
            public void onSuccess(int statusCode, String eTag, List<AlgFilterItem> response) {
                // Only a non-empty ETag replaces the stored one, so a response without the header
                // keeps the previous value.
                if (!TextUtils.isEmpty(eTag)) {
                    PreferenceUtil.getInstance(mActivity).putString("STYLE_ETAG_VALUE", eTag);
                }

                algFilterItemList = response;
                adapter.notifyDataSetChanged();

                // The list is stored as JSON so the 304 branch can restore it without a body.
                Gson gson = new Gson();
                String temp = gson.toJson(response);
                PreferenceUtil.getInstance(mActivity).putString("ALG_STYLE_ITEM_LIST", temp);
                hideProgress();
                Log.d(TAG, "onSuccess: " + "code: " + statusCode + "\nETag: " + eTag + "\nResponse: " + response.toString());
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                // Goes through mHandler so the toast and hiding the progress run on the thread
                // that created this object.
                mHandler.sendEmptyMessage(GET_STYLE_FAILED);
                Log.d(TAG, "onFailure: " + "code: " + statusCode + " errMsg: " + errMsg);
            }

            @Override
            public void onError(Exception e) {
                // A 304 is detected only by the text "304" appearing in the exception message; any
                // other error, or a null or empty message, is reported as a failure.
                if (TextUtils.isEmpty(e.getMessage()) || !e.getMessage().contains(String.valueOf(HttpURLConnection.HTTP_NOT_MODIFIED))) {
                    Log.d(TAG, "onError: " + e.getMessage());
                    mHandler.sendEmptyMessage(GET_STYLE_FAILED);
                } else {
                    // 304: list unchanged, use the cached one
                    Type type = new TypeToken<List<AlgFilterItem>>() {}.getType();
                    // If nothing was stored under ALG_STYLE_ITEM_LIST, fromJson yields null, and
                    // the log line after it then throws on toString.
                    Gson gson = new Gson();
                    String temp = PreferenceUtil.getInstance(mActivity).getString("ALG_STYLE_ITEM_LIST");
                    algFilterItemList = gson.fromJson(temp, type);
                    adapter.notifyDataSetChanged();
                    hideProgress();
                    Log.d(TAG, "onError: same content... ItemList: " + algFilterItemList.toString());
                }
            }
        });
    }

    /**
     * 地平线算法：init recycler view
     */
    private void initRecyclerView() {
        // Horizontal strip of style thumbnails reusing the paster bottom layout's RecyclerView.
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);
        YLinearLayoutManager linearLayoutManager = new YLinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        adapter = new AlgFilterAdapter();
        adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //判断请求时下载进度条是否出现
                if (rlProgress.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (null == algFilterItemList || position >= algFilterItemList.size() || position < 0) {
                    return;
                }

                // Resets the title, tab and seekbar area to the tab state, dropping any adjust
                // seekbar left from an earlier pick; save is shown only when gcapp reports edits.
                mTitleVG.findViewById(R.id.back).setVisibility(View.VISIBLE);
                mTitleVG.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
                mSeekbarVG.removeAllViews();
                mSeekbarVG.setVisibility(View.GONE);
                mTabVG.setVisibility(View.VISIBLE);

                // Redraws both the new and the old position so only one item keeps the highlight;
                // with no earlier pick the old position is -1.
                adapter.notifyItemChanged(position);
                adapter.notifyItemChanged(mPrePosition);
                mPrePosition = position;
                // The item's model string is the style key used for the request and the cache file
                // name.
                getProcessedPic(algFilterItemList.get(position).model);
            }
        });
        // A zero change duration makes the highlight switch without the default change animation.
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * 地平线算法：获取处理后的图片
     * @param type type(style)
     */
    private void getProcessedPic(final String type) {
        if (TextUtils.isEmpty(type)) {
            Log.d(TAG, "getProcessedPic:  empty type");
            return;
        }

        File pic = getPicFileByType(type);
        if (pic.exists()) {
            refreshGpuView(pic);
            // The progress overlay may not be visible on this path, which hideProgress tolerates.
            hideProgress();
        } else {
            String postRet = PreferenceUtil.getInstance(mActivity).getString("ALG_MID_RESULT");
            if (!TextUtils.isEmpty(postRet)) {
                JSONObject jsonObject = null;
                try {
                    // A parse failure leaves jsonObject null, and getPicResult then reports
                    // PROCESS_FAILED.
                    jsonObject = new JSONObject(postRet);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getPicResult(jsonObject, type);
            } else {
                getUploadUrl(type);
            }
        }
    }

    // refresh gpu view (show processed pic)
    private void refreshGpuView(File pic) {
        // A file that cannot be decoded gives null; ivImage is still set, but startAdjust returns
        // without opening the adjust step.
        Bitmap bitmap = BitmapFactory.decodeFile(pic.getAbsolutePath());
        ivImage.setImage(bitmap);
        startAdjust(bitmap);
    }

    // 地平线算法：混合调节start(showSeekbar)
    private void startAdjust(Bitmap bitmap) {
        if (null == bitmap) return;

        // The merge filter combines sourceBitmap and the styled bitmap at the styled bitmap's
        // size; AlgFilterAdjust shows its seekbar in mSeekbarVG and reports back through
        // algAdjustListener.
        AlgFilterAdjust AlgFilterAdjust=new AlgFilterAdjust();
        GPUImageFilter filtera = GPUImageFilterTools.createMergeFilter(mActivity.getApplicationContext(),
                bitmap.getWidth(), bitmap.getHeight(), 0, sourceBitmap,bitmap);
        AlgFilterAdjust.start(mActivity, mSeekbarVG, mTabVG, ivImage, bitmap, algAdjustListener,
                filtera, mTitleVG);
    }

    // get resulting pic
    private void getPicResult(JSONObject postResult, final String style) {
        // Reuses the stored upload reply: its expires, objectName and signature fields identify
        // the uploaded copy, so only the style changes between requests. Missing fields become
        // empty strings through optString.
        showProgress();

        if (null == postResult) {
            mHandler.sendEmptyMessage(PROCESS_FAILED);
            return;
        }

        String expiresAt = postResult.optString("expires");
        String objectName = postResult.optString("objectName");
        String signature = postResult.optString("signature");

        AlgHttpClient.getInstance().getPicResult(gcapp.getIschinauer(), expiresAt, objectName,
                signature, style, new GetResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                // The returned url is downloaded under the style name; the outcome arrives at
                // mUpgradeListener.
                String url = response.optString("url");
                AlgDownloadManager.getInstance().setListener(mUpgradeListener);
                AlgDownloadManager.getInstance().startDownload(url, style);
                // Set after startDownload; the handler uses it to find which result file to load.
                currentDownloadStyle = style;
                Log.d(TAG, "GetPicResult <onSuccess>:" + response.toString());
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // A rejected or failed request clears the stored upload result, so the next pick
                // does a fresh upload instead of retrying stale values.
                PreferenceUtil.getInstance(mActivity).remove("ALG_MID_RESULT");
                mHandler.sendEmptyMessage(PROCESS_FAILED);
                Log.d(TAG, "GetPicResult <onFailure>:" + code + " " + errorMsg);
            }

            @Override
            public void onError(Exception e) {
                PreferenceUtil.getInstance(mActivity).remove("ALG_MID_RESULT");
                mHandler.sendEmptyMessage(PROCESS_FAILED);
                Log.d(TAG, "GetPicResult <onError>:" + e.getMessage());
            }
        });
    }

    // 获取上传的url
    private void getUploadUrl(final String type) {
        showProgress();
        AlgHttpClient.getInstance().getUploadUrl(gcapp.getIschinauer(), "1", type, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                String uploadUrl = jsonObject.optString("uploadurl");
                uploadPic(uploadUrl, type);
                Log.d(TAG, "getUploadUrl <onSuccess>: " + jsonObject.toString());
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                Log.d(TAG, "getUploadUrl <onFailure>: " + errorMsg + " code:" + statusCode);
                mHandler.sendEmptyMessage(PROCESS_FAILED);
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "getUploadUrl <onError>: " + e.getMessage());
                mHandler.sendEmptyMessage(PROCESS_FAILED);
            }
        });
    }

    // 上传图片
    private void uploadPic(String uploadUrl, final String style) {
        // The cropped copy must exist and be non-empty; otherwise the upload is not attempted.
        if (TextUtils.isEmpty(sourceBitmapPath)) {
            Log.d(TAG, "uploadPic <FilePathError>");
            mHandler.sendEmptyMessage(PROCESS_FAILED);
            return;
        }

        File picFile = new File(sourceBitmapPath);
        if (!picFile.exists() || picFile.length() <= 0) {
            Log.d(TAG, "uploadPic <FileError>");
            mHandler.sendEmptyMessage(PROCESS_FAILED);
            return;
        }

        AlgHttpClient.getInstance().uploadFile(picFile, uploadUrl, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject postResult) {
                // Stored so later style picks can skip the upload and go straight to getPicResult.
                PreferenceUtil.getInstance(mActivity).putString("ALG_MID_RESULT", postResult.toString());
                // When gcapp.getIschinauer() is true the upload reply already carries a download
                // url; otherwise a separate result request for the style is made.
                if (gcapp.getIschinauer()) {
                    String url = postResult.optString("url");
                    AlgDownloadManager.getInstance().setListener(mUpgradeListener);
                    AlgDownloadManager.getInstance().startDownload(url, style);
                    currentDownloadStyle = style;
                } else {
                    getPicResult(postResult, style);
                }
                Log.d(TAG, "uploadPic <onSuccess>: " + postResult.toString());
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                Log.d(TAG, "uploadPic <onFailure>: " + errorMsg + " code:" + statusCode);
                mHandler.sendEmptyMessage(PROCESS_FAILED);
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "uploadPic <onError>: " + e.getMessage());
                mHandler.sendEmptyMessage(PROCESS_FAILED);
            }
        });
    }

    /**
     * Binds thumbnails from algFilterItemList, whose size is also the item count.
     */
    private class AlgFilterAdapter extends BaseRecyclerAdapter {
        public AlgFilterAdapter() {
            super(R.layout.view_filter_recycler_item);
        }

        @Override
        public void onBindViewData(ViewHolder viewHolder, int position) {
            ImageView imageView = viewHolder.getImageView(R.id.image);
            // Positions past the end of the list, or a missing list, show the loading placeholder.
            if (algFilterItemList == null || algFilterItemList.size() <= position) {
                imageView.setImageResource(R.drawable.sticker_store_load);
            } else {
                AlgFilterItem filterItem = algFilterItemList.get(position);
                viewHolder.getTextView(R.id.text).setText(filterItem.title);
                // The image URL stored in the view tag skips reloading when a recycled view is
                // bound again to the same item.
                Object tag = imageView.getTag(R.string.app_edit_tag);
                if (tag == null || !filterItem.img.equals(String.valueOf(tag))) {
                    ImageLoader.loadSource(mActivity, filterItem.img, imageView, R.drawable.sticker_store_load,
                            ImageLoader.LoadOptions.obtain().setAsBitmap(true));
                    imageView.setTag(R.string.app_edit_tag, filterItem.img);
                }
            }
            // Highlight for the selected index: the showbt overlay is visible and the background
            // uses edit_selected_cl; the text is white in both branches.
            if (mPrePosition == position) {
                viewHolder.getRelativeLayout(R.id.showbt).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.text).setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                viewHolder.getView(R.id.llviewitem).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.edit_selected_cl));
            } else {
                viewHolder.getTextView(R.id.text).setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                viewHolder.getRelativeLayout(R.id.showbt).setVisibility(View.GONE);
                viewHolder.getView(R.id.llviewitem).setBackgroundResource(R.color.black);
            }
        }

        @Override
        public int getItemCount() {
            return algFilterItemList == null ? 0 : algFilterItemList.size();
        }
    }

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * built this object; callbacks post here to update views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROCESS_SUCCEED:
                    // Loads the result for currentDownloadStyle from the path getProcessedPic
                    // checks first, so a later pick of the same style skips the network.
                    refreshGpuView(getPicFileByType(currentDownloadStyle));
                    hideProgress();
                    break;
                case PROCESS_FAILED:
                    hideProgress();
                    Toast.makeText(mActivity, mActivity.getString(R.string.pic_edit_check_connection), Toast.LENGTH_SHORT).show();
                    break;
                case GET_STYLE_FAILED:
                    hideProgress();
                    Toast.makeText(mActivity, mActivity.getString(R.string.pic_edit_check_connection), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps download outcomes to handler messages; progress updates are ignored, and results other
     * than the three listed send nothing, leaving the progress overlay up.
     */
    private AlgDownloadManager.OnDownloadEventListener mUpgradeListener = new AlgDownloadManager.OnDownloadEventListener() {
        @Override
        public void onDownloadProgress(long totalBytes, long downloadedBytes) {
        }

        @Override
        public void onDownloadResult(int result) {
            Log.d(TAG, "onDownloadResult: " + result);
            switch(result) {
                case AlgDownloadManager.OPERATION_OK:
                    mHandler.sendEmptyMessage(PROCESS_SUCCEED);
                    break;
                case AlgDownloadManager.OPERATION_ERR_IN_PROGRESS:
                    mHandler.sendEmptyMessage(PROCESS_FAILED);
                    break;
                case AlgDownloadManager.OPERATION_ERR_SERVER:
                    mHandler.sendEmptyMessage(PROCESS_FAILED);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 将图片设置为限定范围
     * 地平线算法：crop bitmap
     * @param bitmap originBitmap
     * @return path of cropped bitmap (determined size 800)
     */
    public String cropBitmap(Bitmap bitmap){
        if (null == bitmap) return null;

        String path=null;
        if(bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int w = width ;
            int h = height ;

            if (w>h)
            {
                if (w > 800)
                {
                    w = 800;
                    float bi = (float) w / (float) width;
                    h = (int) (bi * h);
                }
            }
            else
            {
                if (h > 800)
                {
                    h = 800;
                    float bi = (float) h / (float) height;
                    w = (int) (bi * w);
                }
            }
            int wa = w%4;
            int ha = h%4;
            int w1=w-wa;
            int h1=h-ha;

            // Log line of the final size after the multiple-of-4 rounding.
            Log.i("hlg", "wnew:" +w1 +  "  + hnew:" +h1);

            Bitmap resizedBitmap = null;
            resizedBitmap = Bitmap
                    .createScaledBitmap(bitmap, w1, h1, false);
            if (resizedBitmap != null) {

                try {
                    File desFile = FileUtil.getDiskCacheDir(mActivity.getApplicationContext(), "rec_pic");
                    // Each crop first empties rec_pic, so only the latest crop is kept on disk.
                    if (!desFile.exists()) desFile.mkdir();

                    File[] subFiles = desFile.listFiles();
                    if (subFiles != null) {
                        for (int i = 0; i < subFiles.length; i++) {
                            subFiles[i].delete();
                        }
                    }

                    // The file name carries a time stamp formatted from the current time.
                    path = desFile.getAbsolutePath() + "/" + "pic_edit_crop_rec"
                            + "_" + DateUtil.formatToNormalStyleV2(System.currentTimeMillis())+".jpg";

                    FileOutputStream fos = new FileOutputStream(path);
                    // Written at JPEG quality 100; init decodes this file again so sourceBitmap
                    // matches the uploaded pixels.
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    private void showProgress() {
        // isShown also needs every ancestor to be visible, so a hidden parent makes these checks
        // see the overlay as not shown.
        if (!rlProgress.isShown()) {
            rlProgress.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (rlProgress.isShown()) {
            rlProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Result file path for a style: algEdit/<style>.jpg in the disk cache, the same directory
     * clearPicCache empties in init.
     */
    private File getPicFileByType(String style) {
        return FileUtil.getDiskCacheDir(mActivity, "algEdit" + File.separator + style + ".jpg");
    }
}
