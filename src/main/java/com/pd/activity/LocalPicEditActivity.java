/*
 * Loads one picture into an editor screen and routes it through tabs for effects, algorithm
 * filters, filters, tools and stickers, then saves the result. The image is decoded and downscaled
 * on a background thread, and the main-thread handler stores it in the shared PicUtil as an
 * untouched original plus a mutable edit copy. Each tab builds its panel from the current edit
 * bitmap, and its callbacks write the new bitmap back into PicUtil and redraw the GPUView. Saving
 * runs on another thread. It writes a JPEG when edits were recorded and a temporary PNG otherwise,
 * then reports back through the handler.
 */
package com.pd.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.R;
import com.pd.fragment.ConfirmDialog;
import com.pd.module.Constant;
import com.pd.module.StickerItem;
import com.pd.picedit.GPUView;
import com.pd.picedit.PicEditProcessor;
import com.pd.picedit.PicEditUnit;
import com.pd.picedit.PicEffect;
import com.pd.picedit.PicFilter;
import com.pd.picedit.PicSticker;
import com.pd.picedit.PicTool;
import com.pd.picedit.StickerUnit;
import com.pd.picedit.crop.MonitoredActivity;
import com.pd.picedit.crop.PicAlgFilter;
import com.pd.util.DateUtil;
import com.pd.util.FileUtil;
import com.pd.util.PicUtil;
import com.pd.util.StickLoader;
import com.pd.util.download.AlgDownloadManager;
import com.priberex.common.HandlerHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.syvolin.mirrorlesscamera.util.IoUtils;

public class LocalPicEditActivity extends MonitoredActivity {
    public static final String TAG = "LocalPicEditActivity";
    public static final String PIC_PATH = "pic_path";
    public static final String PIC_NAME = "pic_name";
    public static final String IS_LOCAL = "is_local";
    public static final String IS_INTERNATIONAL = "is_international";
    /**
     * What codes posted to the handler: the two load results from setData and the two save results
     * from saveToShare.
     */
    public static final int LOAD_BITMAP_SUCCESS = 1000;
    public static final int LOAD_BITMAP_FAIL = 1001;
    public static final int SAVE_SUCCESS = 1002;
    public static final int SAVE_FAIL = 1003;
    private HandlerHolder handlerHolder;

    /**
     * Shared editing state. It holds the original and edit bitmaps, the modification flags and
     * counters, and the progress view. Every tab reads and writes the edit bitmap through it.
     */
    private PicUtil gcapp;
    private PicEditProcessor processor;
    private FragmentManager mFragmentManager;
    private btnClickListener btnpiclistener;
    private TextView mFirstDivideLineTV;
    private GPUView ivImage;
    private TextView tvSave,ivBack;
    private TextView tvshow;
    private TextView btn_pic_doca, btn_pic_effect, btn_pic_tool, btn_pic_filter,btn_pic_alg_filter;
    private Bitmap editedBitmap;
    private Bitmap originBitmap;
    /**
     * Sticker categories from StickLoader. It stays null until loading succeeds, and stickerPic
     * nulls it again unless isonline is set.
     */
    public List<StickerItem> catlistitem;
    private String imagePath;
    private PicFilter picfilter;
    private PicEffect piceffect;
    private PicTool ptool;
    private PicSticker sticker;
    private PicAlgFilter picAlgFilter;

    private String picName = "";
    /**
     * Comes from the IS_LOCAL extra. When true, onDestroy also recycles the bitmaps held by gcapp.
     */
    private boolean isLocal = true;//是否为本地存储的图片
    /**
     * Current tab: 0 effect, 1 algorithm filter, 2 filter, 3 tool, 4 sticker. The click listener
     * compares against it so that tapping the open tab does nothing.
     */
    private int statenow = -1;
    public static final int STATE_CLIP = 100;
    public static final int STATE_NORMAL = 101;
    public static final int STATE_FILTER = 102;
    public static final int STATE_ADJUST = 103;
    public static final int STATE_PASTER = 102;
    public static final int STATE_ALG_FILTER = 104;
    /**
     * Holds one of the STATE_ constants. The panels set it to STATE_FILTER when opened, and their
     * callbacks set it back to STATE_NORMAL.
     */
    private int state;//标记状态
    private ViewGroup contentView;
    private RelativeLayout rlProgress;
    private ViewGroup stickerContentView;
    private View mStickerView;
    /**
     * Written by the save thread and read on the main thread in onSaveResult, after the success
     * message arrives.
     */
    private String targetPath;//保存到本地目录的路径
    /**
     * True while a save is in progress or after a successful one. onBackPressed and saveToShare
     * both check it.
     */
    private boolean thread_flag;

    private ViewGroup adjust_cur;
    private ViewGroup adjust_next;
    /**
     * Thumbnail bitmaps shared with PicFilter through setbl. onDestroy recycles every entry.
     */
    private ArrayList<Bitmap> ary_bitmap;

    public PicUtil getApp() {
        return gcapp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // gcapp is created before initView because initView reads isEdited and hands the progress
        // view to it. The effect tab opens as the default panel before the image has loaded. The
        // handler field already exists at this point, so the thread started by setData can post to
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picedit);
        gcapp = new PicUtil();
        handlerHolder = new HandlerHolder();
        // The extra defaults to 1, which makes setIschinauer false. Any other value sets it true.
        int international = getIntent().getIntExtra(LocalPicEditActivity.IS_INTERNATIONAL, 1);
        gcapp.setIschinauer(international == 1 ? false : true);
        this.initView();
        statenow = -1;
        gcapp.resetmodify();
        gcapp.setname(" ");
        catlistitem = null;
        EffectPic();
        statenow = 0;
        setstate();
        setData();
        thread_flag = false;

        ary_bitmap = new ArrayList<>();
        LoadPicCatList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The thumbnails are recycled before the list is dropped, so their pixel memory is freed
        // even if PicFilter still holds the list.
        for(int i=0;i<ary_bitmap.size();i++)
            ary_bitmap.get(i).recycle();
        ary_bitmap.clear();
        ary_bitmap = null;

        if (isLocal) {
            cleanbitmap();
        }
        AlgDownloadManager.getInstance().removeListener();
        // Pending load or save messages are dropped, so they cannot touch views or gcapp after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    void cleanbitmap() {
        // Each bitmap is recycled only when present and not already recycled. gcapp is then
        // released.
        Bitmap bmpedit = gcapp.getBmpedit();
        if ((bmpedit != null) && (!bmpedit.isRecycled())) {
            bmpedit.recycle();
            gcapp.setBmpedit(null);
        }
        Bitmap bmpori = gcapp.getBmpori();
        if ((bmpori != null) && (!bmpori.isRecycled())) {
            bmpori.recycle();
            gcapp.setBmpori(null);
        }
        gcapp = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the edit bitmap when returning to the screen. Before the first load finishes
        // nothing is drawn, because refreshImageView skips a null bitmap.
        refreshImageView();
    }

    void LoadPicCatList() {
        // On success the categories are kept and isonline is set. On failure both keep their
        // defaults, so the sticker panel opens with a null store list in offline mode.
        new StickLoader(gcapp.getIschinauer(), this.getBaseContext()).loadStickerClassifyData(new StickLoader.LoaderListener() {
            @Override
            public void onSuccess(List<StickerItem> catListItems) {
                catlistitem = catListItems;
                isonline = true;
            }

            @Override
            public void onFailed() {

            }
        });
    }

    /* 初始化控件*/
    private void initView() {
        mFirstDivideLineTV = (TextView) findViewById(R.id.first_divide_line_tv);
        tvshow = (TextView) findViewById(R.id.tvshow);
        ivImage = (GPUView) findViewById(R.id.ivImage);
        rlProgress = (RelativeLayout) findViewById(R.id.rlprogress);
        // Sticker results are applied through this processor. Its callbacks are the
        // processListener field, which shows the progress overlay, replaces the edit bitmap and
        // may switch back to the effect tab.
        processor = PicEditProcessor.newInstance().init(processListener, true);
        btnpiclistener = new btnClickListener();

        btn_pic_effect = (TextView) findViewById(R.id.btImageEffect);
        btn_pic_effect.setOnClickListener(btnpiclistener);

        btn_pic_filter = (TextView) findViewById(R.id.btImageFilter);
        btn_pic_filter.setOnClickListener(btnpiclistener);

        btn_pic_alg_filter = (TextView) findViewById(R.id.btAlgFilter);
        btn_pic_alg_filter.setOnClickListener(btnpiclistener);

        btn_pic_doca = (TextView) findViewById(R.id.btImageDecoration);
        btn_pic_doca.setOnClickListener(btnpiclistener);

        btn_pic_tool = (TextView) findViewById(R.id.btImageTool);
        btn_pic_tool.setOnClickListener(btnpiclistener);

        tvSave = (TextView) findViewById(R.id.tvSave);
        // The save button is shown only when gcapp already reports an edit at creation time.
        tvSave.setVisibility(gcapp.isEdited() ? View.VISIBLE : View.GONE);
        tvSave.setOnClickListener(btnpiclistener);

        ivBack = (TextView) findViewById(R.id.back);
        ivBack.setOnClickListener(btnpiclistener);

        adjust_cur = (ViewGroup) findViewById(R.id.MainBar);
        adjust_next = (ViewGroup) findViewById(R.id.lladjust);

        gcapp.setrl(rlProgress);
    }

    private void removeStickerView() {
        if (btn_pic_doca.isSelected()) {

        }
    }

    public void setstate() {
        // Marks exactly one tab button as selected for each statenow value. The first divider line
        // is hidden only for the filter and algorithm-filter tabs, cases 1 and 2. Any other value
        // leaves the buttons unchanged.
        switch (statenow) {
            case 0:
                removeStickerView();
                btn_pic_effect.setSelected(true);
                btn_pic_alg_filter.setSelected(false);
                btn_pic_filter.setSelected(false);
                btn_pic_doca.setSelected(false);
                btn_pic_tool.setSelected(false);

                mFirstDivideLineTV.setVisibility(View.VISIBLE);
                break;
            case 1:
                removeStickerView();
                btn_pic_filter.setSelected(false);
                btn_pic_alg_filter.setSelected(true);
                btn_pic_effect.setSelected(false);
                btn_pic_doca.setSelected(false);
                btn_pic_tool.setSelected(false);

                mFirstDivideLineTV.setVisibility(View.INVISIBLE);
                break;
            case 2:
                removeStickerView();
                btn_pic_filter.setSelected(true);
                btn_pic_alg_filter.setSelected(false);
                btn_pic_effect.setSelected(false);
                btn_pic_doca.setSelected(false);
                btn_pic_tool.setSelected(false);

                mFirstDivideLineTV.setVisibility(View.INVISIBLE);
                break;
            case 3:
                removeStickerView();
                btn_pic_tool.setSelected(true);
                btn_pic_alg_filter.setSelected(false);
                btn_pic_effect.setSelected(false);
                btn_pic_filter.setSelected(false);
                btn_pic_doca.setSelected(false);

                mFirstDivideLineTV.setVisibility(View.VISIBLE);
                break;
            case 4:

                btn_pic_doca.setSelected(true);
                btn_pic_alg_filter.setSelected(false);
                btn_pic_effect.setSelected(false);
                btn_pic_filter.setSelected(false);
                btn_pic_tool.setSelected(false);

                mFirstDivideLineTV.setVisibility(View.VISIBLE);
                break;
        }
    }

    public class btnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // While the progress overlay is visible, during loading, processing or saving, every
            // button is ignored.
            if (rlProgress.getVisibility() == View.VISIBLE) {
                return;
            }
            // Clears the name in gcapp before any action. Each tab switch first updates statenow
            // and the button highlights, then opens the matching panel.
            gcapp.setname(" ");
            if (id == R.id.btImageEffect) {
                if (statenow != 0) {
                    statenow = 0;
                    setstate();
                    EffectPic();
                }
            } else if (id == R.id.btImageFilter) {
                if (statenow != 2) {
                    statenow = 2;
                    setstate();
                    FilterPic();
                }
            } else if (id == R.id.btAlgFilter) {
                if (statenow != 1) {
                    statenow = 1;
                    setstate();
                    algFilterPic();
                }
            } else if (id == R.id.btImageDecoration) {
                if (statenow != 4) {
                    statenow = 4;
                    setstate();
                    stickerPic();
                }
            } else if (id == R.id.btImageTool) {
                if (statenow != 3) {
                    statenow = 3;
                    setstate();
                    ToolPic();
                }
            } else if (id == R.id.back) {
                quit();
                overridePendingTransition(R.anim.anim_fade_in_edit, R.anim.anim_bottom_out_edit);
            } else if (id == R.id.tvSave) {
                saveToShare();
            }
        }
    }

    private void algFilterPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        // Starts with no filter selected and a zero modification count. A later save then takes
        // the JPEG path only if this panel or another edit records a change.
        gcapp.setFiltersel(-1);
        gcapp.zerocountmodify();
        picAlgFilter = PicAlgFilter.of(gcapp.getBmpedit()).setListener(new PicAlgFilter.AlgFilterListener() {
            @Override
            public void onSave(Bitmap bitmap) {
                hideProgress();
                if (bitmap != null) {
                    // The returned bitmap replaces the edit bitmap directly, and the count rises
                    // so that saveToShare writes a JPEG.
                    gcapp.setBmpedit(bitmap);
                    gcapp.setCountmodify();
                }
                refreshImageView();
                state = STATE_NORMAL;
            }

            @Override
            public void onCancel() {
                hideProgress();
                refreshImageView();
                state = STATE_NORMAL;
            }
        });
        // The panel is placed in the bottom bar and can switch between adjust_cur and adjust_next.
        // The root content view is passed for any overlays it needs.
        picAlgFilter.start(this, contentView, ivImage, rlProgress, adjust_cur, adjust_next, (ViewGroup) findViewById(R.id.content));
    }

    private void setData() {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reading the intent on this thread is fine because the extras are fixed once the
                // activity starts.
                imagePath = getIntent().getStringExtra(PIC_PATH);
                picName = getIntent().getStringExtra(PIC_NAME);
                if (picName == null) {
                    picName = "";
                }
                isLocal = getIntent().getBooleanExtra(IS_LOCAL, true);
                if (isLocal) {
                    File file = new File(imagePath);
                    // For a local file that exists, the file name replaces the PIC_NAME extra.
                    if (file.exists()) {
                        picName = new File(imagePath).getName();
                    }
                }
                // Strips the extension, then any earlier edit suffix, so that saves do not pile up
                // suffixes. Example: beach_pic_edit_T.jpg becomes beach_pic_edit_T, then beach.
                // The name ends in "beach_pic_edit_<time>.jpg" again.
                if (picName.contains(".")) {
                    picName = picName.substring(0, picName.lastIndexOf("."));
                }
                if (picName.contains("_pic_edit_")) {
                    picName = picName.split("_pic_edit_")[0];
                }
                // Decoding happens off the main thread. The result reaches the handler only as a
                // message code, and the handler reads originBitmap.
                originBitmap = getBitmap(imagePath, true);
                if (originBitmap == null) {
                    handler.sendEmptyMessage(LOAD_BITMAP_FAIL);
                } else {
                    handler.sendEmptyMessage(LOAD_BITMAP_SUCCESS);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 shows the edit bitmap and result code 0 shows the original. Any other
        // request or result code is ignored.
        if (requestCode == 65281) {
            if (resultCode == 1) {
                ivImage.setImage(gcapp.getBmpedit());
            } else if (resultCode == 0) {
                ivImage.setImage(gcapp.getBmpori());
            }
        }
    }

    public Bitmap getBitmap(String path, boolean isContainRotate) {
        try {
            // The first decode reads only the bounds, so width and height are the file's full size
            // and no pixels are loaded.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            int maxWH = Math.max(width, height);
            // Images whose longer side is over 1600 px are subsampled by a power of two. Example:
            // 4000x3000 gives getSampleSize(4000, 1600, 1024, 2) = 2, which decodes to about
            // 2000x1500.
            if (maxWH > 1600) {
                int sampleSize = getSampleSize(maxWH, 1600, 1024, 2);
                opts.inSampleSize = sampleSize;
                opts.inJustDecodeBounds = false;
            } else {
                opts.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

            if (bitmap == null) {
                return null;
            }
            maxWH = Math.max(bitmap.getHeight(), bitmap.getWidth());
            // The bitmap is returned as decoded only if it fits in 1600 px and keeps the file's
            // exact aspect ratio. A sampled odd size that rounds differently is rescaled below.
            if (maxWH <= 1600 && bitmap.getWidth() * height == bitmap.getHeight() * width) {
                Log.d(TAG, "getBitmap, width : " + bitmap.getWidth() + ", height : " + bitmap.getHeight());
                return bitmap;
            }
            int bitmapWidth;
            int bitmapHeight;
            // The longer file side is scaled to at most 1600 px, but never beyond the decoded
            // size, and the other side follows the file ratio. Continuing 4000x3000: bitmapHeight
            // = min(1500, 3000*1600/4000 = 1200) = 1200, and bitmapWidth = 4000*1200/3000 = 1600.
            if (height > width) {
                bitmapWidth = Math.min(bitmap.getWidth(), width * 1600 / height);
                bitmapHeight = height * bitmapWidth / width;
            } else {
                bitmapHeight = Math.min(bitmap.getHeight(), height * 1600 / width);
                bitmapWidth = width * bitmapHeight / height;
            }
            Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
            // The decoded bitmap is recycled only when scaling produced a new object.
            if (bitmap1 != bitmap) {
                bitmap.recycle();
            }
            Log.d(TAG, "getScaledBitmap, width : " + bitmap1.getWidth() + ", height : " + bitmap1.getHeight());
            return bitmap1;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    private int getSampleSize(int actualSize, int maxSide, int desiredSide, int sampleSize) {
        // Doubles sampleSize until actualSize / sampleSize is at most maxSide. If the result then
        // drops below desiredSide, it steps back one factor of two, which may leave a side above
        // maxSide for getBitmap to scale down. Example: 3300 gives 1650 (over 1600), then 825
        // (below 1024), so the result is 2. The value is never below 1.
        int nextSampleSize = actualSize / sampleSize;
        if (nextSampleSize > maxSide) {
            return getSampleSize(actualSize, maxSide, desiredSide, sampleSize * 2);
        }
        if (nextSampleSize < desiredSide) {
            sampleSize = sampleSize / 2;
        }
        return Math.max(sampleSize, 1);
    }

    public void UpdateBitmap(Bitmap bmp) {
        Bitmap src = gcapp.getBmpedit();
        // The old edit bitmap is recycled after the swap, but only when a different bitmap is
        // supplied. If no edit bitmap is stored yet, nothing is replaced.
        if ((src != null) && (bmp != src)) {
            gcapp.setBmpedit(bmp);
            gcapp.setmodify();
            src.recycle();
        }
    }

    private void FilterPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        gcapp.setFiltersel(-1);
        gcapp.zerocountmodify();
        picfilter = PicFilter.of(gcapp.getBmpedit()).setListener(new PicFilter.FilterListener() {
            @Override
            public void onSave(Bitmap bitmap, int type) {
                // A type above zero counts as a change. Zero or below resets the count, so
                // choosing no filter makes the save take the unmodified PNG path.
                hideProgress();
                if (bitmap != null) {
                    gcapp.setBmpedit(bitmap);
                    if (type > 0) {
                        gcapp.setCountmodify();
                    } else {
                        gcapp.zerocountmodify();
                    }
                }
                refreshImageView();

                state = STATE_NORMAL;
            }

            @Override
            public void onCancel() {
                hideProgress();
                refreshImageView();
                state = STATE_NORMAL;
            }
        });
        // Lends the thumbnail list to the filter panel. The list stays owned by this activity,
        // which recycles it in onDestroy.
        picfilter.setbl(ary_bitmap);
        picfilter.start(this, contentView, ivImage, rlProgress, adjust_cur, adjust_next, (ViewGroup) findViewById(R.id.content));
        state = STATE_FILTER;
    }

    private void EffectPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        piceffect = PicEffect.of(gcapp.getBmpedit()).setListener(new PicEffect.FilterListener() {
            @Override
            public void onSave(Bitmap bitmap, PicEditUnit unit) {
                if (bitmap != null) {
                    // Goes through UpdateBitmap, so the previous edit bitmap is recycled and the
                    // modify flag is set, unlike the filter panels, which only bump the count.
                    UpdateBitmap(bitmap);
                }
                refreshImageView();
                state = STATE_NORMAL;
            }

            @Override
            public void onCancel() {
                refreshImageView();
                state = STATE_NORMAL;
            }
        });
        piceffect.start(this, contentView, ivImage, rlProgress, adjust_cur, adjust_next, (ViewGroup) findViewById(R.id.content));
        state = STATE_FILTER;
    }

    private void ToolPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        ptool = PicTool.of(gcapp.getBmpedit()).setListener(new PicTool.FilterListener() {
            @Override
            public void onSave(Bitmap bitmap, PicEditUnit unit) {
                if (bitmap != null) {
                    UpdateBitmap(bitmap);
                }
                refreshImageView();
                state = STATE_NORMAL;
            }

            @Override
            public void onCancel() {
                refreshImageView();
                state = STATE_NORMAL;
            }
        });
        // PicTool takes the root content view first, unlike the other panels, which take the
        // bottom bar first.
        ptool.start(this, (ViewGroup) findViewById(R.id.content), contentView, ivImage, rlProgress, adjust_cur, adjust_next);
        state = STATE_FILTER;
    }

    private boolean isonline = false;

    private void stickerPic() {
        if (stickerContentView == null) {
            stickerContentView = (ViewGroup) findViewById(R.id.content);
        }
        // Without a successful category load, the panel gets a null store list and is started
        // offline.
        if (!isonline) {
            catlistitem = null;
        }
        sticker = PicSticker.of(gcapp.getBmpedit()).setStickerStoreList(catlistitem).setListener(
                new PicSticker.PasterListener() {
                    @Override
                    public void onSaveList(List<PicSticker.StickerData> unitList) {
                        Log.e(TAG, "onSaveList: " + unitList.size());
                        // Either a list of stickers or a single sticker is baked into the edit
                        // bitmap by the processor. The result arrives in
                        // processListener.onSuccess.
                        processor.doProcess(gcapp.getBmpedit(), new StickerUnit(unitList));
                        state = STATE_NORMAL;
                    }

                    @Override
                    public void onSave(PicSticker.StickerData paster) {
                        processor.doProcess(gcapp.getBmpedit(), new StickerUnit(paster));
                        state = STATE_NORMAL;
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling stickers returns to the effect tab and rebuilds its panel
                        // from the current edit bitmap.
                        statenow = 0;
                        EffectPic();
                        setstate();
                        state = STATE_NORMAL;
                    }
                });
        // Clears the filter marker before the sticker panel opens. processListener checks that
        // marker after processing.
        gcapp.resetfilter();
        mStickerView = sticker.start(LocalPicEditActivity.this, (ViewGroup) findViewById(R.id.content), isonline);
        state = STATE_FILTER;
    }

    public String savecamerabitmap(Context context, Bitmap originalBmp) {
        String filePath = "";
        if (originalBmp != null) {
            try {
                File dir = FileUtil.getPicEidtShareCache(context);
                // Every file in the share cache directory is deleted first, so only the newest
                // temporary PNG remains.
                File[] subs = dir.listFiles();
                for (File sub : subs) {
                    sub.delete();
                }
                filePath = dir.getAbsolutePath() + "/pic_edit_tmp_" + DateUtil.formatToNormalStyleV2(System.currentTimeMillis()) + ".png";
                FileOutputStream out = new FileOutputStream(filePath);
                originalBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return filePath;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Returns an empty string on any write failure, and also when the bitmap is null.
                // saveToShare treats an empty path as a failed save.
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return filePath;
    }

    /**
     * thread_flag is set when a save starts and is cleared only if that save fails, so at most one
     * save thread runs at a time. The overlay shown here also blocks the buttons.
     */
    private void saveToShare() {
        showProgress();
        if (!thread_flag) {
            thread_flag = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean saved = true;
                    // Edits recorded by the modify flag or the count produce a JPEG in the media
                    // directory. Otherwise the unchanged image is written as a PNG into the share
                    // cache.
                    if (gcapp.getmodifystate() || (gcapp.getcountmodify() > 0)) {
                        // A selected filter is passed to PicUtil.addCount, and the selection is
                        // then cleared.
                        if (gcapp.getFiltersel() > 0) {
                            PicUtil.addCount(gcapp.getFiltersel() + 13);
                            gcapp.setFiltersel(-1);
                        }
                        String time = DateUtil.formatToNormalStyleV2(System.currentTimeMillis());
                        targetPath = Constant.MEDIA_DIR + picName + "_pic_edit_" + time + ".jpg";
                        File file = new File(targetPath);
                        // If a file with the same timestamped name already exists, nothing is
                        // written and saved stays true. The existing path is reported.
                        if (!file.exists()) {
                            BufferedOutputStream out = null;
                            try {
                                out = new BufferedOutputStream(new FileOutputStream(file));
                                gcapp.getBmpedit().compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                                // After the explicit close, the finally block receives null
                                // instead of the already closed stream.
                                out = null;
                                HandlerHolder.setDelay(1);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                saved = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                saved = false;
                            } finally {
                                IoUtils.close(out);
                            }
                        }
                    } else {
                        targetPath =  savecamerabitmap(LocalPicEditActivity.this, gcapp.getBmpedit());
                        saved = !"".equals(targetPath);
                    }
                    if (saved) {
                        gcapp.resetmodify();
                        // resetmodify runs before the result is posted, so quit sees no pending
                        // edits if the screen is still open.
                        handler.sendMessage(handler.obtainMessage(SAVE_SUCCESS));
                    } else {
                        handler.sendMessage(handler.obtainMessage(SAVE_FAIL));
                    }
                }
            }).start();
        }
    }

    /**
     * Created during field initialization on the main thread, so these cases run on the UI thread
     * and can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_BITMAP_SUCCESS:
                    hideProgress();
                    // Keeps the decoded bitmap as the original and works on a mutable copy, so the
                    // original can be shown again through onActivityResult with result code 0.
                    editedBitmap = originBitmap.copy(originBitmap.getConfig(), true);
                    gcapp.setBmpori(originBitmap);
                    gcapp.setBmpedit(editedBitmap);
                    gcapp.resetmodify();
                    state = STATE_NORMAL;
                    refreshImageView();
                    break;
                case LOAD_BITMAP_FAIL:
                    hideProgress();
                    Log.e(TAG, "handleMessage: load bitmap fail");
                    break;
                case SAVE_SUCCESS:
                    onSaveResult(true);
                    break;
                case SAVE_FAIL:
                    onSaveResult(false);
                    break;
            }
        }
    };

    private void onSaveResult(boolean isSuccess) {
        hideProgress();
        if (isSuccess) {
            Log.d(TAG, "-----onSaveResult: succeed-----");
            if (gcapp.getmodifystate()) {
                Log.d(TAG, "-----onSaveResult: modified-----");
            }
            // The static listener receives the saved path, either the JPEG or the temporary PNG.
            // The screen then closes, and thread_flag stays set so no second save can start.
            if (mFreshEditImageListener != null) {
                mFreshEditImageListener.onFresh(targetPath);
                Log.d(TAG, "------onSaveResult: onFresh------");
            }
            finish();
        } else {
            Log.d(TAG, "-----onSaveResult: failed-----");
            // Only a failure clears the flag, allowing another tap on save.
            thread_flag = false;
        }
    }

    private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {
        @Override
        public void onSuccess(Bitmap bmp) {
            hideProgress();
            if (bmp != null) {
                gcapp.setBmpedit(bmp);
                gcapp.setmodify();
            }
            // A filter marker of 1 sends the user back to the effect tab after processing.
            if (gcapp.getfilters() == 1) {
                gcapp.resetfilter();
                statenow = 0;
                setstate();
                EffectPic();
            }
            refreshImageView();
        }

        @Override
        public void onFail() {
            refreshImageView();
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

    private void refreshImageView() {
        if (gcapp.getBmpedit() != null) {
            // The view is reinitialized before each new image, then asked to render again.
            ivImage.Initb();
            ivImage.setImage(gcapp.getBmpedit());
            ivImage.requestRender();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a save thread holds thread_flag.
        if (thread_flag) {
            return;
        }
        quit();
    }

    private void quit() {
        // Asks for confirmation only when gcapp reports edits. Otherwise it closes right away.
        if (gcapp.isEdited()) {
            showConfirmDialog();
        } else {
            finish();
        }
    }

    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    public interface FreshEditImageListener {
        void onFresh(String path);
    }

    /**
     * Kept in a static field, so it outlives this activity and stays set for later instances until
     * removeFreshEditImageListener clears it.
     */
    public static FreshEditImageListener mFreshEditImageListener;

    public static void setFreshEditImageListener(FreshEditImageListener listener) {
        mFreshEditImageListener = listener;
    }

    public static void removeFreshEditImageListener() {
        mFreshEditImageListener = null;
    }

    private void showConfirmDialog() {
        ConfirmDialog.getInstance(getSupportFragmentManager())
                .setTitleText(getString(R.string.pic_edit_quit_confirm))
                .setPositiveListener(getString(R.string.pic_edit_yes), new ConfirmDialog.PositiveListener() {
                    @Override
                    public void onClick(ConfirmDialog fragment) {
                        // Yes closes the dialog and the editor without saving. No only closes the
                        // dialog.
                        fragment.dismiss();
                        finish();
                        overridePendingTransition(R.anim.anim_fade_in_edit, R.anim.anim_bottom_out_edit);
                    }
                })
                .setNegativeListener(getString(R.string.pic_edit_no), new ConfirmDialog.NegativeListener() {
                    @Override
                    public void onClick(ConfirmDialog fragment) {
                        fragment.dismiss();
                    }
                })
                .show();
    }
}
