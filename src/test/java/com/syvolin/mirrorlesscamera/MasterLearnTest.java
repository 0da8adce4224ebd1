/*
 * Drives the shooting-template screens under Robolectric the way a user would. Each test starts at
 * the main screen through startToMain, taps views and follows the activities each tap starts. It
 * then polls with waitFor until the screens, the app's cache, the `server` records or the `camera`
 * file list reach the expected state. The private helpers are the shared route: logIn must run
 * before anything that reads AppState.currentUser, download goes through openTemplate, and
 * joinCamera must come before any screen that talks to the camera. The static user and camera
 * state is reset after each test.
 */
package com.syvolin.mirrorlesscamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.CameraMasterLearnActivity;
import com.syvolin.mirrorlesscamera.activity.CameraMasterLearnDetailActivity;
import com.syvolin.mirrorlesscamera.activity.CameraStatusActivity;
import com.syvolin.mirrorlesscamera.activity.LoginActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.MasterLearnDetailActivity;
import com.syvolin.mirrorlesscamera.activity.MyLocalMasterLearnCanUploadActivity;
import com.syvolin.mirrorlesscamera.activity.MyMasterLearnActivity;
import com.syvolin.mirrorlesscamera.activity.SettingsActivity;
import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.mirrorlesscamera.fragment.DeleteConfirmDialog;
import com.syvolin.mirrorlesscamera.fragment.MasterLearnFragment;
import com.syvolin.mirrorlesscamera.fragment.PaymentSelectFragment;
import com.syvolin.mirrorlesscamera.http.server.ServerUtils;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.mirrorlesscamera.widget.ProgressButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shooting templates ("master learn"): the home tab's list, a template's detail, its download into
 * my templates, deleting it there, sending it to the camera and deleting it from the camera, and the
 * buy attempt of a paid template (Alipay answers unpaid). The user logs in through the Xiaomi login
 * that the my-templates button of a guest leads to (the China region shows it).
 */
public class MasterLearnTest extends AppTest {
    /**
     * SSID written into the bound camera and also used for the phone's Wi-Fi in joinCamera, so the
     * two always agree.
     */
    private static final String CAMERA_SSID = "M1_STANDIN";

    /**
     * Runs after every test, whether it passed or failed, so the next test starts as a guest with
     * no camera bound.
     */
    @After
    public void appStateBack() throws InterruptedException {
        // Background work a screen started ends inside its own test, not in the next one's.
        waitFor("background work done", () -> true);
        // The sleep gives worker threads time to post their results, and idling the main looper
        // then runs those posts inside this test.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The app's singletons outlive a test: no user and no bound camera for the next one.
        AppState.currentUser = null;
        CameraManager.getInstance().clearCameraInfo();
    }

    /**
     * Tapping the template tab loads the list. More than one row is the sign the load has landed,
     * and the first three titles must appear in this order.
     */
    @Test
    public void homeTabListsTheTemplates() {
        MainActivity main = startToMain(false);
        tap(main.findViewById(R.id.tvMasterGuide));
        RecyclerView list = templateList(main);
        waitFor("templates listed", () -> list.getAdapter().getItemCount() > 1);
        assertEquals(List.of("Window light portrait", "Golden hour field", "City lines"), titles(list, R.id.title_tv, 3));
    }

    /**
     * The first load fills CameraDataCache's front pages. The refresh then fails, and the row
     * count must be unchanged, so the cached rows are not added a second time.
     */
    @Test
    public void aFailedRefreshShowsEachCachedTemplateOnce() throws Exception {
        MainActivity main = startToMain(false);
        tap(main.findViewById(R.id.tvMasterGuide));
        RecyclerView list = templateList(main);
        waitFor("templates listed and cached", () -> list.getAdapter().getItemCount() > 1
                && CameraDataCache.getFrontPages() != null && !CameraDataCache.getFrontPages().isEmpty());
        int shown = list.getAdapter().getItemCount();
        System.setProperty("server.base.url", "http://127.0.0.1:9");   // the server cannot be reached
        pull(((View) list.getParent()).findViewById(R.id.swipeRefreshLayout));
        waitFor("the no-network notice", () -> main.getString(R.string.toast_no_network).equals(ShadowToast.getTextOfLatestToast()));
        // The toast can show before the cache read on its own thread has posted back. The sleep
        // and idle let that read finish before the count is compared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();   // the cache read's result
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    /**
     * The description matching is the sign the detail has loaded. The parameter fields are then
     * compared as shown, and a free template the user has not downloaded offers the download
     * label.
     */
    @Test
    public void aFreeTemplateOpensWithItsParameters() {
        MainActivity main = startToMain(false);
        MasterLearnDetailActivity detail = openTemplate(main, "Golden hour field");
        waitFor("detail loaded", () -> "Low sun behind the subject.".equals(text(detail, R.id.desc_tv)));
        assertEquals("8", text(detail, R.id.tv_fNumber));
        assertEquals("100", text(detail, R.id.tv_iso));
        assertEquals("12-40mm F2.8", text(detail, R.id.tv_lens_model));
        assertEquals("1/500", text(detail, R.id.tv_exposure));
        assertEquals(detail.getString(R.string.master_state_download_now), buttonText(detail));
    }

    /**
     * Needs a logged-in user because the saved file, the cache row and the server record are all
     * keyed by the user id.
     */
    @Test
    public void aFreeTemplateIsDownloaded() {
        MainActivity main = startToMain(false);
        logIn(main);
        download(main, "City lines");
        String userId = AppState.currentUser.userId;
        // The expected file sits in AppEnvironment.masterLearnDir under a name that begins with
        // the user id and an underscore.
        File file = new File(AppEnvironment.masterLearnDir, userId + "_1ML00103.JPG");
        assertTrue("template file saved", file.length() > 0);
        Map<String, String> row = savedTemplate(userId, "103");
        assertNotNull("template in the database", row);
        // The stored value carries six characters before the path. Stripping them and resolving
        // both sides to absolute paths compares the files, not how each path was written.
        assertEquals(file.getAbsolutePath(), new File(row.get("master_learn_file").substring(6)).getAbsolutePath());
        // The server has recorded this template for the user, and no other.
        assertEquals(List.of("103"), server.myPics(userId));
    }

    /**
     * A template downloaded on the detail screen appears as the single row of my templates, shown
     * under its name.
     */
    @Test
    public void aDownloadedTemplateIsInMyTemplates() throws Exception {
        MainActivity main = startToMain(false);
        logIn(main);
        download(main, "Golden hour field");
        MyMasterLearnActivity mine = myTemplates(main);
        RecyclerView list = mine.findViewById(R.id.recyclerView);
        waitFor("my templates listed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Golden hour field"), titles(list, R.id.file_name_tv, 1));

        // A pull syncs the list with the server's /myPic/list (signed with the user's token).
        pull(mine.findViewById(R.id.swipeRefreshLayout));
        // The sync-success toast marks the end of the pull. The list must still hold just the one
        // template afterwards.
        waitFor("synced", () -> mine.getString(R.string.master_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Golden hour field"), titles(list, R.id.file_name_tv, 1));
    }

    /**
     * A long press starts selection, del_tv opens the confirm dialog, and confirm deletes. The
     * wait covers both the list and the server because the server call finishes on its own
     * schedule.
     */
    @Test
    public void aTemplateIsDeletedFromMyTemplates() {
        MainActivity main = startToMain(false);
        logIn(main);
        download(main, "Window light portrait");
        MyMasterLearnActivity mine = myTemplates(main);
        RecyclerView list = mine.findViewById(R.id.recyclerView);
        waitFor("my templates listed", () -> list.getAdapter().getItemCount() == 1);
        String userId = AppState.currentUser.userId;
        // Same naming as in aFreeTemplateIsDownloaded: user id, underscore, then the template's
        // file name.
        File file = new File(AppEnvironment.masterLearnDir, userId + "_1ML00101.JPG");
        assertTrue(file.exists());
        assertEquals(List.of("101"), server.myPics(userId));

        assertTrue(holder(list, 0).itemView.performLongClick());
        tap(mine.findViewById(R.id.del_tv));
        tap(dialog(mine, DeleteConfirmDialog.class).getView().findViewById(R.id.confirm_tv));
        waitFor("template deleted", () -> list.getAdapter().getItemCount() == 0 && server.myPics(userId).isEmpty());
        // After the delete, the cache row and the file on disk are gone as well.
        assertNull(savedTemplate(userId, "101"));
        assertFalse(file.exists());
    }

    /**
     * Two templates are deleted while the server address leads nowhere, so each delete happens
     * only on the phone. The server keeps both until the next pull sends the pending deletes.
     */
    @Test
    public void deletesMadeOfflineAreAllSentAtTheNextRefresh() throws Exception {
        MainActivity main = startToMain(false);
        logIn(main);
        download(main, "Window light portrait");
        download(main, "Night bridge");
        MyMasterLearnActivity mine = myTemplates(main);
        RecyclerView list = mine.findViewById(R.id.recyclerView);
        waitFor("my templates listed", () -> list.getAdapter().getItemCount() == 2);
        String userId = AppState.currentUser.userId;
        // The server is out of reach for both deletes: nothing listens on the address set here.
        String serverUrl = System.getProperty(AppEnvironment.SERVER_BASE_URL_PROPERTY);
        System.setProperty(AppEnvironment.SERVER_BASE_URL_PROPERTY, "http://127.0.0.1:9");
        try {
            // left is the row count expected after each delete: 1 after the first, then 0. Row 0
            // is deleted each time because the list closes up.
            for (int left = 1; left >= 0; left--) {
                // A lambda may only read an effectively final local, so the loop variable is
                // copied.
                int count = left;
                assertTrue(holder(list, 0).itemView.performLongClick());
                tap(mine.findViewById(R.id.del_tv));
                tap(dialog(mine, DeleteConfirmDialog.class).getView().findViewById(R.id.confirm_tv));
                waitFor("deleted on the phone", () -> list.getAdapter().getItemCount() == count);
            }
        } finally {
            System.setProperty(AppEnvironment.SERVER_BASE_URL_PROPERTY, serverUrl);
        }
        // Both template ids are still on the server, since neither delete reached it.
        assertEquals(2, server.myPics(userId).size());
        pull(mine.findViewById(R.id.swipeRefreshLayout));
        waitFor("both deletes on the server", () -> server.myPics(userId).isEmpty());
    }

    /**
     * A logged-in user with nothing downloaded: the picker must settle on view state 2, which the
     * wait names the empty state.
     */
    @Test
    public void theUploadPickerWithNoTemplatesShowsItsEmptyState() throws Exception {
        MainActivity main = startToMain(false);
        logIn(main);
        MyLocalMasterLearnCanUploadActivity picker = Robolectric.buildActivity(MyLocalMasterLearnCanUploadActivity.class).setup().get();
        MultiStateView state = picker.findViewById(R.id.msv);
        waitFor("the empty state", () -> state.getViewState() == 2);
        // The list's load has ended: the state stays empty.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, state.getViewState());
    }

    /**
     * Uploading needs a downloaded template and a joined camera. Tapping upload_tv leads to the
     * camera's template list screen.
     */
    @Test
    public void aTemplateIsUploadedToTheCamera() throws Exception {
        MainActivity main = startToMain(false);
        logIn(main);
        download(main, "Night bridge");
        MyMasterLearnActivity mine = myTemplates(main);
        RecyclerView list = mine.findViewById(R.id.recyclerView);
        waitFor("my templates listed", () -> list.getAdapter().getItemCount() == 1);
        joinCamera();

        assertTrue(holder(list, 0).itemView.performLongClick());
        tap(mine.findViewById(R.id.upload_tv));
        CameraMasterLearnActivity onCamera = follow(mine, CameraMasterLearnActivity.class);
        RecyclerView cameraList = onCamera.findViewById(R.id.recyclerView);
        // The wait ends only when the camera lists the uploaded file and the screen shows as many
        // rows as the camera reports, so the screen has reloaded after the upload.
        waitFor("template on the camera", () -> cameraTemplates().contains("/MISC/TEMPLATE/1ML00104.JPG")
                && cameraList.getAdapter().getItemCount() == cameraTemplates().size());
        assertEquals(onCamera.getString(R.string.master_upload_success), ShadowToast.getTextOfLatestToast());

        // Opened on the camera, it shows the values its file carries (the server's "Night bridge").
        tap(holder(cameraList, cameraTemplates().indexOf("/MISC/TEMPLATE/1ML00104.JPG")).itemView);
        CameraMasterLearnDetailActivity detail = follow(onCamera, CameraMasterLearnDetailActivity.class);
        // tv_fNumber reading F11 is the sign the answer has arrived. The other fields are compared
        // once it has.
        waitFor("GetMLFileInfo's answer", () -> "F11".equals(text(detail, R.id.tv_fNumber)));
        assertEquals(detail.getString(R.string.master_exposure_manual), text(detail, R.id.tv_mode));
        assertEquals("8s", text(detail, R.id.tv_exposure));
        assertEquals("12-40mm F2.8", text(detail, R.id.tv_lens_model));
        assertEquals("Night", text(detail, R.id.tv_module));
    }

    /**
     * Reaches the camera's template list through settings, binding and camera status, without
     * logging in; only the joined camera is set up.
     */
    @Test
    public void aTemplateIsDeletedFromTheCamera() throws Exception {
        MainActivity main = startToMain(false);
        joinCamera();
        tap(main.findViewById(R.id.imgSetting));
        SettingsActivity settings = follow(main, SettingsActivity.class);
        tap(settings.findViewById(R.id.setting_binding_tv));
        CameraStatusActivity status = follow(settings, CameraStatusActivity.class);
        tap(status.findViewById(R.id.manage_master_learn_tv));
        CameraMasterLearnActivity onCamera = follow(status, CameraMasterLearnActivity.class);
        RecyclerView list = onCamera.findViewById(R.id.recyclerView);
        // The camera's list is read first, so the screen's row count can be checked against it. It
        // must not be empty, or there would be nothing to delete.
        List<String> before = cameraTemplates();
        waitFor("camera templates listed", () -> list.getAdapter().getItemCount() == before.size() && before.size() > 0);

        assertTrue(holder(list, 0).itemView.performLongClick());
        tap(onCamera.findViewById(R.id.del_tv));
        tap(dialog(onCamera, DeleteConfirmDialog.class).getView().findViewById(R.id.confirm_tv));
        waitFor("template deleted from the camera", () -> list.getAdapter().getItemCount() == before.size() - 1);
        // Removing the first path from before gives the expected list, so row 0 on screen must be
        // the camera's first file.
        List<String> after = new ArrayList<>(before);
        after.remove(0);
        assertEquals(after, cameraTemplates());
    }

    @Test
    public void aPaidTemplateStaysLockedWhenAlipayAnswersUnpaid() throws Exception {
        MainActivity main = startToMain(false);
        logIn(main);
        // The home list leaves paid templates out (picType "1"): the detail screen is started as
        // the list starts it, with the paid template's list entry.
        String entry = paidListEntry();
        // The two extras are what the list passes to the detail screen: the entry's JSON and the
        // simple name of the list fragment as the screen it came from.
        Intent intent = new Intent(main, MasterLearnDetailActivity.class)
                .putExtra("key_masterlearn", entry).putExtra("come_from", MasterLearnFragment.class.getSimpleName());
        MasterLearnDetailActivity detail = Robolectric.buildActivity(MasterLearnDetailActivity.class, intent).setup().get();
        String buy = detail.getString(R.string.master_state_buy_now);
        // A paid template the user does not own offers the buy label.
        waitFor("buy offered", () -> buy.equals(buttonText(detail)));

        tap(detail.findViewById(R.id.progress_btn));
        // The payment dialog is found among the detail's fragments once it has a view.
        PaymentSelectFragment pay = dialog(detail, PaymentSelectFragment.class);
        tap(pay.getView().findViewById(R.id.alipay_rl));
        tap(pay.getView().findViewById(R.id.pay_now_btn));
        waitFor("Alipay answered", () -> detail.getString(R.string.pay_fail).equals(ShadowToast.getTextOfLatestToast()));
        String userId = AppState.currentUser.userId;
        // Exactly one order for this user and template id 108 reached the server, so the attempt
        // placed one order and no more.
        assertEquals(1, server.payOrders().stream().filter(o -> userId.equals(o.get("userId")) && "108".equals(o.get("productId"))).count());
        // Nothing else changed: the button still offers to buy, there is no cache row and the
        // server lists nothing for the user.
        assertEquals(buy, buttonText(detail));
        assertNull(savedTemplate(userId, "108"));
        assertTrue(server.myPics(userId).isEmpty());
    }

    /**
     * A server record of the paid template, made without a purchase, must not bring it into my
     * templates on this phone.
     */
    @Test
    public void aPaidTemplateNotBoughtStaysOutOfMyTemplates() {
        MainActivity main = startToMain(false);
        logIn(main);
        // Another phone of the same user asks to record the paid template, signed as the app signs.
        String userId = AppState.currentUser.userId;
        // LinkedHashMap keeps the parameters in the order they are put in when they are passed to
        // signParams.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("picId", "108");
        params.put("userId", userId);
        get(server.baseUrl() + "/templatepic/download?picId=108&userId=" + userId + "&sign="
                + URLEncoder.encode(ServerUtils.signParams(params), StandardCharsets.UTF_8));
        MultiStateView state = myTemplates(main).findViewById(R.id.msv);
        // Opening my templates syncs with the server. State 2, the empty state, shows that no row
        // was made from the record of 108.
        waitFor("my templates synced, empty", () -> state.getViewState() == 2);
        // No file was saved for it either.
        assertFalse(new File(AppEnvironment.masterLearnDir, userId + "_1ML00108.JPG").exists());
    }

    // ---- the user's way through the app

    /** The my-templates button of a guest leads to login; the Xiaomi login returns to my templates. */
    private static void logIn(MainActivity main) {
        tap(main.findViewById(R.id.imgMasterPlate));
        LoginActivity login = follow(main, LoginActivity.class);
        tap(login.findViewById(R.id.login_btn));
        // The wait needs both a user to be set and the login screen to be finishing.
        waitFor("login", () -> AppState.currentUser != null && login.isFinishing());
        // main's result callback is called by hand with RESULT_CANCELED. The my-templates screen
        // this opens is then closed, so each caller is back on main.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
        follow(main, MyMasterLearnActivity.class).finish();
    }

    /** The home tab's template list, opened on the template of the given name. */
    private static MasterLearnDetailActivity openTemplate(MainActivity main, String name) {
        tap(main.findViewById(R.id.tvMasterGuide));
        RecyclerView list = templateList(main);
        waitFor("templates listed", () -> list.getAdapter().getItemCount() > 1);
        // Each row is read through holder, which scrolls it into view, so a template below the
        // visible area is found too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holder(list, i);
            if (name.contentEquals(((TextView) holder.itemView.findViewById(R.id.title_tv)).getText())) {
                tap(holder.itemView);
                return follow(main, MasterLearnDetailActivity.class);
            }
        }
        // Reached only when no row carries the name.
        throw new AssertionError("no template " + name + " listed");
    }

    /** Opens the template and taps its download button until it offers to use it. */
    private static MasterLearnDetailActivity download(MainActivity main, String name) {
        MasterLearnDetailActivity detail = openTemplate(main, name);
        String download = detail.getString(R.string.master_state_download_now);
        // The title must also be filled, so the tap lands on a fully loaded detail.
        waitFor("detail loaded", () -> download.equals(buttonText(detail)) && !text(detail, R.id.title_tv).isEmpty());
        tap(detail.findViewById(R.id.progress_btn));
        String use = detail.getString(R.string.master_state_use_now);
        // The label turning to the use-now text is the sign the download has finished.
        waitFor("template downloaded", () -> use.equals(buttonText(detail)));
        // Finishing the detail returns to main for the caller's next step.
        detail.finish();
        return detail;
    }

    /** The my-templates button of a logged-in user. */
    private static MyMasterLearnActivity myTemplates(MainActivity main) {
        // For a logged-in user, the same button that sends a guest to login opens my templates.
        tap(main.findViewById(R.id.imgMasterPlate));
        return follow(main, MyMasterLearnActivity.class);
    }

    /**
     * The state a joined camera leaves: bound (saved as the BLE binding saves it), its Wi-Fi on
     * and the phone on the camera's network (the camera address setting points at the stand-in).
     */
    private static void joinCamera() {
        // Fills the shared CameraBean as a binding would, with the bind time set to now.
        CameraBean bean = CameraManager.getInstance().getCameraBean();
        bean.setToken("standin-bind-token");
        bean.setMac("00:11:22:33:44:55");
        bean.setBleName("M1_STANDIN_BLE");
        bean.setBindTime(System.currentTimeMillis());
        bean.setWifiSsid(CAMERA_SSID);
        bean.setWifiPwd("12345678");
        // Puts the phone on the camera's Wi-Fi by its SSID.
        phoneOnWifi(CAMERA_SSID, -1);
    }

    /**
     * A finger pulls the list down and lets go. The spinner's settle animation, whose end calls the
     * refresh listener, does not run under Robolectric: the listener is called as that end calls it.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is the layout's private listener field, read by reflection.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    // ---- reading the screens and the stand-ins

    private static RecyclerView templateList(MainActivity main) {
        // The template list sits in a fragment nested one level under one of main's fragments. The
        // first MasterLearnFragment found supplies the RecyclerView.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof MasterLearnFragment) return page.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no template list on the home tab");
    }

    /** The list's row at the position, scrolled into view. */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Scroll, then measure and lay out at the current size. Without that layout pass,
        // findViewHolderForAdapterPosition has no holder for a row that was off screen.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " shown", holder);
        return holder;
    }

    /**
     * Reads the texts of the first count rows through holder, so count must not exceed the
     * adapter's size or holder's assertion fails.
     */
    private static List<String> titles(RecyclerView list, int titleId, int count) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(((TextView) holder(list, i).itemView.findViewById(titleId)).getText().toString());
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String buttonText(Activity detail) {
        // String.valueOf turns getCurrentText's CharSequence into a String, and a null into
        // "null".
        return String.valueOf(((ProgressButton) detail.findViewById(R.id.progress_btn)).getCurrentText());
    }

    /**
     * Returns the first fragment of the type that has a view, so one that is added but not yet
     * shown is passed over.
     */
    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * A null row list counts as empty. String.valueOf turns a missing picId into "null", so equals
     * never sees null.
     */
    private static Map<String, String> savedTemplate(String userId, String picId) {
        List<Map<String, String>> rows = CameraDataCache.getMasterLearnItems(userId);
        for (Map<String, String> row : rows == null ? Collections.<Map<String, String>>emptyList() : rows) {
            if (picId.equals(String.valueOf(row.get("picId")))) return row;
        }
        return null;
    }

    /** The camera stand-in's template paths, as its GetMLFileList answers. */
    private static List<String> cameraTemplates() {
        // Sends the GetMLFileList command as URL-encoded JSON in the data parameter and collects
        // each entry's path in the order given.
        String reply = get(camera.baseUrl() + "/?data=" + URLEncoder.encode("{\"command\":\"GetMLFileList\"}", StandardCharsets.UTF_8));
        List<String> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("data")) {
            out.add(e.getAsJsonObject().get("path").getAsString());
        }
        return out;
    }

    /** The paid template's entry as the server's template list gives it. */
    private static String paidListEntry() {
        // Reads the server list from 0 to 100 and returns the first entry whose picType is "1", as
        // raw JSON, the form the detail screen's extra takes.
        String reply = get(server.baseUrl() + "/templatepic/list?begin=0&end=100");
        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("data")) {
            if ("1".equals(e.getAsJsonObject().get("picType").getAsString())) return e.toString();
        }
        throw new AssertionError("the server lists no paid template");
    }

    private static String get(String url) {
        // The \A delimiter makes the Scanner return the whole body as one token. An empty body
        // gives an empty string.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            // Any failure to reach or read the URL fails the test.
            throw new AssertionError(e);
        }
    }
}
