/*
 * Shows a paged grid of share targets and sends the album files given through setSelectedFiles to
 * the target the user taps. A tap goes through targetClickListener to shareToTarget, which checks
 * per-target file limits and installed apps, may first offer to drop the camera Wi-Fi connection,
 * and then calls compressAndShare. That method runs ImageCompressor and passes its output to
 * shareMultipleFiles or shareSingleFile. These hand off to a ShareSDK platform (whose result comes
 * back through this fragment's PlatformActionListener methods), to the Facebook ShareDialog, or to
 * an Android chooser intent. The isSharing flag is shared by all these steps to block a second
 * share while one is in progress; failures, ShareSDK results, intent launches and onResume clear
 * it.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.activity.PhotoPreviewActivity;
import com.syvolin.mirrorlesscamera.activity.PhotoShareActivity;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.bean.ShareBean;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.util.AppInstallChecker;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.ImageCompressor;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.ShareItem;
import com.syvolin.mirrorlesscamera.widget.HackyViewPager;
import com.syvolin.mirrorlesscamera.widget.IndicatorView;
import com.syvolin.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分享Fragment
 */
public class ShareFragment extends BaseFragment implements PlatformActionListener {

        /**
         * Used as the link only when shareCustomContent is true, and only by the ShareSDK branches
         * of shareSingleFile.
         */
        private String shareUrl = "http://www.camera-shop.example/weidan.html";

        /**
         * When true, single-file ShareSDK shares also carry shareTitle, shareText and shareUrl.
         * When false, only the image or video path is sent.
         */
        private boolean shareCustomContent = false;

        /**
         * Each ShareItem calls this with its own target code. The fragment's implementation,
         * targetClickListener, forwards that code to shareToTarget.
         */
        public interface OnShareTargetListener {
            void onTargetSelected(int target);
        }

        /**
         * Holds the target code, icon and label for each entry, in display order. The list is
         * rebuilt on every onCreateView.
         */
        List<ShareBean> shareBeans = new ArrayList<>();
        /**
         * Must be set before the user taps a target, because shareToTarget and compressAndShare
         * read it directly.
         */
        private ArrayList<AlbumFile> selectedFiles;
        /**
         * Holds one view per bean, plus blank filler items that bring the count up to a multiple
         * of four.
         */
        private List<ShareItem> shareItemViews = new ArrayList<>(shareBeans.size());
        /**
         * Holds one horizontal row of four items for each pager page. It is allocated in
         * initItemViews and filled in initPages.
         */
        private List<LinearLayout> pageLayouts;
        private HackyViewPager viewPager;

        private boolean isSharing = false; //正处于分享时，防止多次点击
        private SharePagerAdapter pagerAdapter;

        /**
         * Stays null when the fragment manager was unusable at share time, which is why the
         * compressor callbacks null-check it.
         */
        private ProgressDialog progressDialog = null;

        /**
         * Besides the custom-content branches, shareTitle is also the chooser title in every
         * intent helper.
         */
        private String shareText;
        private String shareTitle;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The lists are cleared first because onCreateView can run again on the same instance;
            // without clearing, every item would be added twice.
            View view = inflater.inflate(R.layout.share_layout, null);
            shareBeans.clear();
            shareItemViews.clear();
            // The order matters: items are built from beans, and pages are built from items and
            // fill the pageLayouts list that initItemViews allocates.
            initShareBeans();
            initItemViews();
            initPages();

            viewPager = (HackyViewPager) view.findViewById(R.id.target_vp);
            pagerAdapter = new SharePagerAdapter();
            viewPager.setAdapter(pagerAdapter);

            // The indicator follows the pager, so it shows one dot per page in pageLayouts.
            IndicatorView indicatorView = (IndicatorView) view.findViewById(R.id.indicator);
            indicatorView.setDotMargin(DisplayUtil.dpToPx(10));
            indicatorView.setViewPager(viewPager);
            indicatorView.setVisibility(View.VISIBLE);
            return view;
        }


    /**
     * Stores the caller's list reference. The checks and the compression both read it later, when
     * a target is tapped.
     */
    public void setSelectedFiles(ArrayList<AlbumFile> files) {
        this.selectedFiles = files;
    }

        /**
         * 检测分享是否超限，调用ShareSDK进行实际分享
         *
         * @param target 分享目标
         */
        private void shareToTarget(final int target) {
            // Taps are dropped while an earlier share is still in progress.
            if (isSharing) {
                return;
            }
            // The overall cap of 100 files applies before any per-target check.
            if (selectedFiles.size() > 100) {
                ToastUtil.showShort(activity.getString(R.string.album_share_max_warn));
                return;
            }
            // The flag is set before the checks, so each rejecting branch below must clear it
            // again before returning.
            isSharing = true;
            // Targets 4 and 9 have no case and go straight to the share step. Target 2 shares
            // target 1's install check and then adds its own limit. For example, 10 files pass for
            // target 1 but are rejected for target 2.
            switch (target) {
                case 1: //微信
                case 2: //朋友圈
                    if (!AppInstallChecker.isAppInstalled(activity, "com.tencent.mm")) {
                        ToastUtil.showShort(activity.getString(R.string.album_app_no_wechat));
                        isSharing = false;
                        return;
                    }

                    //判断微信朋友圈是否超限
                    if ((target == 2)
                            && selectedFiles.size() > 9) {
                        ToastUtil.showShort(activity.getString(R.string.album_weichat_share_max_warn));
                        isSharing = false;
                        return;
                    }
                    break;
                case 3: //QQ
                    if (!AppInstallChecker.isAppInstalled(activity, "com.tencent.mobileqq")) {
                        ToastUtil.showShort(activity.getString(R.string.album_app_no_qq));
                        isSharing = false;
                        return;
                    }
                    break;
                // This case has no install check. Its share item is only listed when the package
                // is installed (see initShareBeans).
                case 5: //判断微博分享是否超限
                    if ((target == 5)
                            && selectedFiles.size() > 9) {
                        ToastUtil.showShort(activity.getString(R.string.album_sina_share_max_warn));
                        isSharing = false;
                        return;
                    }
                    break;
                // Only a single file is allowed here, since shareMultipleFiles has no branch for
                // this target.
                case 6: //米聊
                    if ((target == 6)
                            && selectedFiles.size() > 1) {
                        ToastUtil.showShort(activity.getString(R.string.album_share_images_not_support_to_mitalk));
                        isSharing = false;
                        return;
                    }
                    break;
                // Allows at most 6 files, after the install check.
                case 7: //Facebook
                    if (!AppInstallChecker.isAppInstalled(activity,
                            "com.facebook.katana")) {
                        ToastUtil.showShort(activity.getString(R.string.album_app_no_facebook));
                        isSharing = false;
                        return;
                    }
                    //判断facebook是否超限
                    if ((target == 7)
                            && selectedFiles.size() > 6) {
                        ToastUtil.showShort(activity.getString(R.string.album_facebook_share_max_warn));
                        isSharing = false;
                        return;
                    }
                    break;
                // Allows exactly one file, after the install check. shareMultipleFiles has no
                // branch for this target either.
                case 8: //Instagram
                    if (!AppInstallChecker.isAppInstalled(activity,
                            "com.instagram.android")) {
                        ToastUtil.showShort(activity.getString(R.string.album_app_no_instagram));
                        isSharing = false;
                        return;
                    }
                    //判断instagram是否超限
                    if ((target == 8)
                            && selectedFiles.size() > 1) {
                        ToastUtil.showShort(
                                activity.getString(R.string.album_share_images_not_support_to_instagram));
                        isSharing = false;
                        return;
                    }
                    break;
            }

            // With an empty selection, the user gets a prompt and the flag is cleared.
            if (selectedFiles != null && selectedFiles.size() > 0) {
                // Leaves share mode in the hosting preview activity before the share starts.
                if (getActivity() != null && getActivity() instanceof PhotoPreviewActivity) {
                    ((PhotoPreviewActivity) getActivity()).exitShareMode();
                }

                // While connected to the camera, sharing waits for the disconnect dialog. Both a
                // successful and a failed network switch continue to compressAndShare. Keeping the
                // connection abandons the share, and onConfirmDisconnect does nothing, so the flag
                // stays set until one of the other callbacks runs.
                if (CameraWifiManager.getInstance().isConnectedToCamera()) { //正连接相机wifi时，先弹出断开连接的dialog
                    CameraWifiManager.getInstance().showDisconnectDialog(activity, new CameraWifiManager.DisconnectCallback() {
                        @Override
                        public void onConfirmDisconnect() {
                        }

                        @Override
                        public void onSwitchSucceeded() {
                            compressAndShare(target);
                        }

                        @Override
                        public void onSwitchFailed() {
                            compressAndShare(target);
                        }

                        @Override
                        public void onKeepConnection() {
                            isSharing = false;
                        }
                    });
                    // Returns here so that compressAndShare is not also started right away,
                    // outside the dialog callbacks.
                    return;
                }

                compressAndShare(target);
            } else {
                ToastUtil.showShort(activity.getString(R.string.album_select_something_title));
                isSharing = false;
            }
        }

    /**
     * 压缩后分享
     *
     * @param target 分享目标
     */
    private void compressAndShare(final int target) {
        // Source files keep the order of selectedFiles. Each File is built from originalPath with
        // its first six characters dropped.
        List<File> sourceFiles = new ArrayList<>(selectedFiles.size());

        for (AlbumFile fileInfo : selectedFiles) {
            sourceFiles.add(new File(fileInfo.originalPath.substring(6)));
        }

        // The progress dialog is shown only when the fragment manager is alive and the fragment is
        // attached. Otherwise compression runs with no progress UI.
        if (getFragmentManager() != null && !getFragmentManager().isDestroyed() && !isDetached()) {
            progressDialog = ProgressDialog.newInstance(getFragmentManager());
            progressDialog.setTitle(getString(R.string.album_images_preparing));
            progressDialog.setProgressListener(new ProgressDialog.ProgressListener() {
                @Override
                public void onCancelled() {
                    // Cancelling the dialog stops the compressor, whose own onCancelled then
                    // clears isSharing.
                    ImageCompressor.getInstance().cancel();
                }

                @Override
                public void onDismissed() {
                }
            });
            progressDialog.showAllowingStateLoss();
        }

        // Compressed copies are written to a share_compress folder under the external cache
        // directory. The callbacks are set before start() runs the job.
        ImageCompressor.getInstance()
                .setOutputDir(getContext().getExternalCacheDir().getAbsolutePath()+File.separator+"share_compress")
                .setSourceFiles(sourceFiles)
                .setCallback(new ImageCompressor.CompressCallback() {
                    @Override
                    public void onFinished(List<File> files) {
                        Logger.debug("ShareFragment","-----分享的图片数量------>>"+files.size());
                        if (null != progressDialog) {
                            progressDialog.dismissAndRemove();
                        }
                        // Dispatches on the output count. More than one file goes to the
                        // multi-file path. Exactly one goes to the single-file path, with the type
                        // taken from the first selected file. With zero output nothing is shared,
                        // and isSharing stays set until onResume.
                        if (files.size() > 1) {
                            shareMultipleFiles(target, files);
                        } else if (files.size() == 1) {
                            File file = files.get(0);
                            AlbumFile fileInfo = selectedFiles.get(0);
                            shareSingleFile(target, fileInfo.fileType, file.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A compression error ends the share: it shows a failure message, clears
                        // the flag and closes the dialog.
                        ToastUtil.showShort(getString(R.string.album_share_fail));
                        isSharing = false;
                        if (null != progressDialog) {
                            progressDialog.dismissAndRemove();
                        }
                    }

                    @Override
                    public void onProgress(int progress, int max) {
                        // The dialog's max is updated on every tick, so the bar follows the
                        // compressor's current total.
                        if (null != progressDialog) {
                            progressDialog.setMax(max);
                            progressDialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Runs after a cancel from the progress dialog, making the targets
                        // tappable again.
                        isSharing = false;
                    }
                }).start();
    }


        /**
         * 分享多张图片
         *
         * @param target 目标
         */
        private void shareMultipleFiles(int target, List<File> files) {
            // Targets 1 to 5 and 9 send a multi-image intent. Target 7 goes through the Facebook
            // SDK. Targets 6 and 8 never arrive here, because shareToTarget limits them to one
            // file.
            switch (target) {
                case 4: //QQ空间
                    shareImagesToApp("com.qzone",
                            "com.qzonex.module.operation.ui.QZonePublishMoodActivity", files);
                    break;
                case 1: //微信
                    shareImagesToApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", files);
                    break;
                case 3: //QQ
                    shareImagesToApp("com.tencent.mobileqq",
                            "com.tencent.mobileqq.activity.JumpActivity", files);
                    break;
                case 2: //朋友圈
                    shareImagesToApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", files);
                    break;
                case 5: //微博
                    // A null class name makes shareImagesToApp restrict the intent by package
                    // only.
                    shareImagesToApp("com.sina.weibo", null, files);
                    break;
                case 7: //Facebook
                    // Each file is fully decoded into a Bitmap in memory before it is added to the
                    // media content.
                    ShareMediaContent.Builder mediaContentBuilder = new ShareMediaContent.Builder();
                    for (File file : files) {
                        Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        SharePhoto photo = new SharePhoto.Builder().setBitmap(tempBitmap).build();
                        mediaContentBuilder.addMedium(photo);
                    }
                    // This path does not clear isSharing itself; onResume clears it once the user
                    // comes back.
                    new ShareDialog(activity).show(mediaContentBuilder.build());
                    break;
                case 9: //更多
                    shareImagesToAnyApp(files);
                    break;
            }
        }

    /**
     * 分享单张图片
     *
     * @param target 分享目标
     * @param path 图片路径
     */
    private void shareSingleFile(int target, AlbumFile.FileType fileType, String path) {
        // Targets 1 to 5 go through ShareSDK platforms with this fragment as the listener. Target
        // 7 uses the Facebook dialog, and targets 6, 8 and 9 use intents. Every target except 6
        // and 9 records a statistics event first.
        Platform.ShareParams shareParams;
        switch (target) {
            case 4: //QQ空间
                StatisticHelper.trackCountEventWithParameter("category_album",
                        "ShareTarget",
                        "Target", "Qzone");
                shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_IMAGE);
                // Here the link is set with setTitleUrl, while the WeChat branches use setUrl.
                if (shareCustomContent) {
                    shareParams.setTitle(shareTitle);
                    shareParams.setText(shareText);
                    shareParams.setTitleUrl(shareUrl);
                }
                shareParams.setImagePath(path);
                Platform youmengQZone = ShareSDK.getPlatform(QZone.NAME);
                youmengQZone.setPlatformActionListener(this);
                youmengQZone.share(shareParams);
                break;
            case 1: //微信
                StatisticHelper.trackCountEventWithParameter("category_album",
                        "ShareTarget",
                        "Target", "Wechat");
                shareParams = new Platform.ShareParams();
                // A video uses share type 6 with the file path passed through setUrl. A file type
                // other than video or normal image leaves the share type and path unset.
                if (fileType == AlbumFile.FileType.TYPE_VIDEO) {
                    shareParams.setShareType(6);
                    shareParams.setUrl(path);
                } else if (fileType == AlbumFile.FileType.TYPE_NORMAL_IMG) {
                    shareParams.setShareType(Platform.SHARE_IMAGE);
                    shareParams.setImagePath(path);
                }
                if (shareCustomContent) {
                    shareParams.setTitle(shareTitle);
                    shareParams.setText(shareText);
                    // With custom content on, this setUrl replaces the video path set above.
                    shareParams.setUrl(shareUrl);
                }
                Platform youmWeChat = ShareSDK.getPlatform(Wechat.NAME);
                youmWeChat.setPlatformActionListener(this);
                youmWeChat.share(shareParams);
                break;
            case 3: //QQ
                StatisticHelper.trackCountEventWithParameter("category_album",
                        "ShareTarget",
                        "Target", "QQ");
                shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_IMAGE);
                if (shareCustomContent) {
                    shareParams.setTitle(shareTitle);
                    shareParams.setText(shareText);
                    shareParams.setTitleUrl(shareUrl);
                }
                shareParams.setImagePath(path);
                Platform youmengQQ = ShareSDK.getPlatform(QQ.NAME);
                youmengQQ.setPlatformActionListener(this);
                youmengQQ.share(shareParams);
                break;
            case 2: //朋友圈
                StatisticHelper.trackCountEventWithParameter("category_album",
                        "ShareTarget",
                        "Target", "Moments");
                shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_IMAGE);
                if (shareCustomContent) {
                    shareParams.setTitle(shareTitle);
                    shareParams.setText(shareText);
                    shareParams.setUrl(shareUrl);
                }
                shareParams.setImagePath(path);
                Platform youmengWeChatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                youmengWeChatMoments.setPlatformActionListener(this);
                youmengWeChatMoments.share(shareParams);
                break;
            case 5: //微博
                StatisticHelper.trackCountEventWithParameter("category_album",
                        "ShareTarget",
                        "Target", "Weibo");
                shareParams = new Platform.ShareParams();
                shareParams.setShareType(Platform.SHARE_IMAGE);
                if (shareCustomContent) {
                    // This branch adds only the text; no title or link is set.
                    shareParams.setText(shareText);
                }
                shareParams.setImagePath(path);
                Platform mSinaPlatform = ShareSDK.getPlatform(SinaWeibo.NAME);
                mSinaPlatform.setPlatformActionListener(this);
                mSinaPlatform.share(shareParams);
                break;
            case 6: //米聊
                shareSingleImageToApp("com.xiaomi.channel", "file://" + path);
                break;
            case 7: //Facebook
                StatisticHelper.trackCountEventWithParameter("category_album",
                        "ShareTarget",
                        "Target", "Facebook");
                Bitmap tempBitmap = BitmapFactory.decodeFile(path);
                SharePhoto photo = new SharePhoto.Builder().setBitmap(tempBitmap).build();
                ShareMediaContent content = new ShareMediaContent.Builder().addMedium(photo).build();
                // Unlike the multi-file branch, this uses the static ShareDialog.show with the
                // activity.
                ShareDialog.show(activity, content);
                break;
            case 8: //Instagram
                StatisticHelper.trackCountEventWithParameter("category_album",
                        "ShareTarget",
                        "Target", "Instagram");
                shareSingleImageToApp("com.instagram.android", "file://" + path);
                break;
            case 9: //更多
                shareSingleImage("file://" + path);
                break;
        }
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
        // ShareSDK's completion, error and cancel callbacks each show a message and clear
        // isSharing, so the next tap is accepted.
        ToastUtil.postShort(activity.getString(R.string.album_share_success));
        isSharing = false;
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        ToastUtil.postShort(activity.getString(R.string.album_share_fail));
        Logger.debug("分享失败","--->"+throwable.getMessage());
        isSharing = false;
    }

    @Override
    public void onCancel(Platform platform, int i) {
        ToastUtil.postShort(activity.getString(R.string.album_share_cancel));
        isSharing = false;
    }


        /**
         * 分享多张图片到指定App
         *
         * @param packageName 目标App包名
         * @param clsName 目标Activity类名，为null时只指定包名
         * @param paths 图片文件
         */
        private void shareImagesToApp(String packageName, String clsName, List<File> paths) {
            // When the fragment is not attached, nothing is launched and isSharing stays set until
            // onResume.
            if (!isAdded()) {
                return;
            }
            ArrayList<Uri> fileUris = new ArrayList<Uri>(paths.size());
            for (File path : paths) {
                Uri photoUri = Uri.parse("file://" + path.getAbsolutePath());
                fileUris.add(photoUri);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            // With a null class name, setPackage lets the system choose the matching activity
            // inside that package. Otherwise the intent names an explicit component.
            if (clsName == null) {
                intent.setPackage(packageName);
            } else {
                ComponentName cn = new ComponentName(packageName, clsName);
                intent.setComponent(cn);
            }
            Intent wrapperIntent = Intent.createChooser(intent, shareTitle);
            startActivity(wrapperIntent);
            // The flag is cleared as soon as the chooser starts; no result from the other app is
            // awaited.
            isSharing = false;

            // When hosted by PhotoShareActivity, that activity closes after handing the files off.
            if (getActivity() instanceof PhotoShareActivity) {
                getActivity().finish();
            }
        }

        /**
         * Works like shareImagesToApp but sets no package or component, so the chooser lists every
         * app that accepts multiple images.
         */
        private void shareImagesToAnyApp(List<File> paths) {
            if (!isAdded()) {
                return;
            }

            ArrayList<Uri> fileUris = new ArrayList<Uri>(paths.size());
            for (File path : paths) {
                Uri photoUri = Uri.parse("file://" + path.getAbsolutePath());
                fileUris.add(photoUri);
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

            Intent wrapperIntent = Intent.createChooser(intent, shareTitle);
            startActivity(wrapperIntent);
            isSharing = false;
            if (getActivity() instanceof PhotoShareActivity) {
                getActivity().finish();
            }
        }

        /**
         * 分享单张图片
         *
         * @param path 图片Uri
         */
        private void shareSingleImage(String path) {
            if (!isAdded()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            Uri photoUri = Uri.parse(path);
            intent.putExtra(Intent.EXTRA_STREAM, photoUri);
            Intent wrapperIntent = Intent.createChooser(intent, shareTitle);
            startActivity(wrapperIntent);
            isSharing = false;
            if (getActivity() instanceof PhotoShareActivity) {
                getActivity().finish();
            }
        }

        /**
         * 分享单张图片到指定App
         *
         * @param packageName 目标App包名
         * @param path 图片Uri
         */
        private void shareSingleImageToApp(String packageName, String path) {
            if (!isAdded()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            Uri photoUri = Uri.parse(path);
            intent.putExtra(Intent.EXTRA_STREAM, photoUri);
            intent.setPackage(packageName);
            Intent wrapperIntent = Intent.createChooser(intent, shareTitle);
            startActivity(wrapperIntent);
            isSharing = false;
            if (getActivity() instanceof PhotoShareActivity) {
                getActivity().finish();
            }
        }

    /**
     * Resolves the colour resource for each item and then refreshes the pager. This can only be
     * called after onCreateView, which creates pagerAdapter.
     */
    public void updateTextColor(int colorId) {
        for (ShareItem item : shareItemViews) {
            item.setItemTextColor(ContextCompat.getColor(getContext(), colorId));
        }
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        isSharing = false; //重新启动分享界面后，把是否正在分享的按钮重新置false，保证能够正常点击按钮进行分享
    }

    /**
     * Returning false leaves back-press handling to the caller.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Serves the prebuilt rows in pageLayouts instead of creating views. instantiateItem attaches
     * the existing row and returns it as the key, so isViewFromObject can compare by identity, and
     * destroyItem only detaches it.
     */
    private class SharePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageLayouts.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout page = pageLayouts.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    /**
     * The international build lists four fixed targets. The other build lists three fixed targets,
     * plus targets 5, 4 and 6 when their packages are installed. Target 9 is always last, so the
     * international list always has 5 entries and the other build 4 to 7.
     */
    private void initShareBeans() {
        if (AppEnvironment.isInternational()) { //国际版排序
            shareBeans.add(new ShareBean(7, R.drawable.photo_share_facebook, R.string.album_share_facebook));
            shareBeans.add(new ShareBean(8, R.drawable.photo_share_instagram, R.string.album_share_instagram));
            shareBeans.add(new ShareBean(1, R.drawable.photo_share_wechat, R.string.album_share_wechat));
            shareBeans.add(new ShareBean(2, R.drawable.photo_share_friends, R.string.album_share_friend));
        } else { //中国版排序
            shareBeans.add(new ShareBean(1, R.drawable.photo_share_wechat, R.string.album_share_wechat));
            shareBeans.add(new ShareBean(2, R.drawable.photo_share_friends, R.string.album_share_friend));
            shareBeans.add(new ShareBean(3, R.drawable.photo_share_qq, R.string.album_share_qq));

            if (getContext() != null && AppInstallChecker.isAppInstalled(getContext(), "com.sina.weibo")) {
                shareBeans.add(new ShareBean(5, R.drawable.photo_share_sina, R.string.album_share_weibo));
            }
            if (getContext() != null && AppInstallChecker.isAppInstalled(getContext(), "com.qzone")) {
                shareBeans.add(new ShareBean(4, R.drawable.photo_share_qqzone, R.string.album_share_qzone));
            }
            if (getContext() != null && AppInstallChecker.isAppInstalled(getContext(), "com.xiaomi.channel")) {
                shareBeans.add(new ShareBean(6, R.drawable.photo_share_mitalk, R.string.album_share_mitalk));
            }
        }
        shareBeans.add(new ShareBean(9, R.drawable.photo_share_more, R.string.album_share_more));
    }

    private void initItemViews() {
        for (ShareBean bean : shareBeans) {
            shareItemViews.add(new ShareItem(getContext(),
                    bean.shareTarget,
                    bean.imgId,
                    bean.strId,
                    targetClickListener));
        }

        // 补齐空白项，使每页正好4个
        if (shareItemViews.size() % 4 != 0) {
            int mod = shareItemViews.size() % 4;
            for (int i = 0; i < 4 - mod; i++) {
                // Filler items use target code 0 and a null listener.
                shareItemViews.add(new ShareItem(getContext(), 0,
                        R.drawable.photo_share_mitalk,
                        R.string.album_share_mitalk,
                        null));
            }
        }
        // Only sets the list's capacity to the page count; initPages adds the rows.
        pageLayouts = new ArrayList<>(shareItemViews.size() / 4);
    }

    private void initPages() {
        // Page i holds items (i-1)*4 through i*4-1. For example, page 2 takes indices 4 to 7.
        for (int i = 1; i <= shareItemViews.size() / 4; i++) {
            LinearLayout pageLayout = createPageLayout();
            for (int j = (i - 1) * 4; j < i * 4; j++) {
                pageLayout.addView(shareItemViews.get(j));
            }
            pageLayouts.add(pageLayout);
        }
    }

    /**
     * Each row fills the pager page, with 25dp side padding and centred items.
     */
    private LinearLayout createPageLayout() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(DisplayUtil.dpToPx(25), 0, DisplayUtil.dpToPx(25), 0);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return linearLayout;
    }

    /**
     * A field initializer, so it already exists when onCreateView passes it to every real
     * ShareItem in initItemViews.
     */
    private OnShareTargetListener targetClickListener = new OnShareTargetListener() {
        @Override
        public void onTargetSelected(int shareTarget) {
            shareToTarget(shareTarget);
        }
    };
}
