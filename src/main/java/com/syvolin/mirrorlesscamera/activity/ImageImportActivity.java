/*
 * Shows the device's album files as a four-column grid grouped under date headers, and lets the
 * user pick files to import. onCreate builds the action bar, the animations and the RecyclerView,
 * then checks storage permissions. With permission granted, loadAlbums refills the albumFiles list
 * shared with MApplication on a background thread, and onAlbumsLoaded rebuilds the adapter rows
 * from it on the UI thread. A tap opens a preview, or in multi-select mode toggles the file in the
 * adapter's path-keyed map. A long press or the select button enters that mode and slides in the
 * selection bar, and import appends the adapter's albums to the application's recent-album list
 * before finishing.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.AlbumSelectionAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;
import com.syvolin.mirrorlesscamera.permissions.PermissionRequest;
import com.syvolin.mirrorlesscamera.util.AlbumLoader;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.AlbumDateHeaderItem;
import com.syvolin.mirrorlesscamera.view.AlbumSelectItem;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.priberex.common.util.AsyncRunner;
import com.priberex.common.util.YSmoothScrollGridLayoutManager;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageImportActivity extends BaseActivity
        implements AlbumLoader.ThumbnailListener, FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener {

    private RecyclerView recyclerView;
    /**
     * Comes from MApplication.getRecentAlbums() in onCreate, so the files appended on import stay
     * reachable through the application object after this activity finishes.
     */
    private List<AlbumFile> selectedFiles;
    /**
     * Shared with MApplication and rewritten by loadAlbums on a worker thread; readers that
     * iterate it take the same lock, and openPreview uses a file's index in it.
     */
    private List<AlbumFile> albumFiles;
    private android.app.ActionBar actionBar5;
    private MultiStateView stateView;

    private GridLayoutManager layoutManager;
    private View normalView;
    private View albumSelectedView;
    private TextView titleTextView;
    private TextView rightTextView;
    private TextView selectTextView;
    private AlbumSelectionAdapter adapter;
    /**
     * Backing list handed to the adapter; groupAlbumFiles refills it with one AlbumSelectItem per
     * file, each linked to a date header object shared by files with the same label.
     */
    private List<eu.davidea.flexibleadapter.items.IFlexible> items = new ArrayList<>();
    private Animation showAnimation;
    private Animation hideAnimation;

    private AlbumLoader albumLoader;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_tv:
                    cancelSelection();
                    break;
                case R.id.right_tv:
                    // Import only proceeds when the adapter reports at least one album; with none,
                    // a toast is shown and the activity stays open.
                    if (adapter.getAllAlbums().size() > 0) {
                        selectedFiles.addAll(adapter.getAllAlbums());
                        finishWithAnimation();
                    } else {
                        ToastUtil.showShort(getString(R.string.album_select_something_title));
                    }
                    break;
                case R.id.import_select_tv:
                    // The negative position tells toggleSelection to only switch multi-select mode
                    // on, without selecting any row.
                    toggleSelection(-1);
                    break;
                case R.id.import_back_tv:
                    finishWithAnimation();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_import);
        setupActionBar();
        bindActionBarViews();
        loadAnimations();
        bindViews();
        setupRecyclerView();
        albumLoader = new AlbumLoader(activityContext);
        albumLoader.setListener(this);
        // Both lists must be assigned before checkPermissions, which may start loadAlbums and
        // always calls updateSelectVisibility, both of which read albumFiles.
        albumFiles = MApplication.getInstance().getAlbumFiles();
        selectedFiles = MApplication.getInstance().getRecentAlbums();
        // Called after the views exist, because it sets stateView's state and selectTextView's
        // visibility.
        checkPermissions();
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.import_recycler_view);
        stateView = (MultiStateView) findViewById(R.id.import_msv);
    }

    private void setupActionBar() {
        actionBar5 = getActionBar();
        // Without an action bar no custom view is set, and bindActionBarViews returns early,
        // leaving the bar's views null.
        if (actionBar5 != null) actionBar5.setCustomView(R.layout.action_bar_layout_import_activity);
    }

    private void bindActionBarViews() {
        if (actionBar5 == null) {
            return;
        }

        View customView = actionBar5.getCustomView();
        customView.findViewById(R.id.import_back_tv).setOnClickListener(clickListener);
        selectTextView = (TextView) customView.findViewById(R.id.import_select_tv);
        selectTextView.setOnClickListener(clickListener);
        albumSelectedView = customView.findViewById(R.id.action_bar_album_selected);
        normalView = customView.findViewById(R.id.action_bar_import_normal);
        titleTextView = (TextView) customView.findViewById(R.id.title_tv);
        customView.findViewById(R.id.left_tv).setOnClickListener(clickListener);
        rightTextView = (TextView) customView.findViewById(R.id.right_tv);
        rightTextView.setText(R.string.master_btn_import);
        selectTextView.setText(R.string.select);
        rightTextView.setOnClickListener(clickListener);
    }

    private void loadAnimations() {
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.import_recycler_view);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        adapter = new AlbumSelectionAdapter(items, this, findViewById(R.id.sticky_header_container1));
        adapter.setCheckEnabled(false);
        adapter.setAutoScrollOnExpand(false).setAutoCollapseOnExpand(false);
        adapter.setStickyHeaders(true);
        adapter.initialize();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (adapter != null) {
                    // Scroll state 0 is RecyclerView.SCROLL_STATE_IDLE, so select mode is on only
                    // while the list is at rest and off during any drag or fling.
                    adapter.setSelectMode(newState == 0);
                }
                // Pause image loading while scrolling, resume when idle
                if (newState == 0) {
                    Fresco.getImagePipeline().resume();
                } else {
                    Fresco.getImagePipeline().pause();
                }
            }
        });
    }

    /**
     * Four spans per row: load-more and date-header rows take all four, photo rows take one. For
     * example, a header followed by five photos lays out as one header row, a row of four photos
     * and a row holding one.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new YSmoothScrollGridLayoutManager(appContext, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Before the adapter exists, or for a position outside its range, every row is
                // treated as a single span.
                if (adapter == null) {
                    return 1;
                }
                if (position < 0 || position >= adapter.getItemCount()) {
                    return 1;
                }
                switch (adapter.getItemViewType(position)) {
                    case R.layout.item_load_more:
                    case R.layout.album_sticky_date_header:
                        return 4;
                    case R.layout.album_item_view:
                    default:
                        return 1;
                }
            }
        });
        return layoutManager;
    }

    /**
     * Acts only when the bar is hidden, so repeated calls do not restart the slide-in. The normal
     * bar is hidden only when the animation ends, so both bars stay visible while the selected bar
     * slides over it.
     */
    private void showSelectedBar() {
        if (albumSelectedView.getVisibility() == View.GONE) {
            albumSelectedView.setVisibility(View.VISIBLE);
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    normalView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            albumSelectedView.startAnimation(showAnimation);
        }
    }

    /**
     * Reverses showSelectedBar only when the bar is showing: the normal bar returns at once while
     * the selected bar animates out, and the import button's selected state is cleared.
     */
    public void hideSelectedBar() {
        if (albumSelectedView.getVisibility() == View.VISIBLE) {
            albumSelectedView.setVisibility(View.GONE);
            albumSelectedView.startAnimation(hideAnimation);
            normalView.setVisibility(View.VISIBLE);
            rightTextView.setSelected(false);
        }
    }

    /**
     * The title changes only in multi-select mode and is based on the size of the path map. For
     * example, three selected paths give the count-formatted string with 3, and zero paths give
     * the select-an-item prompt.
     */
    private void updateTitle() {
        int selectedCount = adapter.getAlbumsByPath().size();
        if (adapter.isMultiSelectMode()) {
            if (selectedCount > 0) {
                titleTextView.setText(getString(R.string.album_selected_count_title,
                        selectedCount));
            } else {
                titleTextView.setText(R.string.album_select_an_item);
            }
        }
    }

    /**
     * The annotation's request code matches the one passed to requestPermissions below.
     */
    @PermissionRequest(requestCode = 108)
    private void checkPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Both permissions are needed. With them, the view goes to state 3 and loading starts;
        // otherwise it goes to state 2 and permission is requested. updateSelectVisibility runs at
        // once, against whatever albumFiles holds before any load completes.
        if (EasyPermissions.hasPermissions(appContext, permissions)) {
            stateView.setViewState(3);
            loadAlbums();
        } else {
            stateView.setViewState(2);
            EasyPermissions.requestPermissions(this, "", 108, permissions);
        }
        updateSelectVisibility();
    }

    private void loadAlbums() {
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                // The loader is queried and its result copied into a new list before the lock is
                // taken, so the lock covers only the clear, refill and sort.
                List<AlbumFile> loaded = new ArrayList<AlbumFile>(albumLoader.getNonCameraAlbums());
                // Same lock as onAlbumsLoaded, so grouping never sees a half-refilled list.
                // Collections.sort orders by AlbumFile's natural ordering.
                synchronized (albumFiles) {
                    albumFiles.clear();
                    albumFiles.addAll(loaded);
                    Collections.sort(albumFiles);
                }
                // Adapter and view updates are posted back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAlbumsLoaded();
                        updateSelectVisibility();
                    }
                });
            }
        });
    }

    private void onAlbumsLoaded() {
        synchronized (albumFiles) {
            // Regrouping, the selection reset and the full refresh all happen under the lock, so
            // the rows match one consistent snapshot of albumFiles.
            groupAlbumFiles(albumFiles);
            if (adapter != null) {
                adapter.resetSelection();
                adapter.notifyDataSetChanged();
            }
            updateStateView();
        }
    }

    /**
     * Labels each file as today, yesterday or yyyy/MM/dd. The map makes every file with the same
     * label share one header object: the first file with a label creates the header, and later
     * ones reuse it. Row order follows albumFiles' sorted order.
     */
    private void groupAlbumFiles(List<AlbumFile> albumFiles) {
        items.clear();
        Map<String, AlbumDateHeaderItem> albumDateHeaderItems = new HashMap<>(albumFiles.size());
        for (AlbumFile file : albumFiles) {
            long time = file.createTime;
            // A 10-digit timestamp is in seconds
            if (String.valueOf(time).length() == 10) {
                time = time * 1000;
            }
            String date;
            if (DateUtils.isToday(time, null)) {
                date = getString(R.string.album_today);
            } else if (DateUtils.isYesterday(time, null)) {
                date = getString(R.string.album_yesterday);
            } else {
                date = DateUtils.formatDate("yyyy/MM/dd", time);
            }
            if (albumDateHeaderItems.containsKey(date)) {
                final AlbumDateHeaderItem dateHeaderItem = albumDateHeaderItems.get(date);
                AlbumSelectItem albumSelectItem = new AlbumSelectItem(file, dateHeaderItem);
                items.add(albumSelectItem);
            } else {
                final AlbumDateHeaderItem dateHeaderItem = new AlbumDateHeaderItem();
                dateHeaderItem.setDate(date);
                albumDateHeaderItems.put(date, dateHeaderItem);
                AlbumSelectItem albumSelectItem = new AlbumSelectItem(file, dateHeaderItem);
                items.add(albumSelectItem);
            }
        }
    }

    private void updateStateView() {
        // State 2 when there are no files, state 0 otherwise.
        stateView.setViewState(albumFiles.isEmpty() ? 2 : 0);
    }

    private void updateSelectVisibility() {
        selectTextView.setVisibility(albumFiles.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The refresh is posted with runOnUiThread, so it runs on the UI thread whichever thread the
     * loader calls back on; nothing happens before the adapter exists.
     */
    @Override
    public void onThumbnailsRefreshed() {
        if (adapter != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
    }

    @Override
    public boolean onItemClick(final int position) {
        // Clicks on date headers do nothing except refresh the title.
        if (adapter.getItemViewType(position) != R.layout.album_sticky_date_header) {
            final AlbumSelectItem albumSelectItem = (AlbumSelectItem) adapter.getItem(position);
            if (adapter.isMultiSelectMode()) {
                adapter.setSelectMode(false);
                toggleItemSelection(position, albumSelectItem);
            } else {
                openPreview(albumSelectItem.getAlbumFile());
            }
        }

        updateTitle();
        // Returns false, so FlexibleAdapter does not activate the item itself; selection is
        // tracked only in the path map.
        return false;
    }

    @Override
    public void onItemLongClick(int position) {
        toggleSelection(position);
    }

    /**
     * A negative position, from the select button, only turns multi-select on and redraws the
     * visible rows. A real position, from a long press, must be a photo row. The first long press
     * turns the mode on, selects that file and redraws every row, while later ones toggle the
     * pressed file. Every path that gets past the header check ends by showing the bar and
     * updating the title.
     */
    private void toggleSelection(int position) {
        if (position < 0) {
            if (!adapter.isMultiSelectMode()) {
                adapter.setSelectMode(true);
                adapter.setMultiSelectMode(true);
                refreshVisibleItems();
            }
        } else {
            if (adapter.getItemViewType(position) != R.layout.album_item_view) {
                return;
            }
            final AlbumSelectItem albumSelectItem = (AlbumSelectItem) adapter.getItem(position);
            if (!adapter.isMultiSelectMode()) {
                adapter.setSelectMode(true);
                adapter.setMultiSelectMode(true);
                adapter.getAlbumsByPath().put(albumSelectItem.getAlbumFile().originalPath,
                        albumSelectItem.getAlbumFile());
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            } else {
                adapter.setSelectMode(false);
                toggleItemSelection(position, albumSelectItem);
            }
        }

        showSelectedBar();
        updateTitle();
    }

    /**
     * Turns multi-select off and unchecks all rows before redrawing the visible range, so the
     * redrawn rows show the cleared state.
     */
    private void cancelSelection() {
        if (adapter != null) {
            adapter.setSelectMode(true);
            adapter.setMultiSelectMode(false);
        }
        // Clears every selected path and sets every IHeader item's checked state to false before the
        // visible rows and the bar are restored.
        setAllItemsSelected(false);
        refreshVisibleItems();
        hideSelectedBar();
    }

    /**
     * With true, every AlbumSelectItem is selected by path. With false, the map is cleared. Items
     * that are instances of IHeader get their checked state stored under their position.
     */
    private void setAllItemsSelected(boolean selected) {
        for (int position = 0; position < items.size(); position++) {
            eu.davidea.flexibleadapter.items.IFlexible item = items.get(position);
            if (item instanceof IHeader) {
                adapter.getCheckedStates().put(position, selected);
            } else {
                if (selected) {
                    final AlbumSelectItem albumSelectItem = (AlbumSelectItem) item;
                    adapter.getAlbumsByPath()
                            .put(albumSelectItem.getAlbumFile().originalPath, albumSelectItem.getAlbumFile());
                } else {
                    adapter.getAlbumsByPath().clear();
                }
            }
        }
    }

    /**
     * Only rows on screen are redrawn; off-screen rows pick up the new state when they are bound
     * on scrolling. For example, first 8 and last 19 visible gives notifyItemRangeChanged(8, 12).
     */
    private void refreshVisibleItems() {
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        adapter.notifyItemRangeChanged(start, end - start + 1);
    }

    /**
     * Selection is keyed by originalPath, so two files sharing a path share one entry and toggle
     * together.
     */
    private void toggleItemSelection(int position, AlbumSelectItem holder) {
        if (adapter.getAlbumsByPath().containsKey(holder.getAlbumFile().originalPath)) {
            adapter.getAlbumsByPath().remove(holder.getAlbumFile().originalPath);
        } else {
            adapter.getAlbumsByPath().put(holder.getAlbumFile().originalPath, holder.getAlbumFile());
        }
        adapter.notifyItemChanged(position);
    }

    private void openPreview(AlbumFile albumFile) {
        Intent intent = new Intent(activityContext, PhotoPreviewActivity.class);
        // The position is found with indexOf on albumFiles, which gives -1 if the file is not in
        // the list.
        intent.putExtra("photo_preview_position", albumFiles.indexOf(albumFile));
        intent.putExtra("photo_preview_local_id", albumFile.mediaId);
        intent.putExtra("photo_preview_data_from", "Import");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithAnimation();
    }

    private void finishWithAnimation() {
        finish();
        // Called right after finish() so that this activity's exit uses these two animations.
        overridePendingTransition(R.anim.zoom_fade_out, R.anim.right_out_anim);
    }
}
