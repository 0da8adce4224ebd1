/*
 * Hosts two album pages in a swipeable pager, the camera album at index 0 and the local album at
 * index 1. It forwards refresh, edit-mode, selection-mode, back and visibility calls to whichever
 * page currentFragment names. On a fresh start that is the camera page, and it changes on each
 * page selection. While resumed, the fragment listens to the download helper and keeps a download
 * bar visible only when files are queued and the phone is connected to the camera. Tapping the bar
 * opens the download activity.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.CameraDownloadActivity;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.widget.AlbumDownloadMenu;
import com.syvolin.mirrorlesscamera.widget.HackyViewPager;
import com.syvolin.util.Logger;

public class AlbumFragment extends BaseFragment implements AlbumDownloadMenu.OnMenuClickListener {
    private View rootView;
    /**
     * Both children are created in onCreate if absent, and onAttachFragment swaps in any instances
     * the child fragment manager attaches. The adapter hands out whatever these fields hold.
     */
    private CameraAlbumsFragment cameraAlbumsFragment;
    private LocalAlbumsFragment localAlbumsFragment;
    private HackyViewPager viewPager;
    private AlbumDownloadMenu downloadMenu;
    /**
     * The target of every forwarded call. It is null after a state restore until a page is
     * selected, so every use checks it first.
     */
    private AbstractAlbumsFragment currentFragment;
    /**
     * Optional; told which page was selected before currentFragment changes.
     */
    private AlbumPageListener pageListener;

    public void setPageListener(AlbumPageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Indices other than 0 and 1 are ignored, and the call does nothing before the view has been
     * created.
     */
    public void selectPage(int index) {
        switch (index) {
            case 0:
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case 1:
                if (viewPager != null) {
                    viewPager.setCurrentItem(1);
                }
                break;
        }
    }
    public void refreshLocalAlbums(){
        if( currentFragment!= null &&currentFragment instanceof LocalAlbumsFragment) {
            currentFragment.refreshList();
        }
    }
    public void refreshCurrent() {
        if( currentFragment!= null) {
            currentFragment.refresh();
        }
    }

    public void setEditMode(boolean isEditMode) {
        if( currentFragment!= null) {
            currentFragment.setEditMode(isEditMode);
        }
    }

    /**
     * Passed to the pager when it exists; before onCreateView the call has no effect.
     */
    public void setPagingLocked(boolean isLocked) {
        if (viewPager != null) {
            viewPager.setLocked(isLocked);
        }
    }

    public void setSelectionMode(boolean selectToSave, boolean hasFileSelected) {
        if( currentFragment!= null) {
            currentFragment.setSelectionMode(selectToSave, hasFileSelected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null checks keep any instance already assigned to the field instead of replacing it.
        if (cameraAlbumsFragment == null) {
            cameraAlbumsFragment = new CameraAlbumsFragment();
        }
        if (localAlbumsFragment == null) {
            localAlbumsFragment = new LocalAlbumsFragment();
        }
        // Only a fresh start picks a current page; after a restore currentFragment stays null
        // until the pager reports a selection.
        if (savedInstanceState == null) {
            cameraAlbumsFragment.setParentFragment(this);
            currentFragment = cameraAlbumsFragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused when the view is recreated, but the pager
        // adapter and download bar are wired up again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_album, container, false);
        }
        initViewPager();
        initDownloadBar();
        // Restores the page index written to "viewpager_pos" in onSaveInstanceState.
        if (savedInstanceState != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt("viewpager_pos"));
        }
        return rootView;
    }

    private void initDownloadBar() {
        downloadMenu = (AlbumDownloadMenu) rootView.findViewById(R.id.album_download_bar);
        downloadMenu.setMenuClickListener(this);
    }

    private void initViewPager() {
        // The check is true only when the pager is the same view object as on the last pass, which
        // happens because rootView is reused. This keeps the page listener from being added twice,
        // while the adapter is still replaced with one on the current child fragment manager.
        boolean listenerAdded = viewPager != null && viewPager == rootView.findViewById(R.id.view_pager);
        viewPager = (HackyViewPager) rootView.findViewById(R.id.view_pager);
        viewPager.setAdapter(new AlbumPagerAdapter(getChildFragmentManager()));
        if (!listenerAdded) viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // The listener is notified before the switch, then the newly current page gets
                // onPageShown.
                switch (position) {
                    case 0:
                        if (pageListener != null) {
                            pageListener.onCameraPageSelected();
                        }
                        currentFragment = cameraAlbumsFragment;
                        break;
                    case 1:
                        if (pageListener != null) {
                            pageListener.onLocalPageSelected();
                        }
                        currentFragment = localAlbumsFragment;
                        break;
                }
                if (currentFragment != null) {
                    currentFragment.onPageShown();

                }
            }
        });
    }


    /**
     * 图库下载监听器
     */
    private CameraFileDownloadHelper.DownloadListener albumChangeListener =
            new CameraFileDownloadHelper.DownloadListener() {

                // Progress is ignored; the bar only changes when a file is saved or updated.
                @Override
                public void onProgress(final double progress, final long item) {
                }

                @Override
                public void onFileSaved(AlbumFile item, AlbumFile newItem) {
                    // The bar is a view, so the update is posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlbumFragment.this.updateDownloadBar();
                        }
                    });
                }

                @Override
                public void onFileUpdated(AlbumFile item) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlbumFragment.this.updateDownloadBar();
                        }
                    });

                }

                @Override
                public void onPauseAll() {
                }
            };

    /**
     * The bar shows only when the download list is non-empty and the phone is connected to the
     * camera. For example, three queued files with no camera connection leave the bar hidden.
     */
    public void updateDownloadBar() {
        if (downloadMenu == null) {
            return;
        }
        if (CameraFileDownloadHelper.getInstance().getFileList().isEmpty() ||
                !CameraWifiManager.getInstance().isConnectedToCamera()) {
            downloadMenu.setVisibility(View.GONE);
        } else {
            downloadMenu.setVisibility(View.VISIBLE);
            downloadMenu.showDownloadStatus(CameraFileDownloadHelper.getInstance().getStatusCounts());
            downloadMenu.setDownloadImage(CameraFileDownloadHelper.getInstance().getCurrentOrFirstFile());
        }
    }
    @Override
    public void onDownloadMenuClicked() {
        StatisticHelper.trackCountEvent("category_album", "DownloadManagement");
        // Selection mode on the current page is cleared before the download screen opens.
        this.setSelectionMode(false, false);
        ActivityNavigator.launch(activity, CameraDownloadActivity.class);
    }

    /**
     * Returns the held child instances rather than creating new ones. Positions other than 0 and 1
     * fall back to the camera page, though getCount limits the pager to 2.
     */
    class AlbumPagerAdapter extends FragmentPagerAdapter {
        public AlbumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return cameraAlbumsFragment;
                case 1:
                    return localAlbumsFragment;
                default:
                    return cameraAlbumsFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // After the default handling, the page's view is also taken out of the container.
            super.destroyItem(container, position, object);
            container.removeView(((Fragment) object).getView());
        }
    }

    @Override
    public boolean handleBackPressed() {
        // With no current page (after a restore, until a page is selected) nothing is in
        // selection mode, so the press is left to the activity.
        if (currentFragment != null) {
            return currentFragment.handleBackPressed();
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so download events are handled only while
        // resumed. The immediate update picks up any changes made while paused.
        CameraFileDownloadHelper.getInstance().addListener(albumChangeListener);
        updateDownloadBar();

    }

    @Override
    public void onPause() {
        super.onPause();
        CameraFileDownloadHelper.getInstance().removeListener(albumChangeListener);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug("AlbumFragment", "---->>>---------albumfragment--------------" + isVisibleToUser);
        // Only a true hint is passed on, so the current page is told when it becomes visible but
        // never when it is hidden.
        if (isVisibleToUser && currentFragment != null) {
            currentFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView to reopen the same page.
        outState.putInt("viewpager_pos", viewPager.getCurrentItem());
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
         if (childFragment instanceof CameraAlbumsFragment) {
            cameraAlbumsFragment = (CameraAlbumsFragment) childFragment;
        }
        if (childFragment instanceof LocalAlbumsFragment) {
            localAlbumsFragment = (LocalAlbumsFragment) childFragment;
        }
    }

    public interface AlbumPageListener {
        public void onLocalPageSelected();

        public void onCameraPageSelected();
    }
}
