/*
 * Shows the photos from the application's selected albums, with videos left out, in a swipeable
 * pager where tapping a page toggles whether that photo is picked for sharing, and keeps an
 * embedded share fragment and a title count in step with the picks. loadPhotos builds dataList and
 * the starting selection on a worker thread, then installs the adapter and refreshes on the UI
 * thread. Two collections hold the selection and are always changed together: selectedPaths, for
 * path lookups by the pages, and selectedList, the files themselves. Every change is followed by
 * refreshSelection and updateSelectAllText. The lists survive recreation through the
 * instance-state bundle rather than being reloaded.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.ImageCompressor;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.YiExifInterface;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.fragment.ShareFragment;
import com.syvolin.mirrorlesscamera.widget.HackyViewPager;
import com.priberex.common.util.AsyncRunner;

import java.util.ArrayList;
import java.util.List;

public class PhotoShareActivity extends BaseActivity {
    private ArrayList<String> selectedPaths;
    private ArrayList<AlbumFile> selectedList;
    private ArrayList<AlbumFile> dataList = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private ActionBar actionBar;
    private TextView selectAllView;
    private TextView titleView;
    private HackyViewPager viewPager;
    /**
     * Stays -1 until loadPhotos finds the first dataList entry that is also selected; if nothing
     * matches it is still -1 when passed to setCurrentItem.
     */
    private int currentIndex = -1;
    private ShareFragment shareFragment;

    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_tv:
                    finish();
                    break;

                case R.id.right_tv:
                    // Acts as a toggle: if even one photo is unpicked, everything is picked; if
                    // all are picked, all are cleared. With 3 of 5 picked, this calls
                    // selectAll(true).
                    selectAll(selectedList.size() != dataList.size());
                    updateSelectAllText();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_share);
        initActionBarLayout();
        initActionBarViews();

        layoutInflater = getLayoutInflater();
        viewPager = (HackyViewPager) findViewById(R.id.image_viewpager);
        // Asks the parent not to intercept touch events so horizontal swipes reach the pager.
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        // Leaves a 13dp gap between neighbouring pages.
        viewPager.setPageMargin(DisplayUtil.dpToPx(13.0F));
        // When there is saved state, onRestoreInstanceState brings the lists back, so loading runs
        // only on a fresh start.
        if (savedInstanceState == null) {
            loadPhotos();
        }
        // 容器上的触摸事件交给ViewPager处理
        findViewById(R.id.container_rl).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });
        // Work posted from loadPhotos runs on the UI thread only after onCreate returns, so
        // shareFragment is set before refreshSelection uses it.
        shareFragment = (ShareFragment) fragmentManager.findFragmentById(R.id.share_fragment);
    }

    private void loadPhotos() {
        showLoadingDialog();
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                MApplication application = (MApplication) getApplication();
                dataList.addAll(filterVideos(application.getSelectedAlbums()));
                // The caller passes the files to start out picked under the "selectedList" extra.
                ArrayList<AlbumFile> highlightFiles = getIntent().getParcelableArrayListExtra("selectedList");
                selectedList = filterVideos(highlightFiles);

                selectedPaths = new ArrayList<>(dataList.size());
                ArrayList<AlbumFile> tmpList = new ArrayList<>(selectedList.size());
                // 只保留数据列表中存在的已选文件，并定位到第一个已选文件
                for (AlbumFile album : dataList) {
                    for (AlbumFile selected : selectedList) {
                        if (album.originalPath.equals(selected.originalPath)) {
                            selectedPaths.add(album.originalPath);
                            tmpList.add(album);
                            if (currentIndex == -1) {
                                currentIndex = dataList.indexOf(album);
                            }
                        }
                    }
                }

                // Refilled in place so the list built by filterVideos above is reused.
                selectedList.clear();
                selectedList.addAll(tmpList);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setAdapter(new PhotoPagerAdapter());
                        viewPager.setCurrentItem(currentIndex);
                        refreshSelection();
                        updateSelectAllText();
                        dismissLoadingDialog();
                    }
                });
            }
        });
    }

    /**
     * Returns a new list of every non-video file in input order; the input list is not changed.
     */
    public static ArrayList<AlbumFile> filterVideos(List<AlbumFile> albums) {
        ArrayList<AlbumFile> imageFiles = new ArrayList<>();
        for (AlbumFile album : albums) {
            if (album.fileType != AlbumFile.FileType.TYPE_VIDEO) {
                imageFiles.add(album);
            }
        }
        return imageFiles;
    }

    /**
     * initActionBarViews reads the custom view set here, so the two must run in this order.
     */
    private void initActionBarLayout() {
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_share_activity);
        }
    }

    // 初始化actionbar中的按钮和标题
    private void initActionBarViews() {
        if (actionBar == null) {
            return;
        }
        View customView = actionBar.getCustomView();
        View leftView = customView.findViewById(R.id.left_tv);
        leftView.setOnClickListener(toolbarClickListener);

        selectAllView = (TextView) customView.findViewById(R.id.right_tv);
        selectAllView.setOnClickListener(toolbarClickListener);

        titleView = (TextView) customView.findViewById(R.id.title_tv);
    }

    /**
     * The label offers "unselect all" only when the counts are equal, which matches the toggle
     * rule in the toolbar listener.
     */
    private void updateSelectAllText() {
        selectAllView.setText(
                selectedList.size() == dataList.size() ? R.string.album_unselect_all : R.string.album_select_all);
    }

    /**
     * A page's checkbox is set only when the page is created, so the adapter is replaced to
     * rebuild every page with the new state, and the current position is restored afterwards.
     */
    private void selectAll(boolean on) {
        int currentItem = viewPager.getCurrentItem();
        selectedList.clear();
        if (on) {
            selectedList.addAll(dataList);
        }

        selectedPaths.clear();
        for (AlbumFile album : selectedList) {
            selectedPaths.add(album.originalPath);
        }
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(currentItem);
        refreshSelection();
    }

    /**
     * Sets the title to a prompt when nothing is picked, or to a count otherwise. It then hands
     * the fragment clones of the picks; for RAW files the clone's originalPath is replaced by
     * previewUrl, so the entries in selectedList keep their own paths.
     */
    private void refreshSelection() {
        if (selectedList.isEmpty()) {
            titleView.setText(R.string.album_select_something_title);
        } else {
            String selectedTitle = getString(R.string.album_select_count_title, selectedList.size());
            titleView.setText(selectedTitle);
        }

        ArrayList<AlbumFile> copyList = new ArrayList<>();
        for (AlbumFile album : selectedList) {
            AlbumFile tmp = (AlbumFile) album.clone();
            if (tmp.fileType == AlbumFile.FileType.TYPE_RAW_IMG) {
                tmp.originalPath = tmp.previewUrl;
            }
            copyList.add(tmp);
        }
        shareFragment.setSelectedFiles(copyList);
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the view is attached to the container a few lines below.
            View view = layoutInflater.inflate(R.layout.item_share_viewpager, null);
            final AlbumFile albumFile = dataList.get(position);
            final SimpleDraweeView sdv = (SimpleDraweeView) view.findViewById(R.id.sdv);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
            // Checked from selectedPaths at creation only; later taps flip the box directly.
            if (selectedPaths.contains(albumFile.originalPath)) {
                checkBox.setChecked(true);
            }

            sdv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap flips the box and moves the path into or out of both selection lists,
                    // so their sizes stay equal.
                    checkBox.setChecked(!checkBox.isChecked());
                    if (selectedPaths.contains(albumFile.originalPath)) {
                        selectedPaths.remove(albumFile.originalPath);
                        // Matches by path because selectedList can hold different instances from
                        // dataList, for example after both are restored from the bundle.
                        removeSelectedPath(albumFile.originalPath);
                    } else {
                        selectedPaths.add(albumFile.originalPath);
                        selectedList.add(albumFile);
                    }
                    refreshSelection();
                    updateSelectAllText();
                }
            });

            // RAW files are shown from previewUrl; every other type is shown from originalPath.
            String url = albumFile.fileType == AlbumFile.FileType.TYPE_RAW_IMG ? albumFile.previewUrl : albumFile.originalPath;
            showImage(Uri.parse(url), sdv, albumFile.exifInterface);
            container.addView(view);
            return view;
        }

        /**
         * Removes only the first entry whose originalPath equals path.
         */
        private void removeSelectedPath(String path) {
            for (int i = 0; i < selectedList.size(); ++i) {
                if (path.equals(selectedList.get(i).originalPath)) {
                    selectedList.remove(i);
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == object;
        }
    }

    /**
     * Sets the view's aspect ratio before loading so it can size its height. A 6000x4000 EXIF size
     * gives 1.5. If the EXIF data is missing or either side is 0, the size is read from the file
     * at the URI's path instead, with index 0 as width and index 1 as height.
     */
    private void showImage(Uri uri, SimpleDraweeView webImageSd, YiExifInterface exifInterface) {
        webImageSd.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (exifInterface == null || exifInterface.imageHeight == 0 || exifInterface.imageWidth == 0) {
            int[] imageSize = ImageCompressor.getInstance().getImageSize(uri.getPath());
            webImageSd.setAspectRatio((float) imageSize[0] / imageSize[1]);
        } else {
            webImageSd.setAspectRatio((float) exifInterface.imageWidth / exifInterface.imageHeight);
        }
        webImageSd.setImageURI(uri);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putStringArrayList("selectPositionList", selectedPaths);
        outState.putParcelableArrayList("dataList", dataList);
        outState.putParcelableArrayList("selectedList", selectedList);
        outState.putInt("currentItem", viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores all three lists from the bundle, then rebuilds the pager at the saved page and
        // refreshes the title, fragment and toolbar label, just as a fresh load does.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            selectedPaths = savedInstanceState.getStringArrayList("selectPositionList");
            dataList = savedInstanceState.getParcelableArrayList("dataList");
            selectedList = savedInstanceState.getParcelableArrayList("selectedList");
            int currentItem = savedInstanceState.getInt("currentItem");
            viewPager.setAdapter(new PhotoPagerAdapter());
            viewPager.setCurrentItem(currentItem);
            refreshSelection();
            updateSelectAllText();
        }
    }

}
