/*
 * Drives the settings, help and feedback screens under Robolectric. Each test reaches its screen
 * through the private helpers settings(), moreSettings() and feedback(), which chain on one
 * another from startToMain(true). Steps go through the inherited tap and follow helpers, and
 * asynchronous outcomes are awaited with waitFor before the test asserts on preferences, push
 * topics, files or the requests the test server recorded. The remaining private helpers are small
 * lookups shared by several tests: the confirmation dialog's OK, the search box, the WebView's
 * last URL and a TextView's text.
 */
package com.syvolin.mirrorlesscamera;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.AboutActivity;
import com.syvolin.mirrorlesscamera.activity.FaqActivity;
import com.syvolin.mirrorlesscamera.activity.FaqSearchActivity;
import com.syvolin.mirrorlesscamera.activity.FeedbackActivity;
import com.syvolin.mirrorlesscamera.activity.InternalWebActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.MoreSettingActivity;
import com.syvolin.mirrorlesscamera.activity.SettingAreaSelectActivity;
import com.syvolin.mirrorlesscamera.activity.SettingRawActivity;
import com.syvolin.mirrorlesscamera.activity.SettingResolutionActivity;
import com.syvolin.mirrorlesscamera.activity.SettingsActivity;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraFileDownloadHelper;
import com.syvolin.mirrorlesscamera.fragment.ConfirmDialog;
import com.syvolin.util.PreferenceHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help and support, each from the app's start: launcher → main → settings icon → ... */
public class SettingsTest extends AppTest {

    @Test
    public void regionSwitchLogsOutClearsDataAndResubscribesPush() {
        MoreSettingActivity more = moreSettings();
        // A user record is stored first so the logout can be observed: the region switch must
        // remove the USER_INFO key, which waitFor polls for after the confirmation.
        PreferenceHelper.getInstance().putString("USER_INFO", "{\"userId\":\"1\"}");
        tap(more.findViewById(R.id.setting_select_area));
        SettingAreaSelectActivity area = follow(more, SettingAreaSelectActivity.class);
        tap(area.findViewById(R.id.area_china_tv));
        // The area change takes effect only after the ConfirmDialog's OK, and confirm fails with
        // an assertion if no dialog is attached.
        confirm(area);
        waitFor("the logout", () -> !PreferenceHelper.getInstance().contains("USER_INFO"));
        assertFalse(AppEnvironment.isInternational());
        // The two topic checks together require the push subscription to move from "foreign" to
        // "china", not merely add the new topic.
        assertTrue(MiPushClient.getAllTopic(area).contains("china"));
        assertFalse(MiPushClient.getAllTopic(area).contains("foreign"));
        assertTrue(AppState.currentUser == null);
    }

    @Test
    public void resolutionAndFormatAreReadByTheAlbumDownload() {
        MoreSettingActivity more = moreSettings();
        tap(more.findViewById(R.id.rl_resolution_setting));
        tap(follow(more, SettingResolutionActivity.class).findViewById(R.id.setting_resolution_middle));
        tap(more.findViewById(R.id.rl_download_setting));
        tap(follow(more, SettingRawActivity.class).findViewById(R.id.raw_only));
        // The summary rows are asserted only after MoreSettingActivity is resumed by hand, because
        // the two picker screens opened above are never finished.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(more);   // back on it
        assertEquals(more.getString(R.string.settings_resolution_medium), text(more, R.id.setting_save_resolution_content));
        assertEquals(more.getString(R.string.setting_raw_only), text(more, R.id.setting_raw_and_jpg_content));

        // A RAW+JPG entry as the album would hand it over; with "RAW only" chosen above, addFiles
        // must rewrite its path from YIM10001.JPG to YIM10001.DNG and flag it as an original
        // download.
        AlbumFile shot = new AlbumFile();
        shot.fileType = AlbumFile.FileType.TYPE_RAW_N_JPG;
        shot.originalPath = "/DCIM/100MEDIA/YIM10001.JPG";
        shot.originalUrl = "http://camera/DCIM/100MEDIA/YIM10001.JPG";
        // The list is a mutable ArrayList, and the assertions read files.get(0) afterwards, so
        // they check whatever entry addFiles leaves at that position.
        List<AlbumFile> files = new ArrayList<>(Collections.singletonList(shot));
        CameraFileDownloadHelper.getInstance().addFiles(files);
        // clearAll empties the helper's queue at once; the assertions rely only on the changes
        // addFiles already made to the entry.
        CameraFileDownloadHelper.getInstance().clearAll();
        assertEquals("/DCIM/100MEDIA/YIM10001.DNG", files.get(0).originalPath);
        assertTrue(files.get(0).isOriginDownload);   // a RAW file is always taken whole
    }

    @Test
    public void pushSwitchPausesPush() {
        MoreSettingActivity more = moreSettings();
        // Each tap toggles the receive-messages switch. The preference check needs the key
        // actually written, because the getBoolean default of true would make a missing key read
        // as on.
        tap(more.findViewById(R.id.setting_receive_msg));
        assertFalse(MiPushClient.isReceiving());
        assertFalse(PreferenceHelper.getInstance().getBoolean("setting_message_switch", true));
        tap(more.findViewById(R.id.setting_receive_msg));
        assertTrue(MiPushClient.isReceiving());
    }

    @Test
    public void cacheIsCleared() throws IOException {
        // A 4096-byte file in the download directory makes the cache non-empty before the screen
        // opens, so the size text must differ from the zero-cache string.
        File cached = new File(AppEnvironment.downloadDir, "cached.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[4096]);
        MoreSettingActivity more = moreSettings();
        assertFalse(text(more, R.id.setting_cache_size).equals(more.getString(R.string.setting_zero_cache)));
        tap(more.findViewById(R.id.clear_cache_tv));
        confirm(more);
        // Clearing has to delete the file itself and also reset the label; both are asserted.
        assertFalse(cached.exists());
        assertEquals(more.getString(R.string.setting_zero_cache), text(more, R.id.setting_cache_size));
    }

    @Test
    public void faqIsListedAndSearched() throws IOException {
        SettingsActivity settings = settings();
        tap(settings.findViewById(R.id.setting_faq_tv));
        FaqActivity faq = follow(settings, FaqActivity.class);
        RecyclerView tiles = faq.findViewById(R.id.faq_content_rv);
        // getChildAt counts attached views only, so index 6 needs at least seven tiles laid out in
        // the test window.
        tap(tiles.getChildAt(6));   // firmware update
        InternalWebActivity page = follow(faq, InternalWebActivity.class);
        // The page is fetched directly from the URL the WebView was last told to load and checked
        // for the question's text, rather than read from the WebView.
        String html = new String(new java.net.URL(lastLoadedUrl(page)).openStream().readAllBytes(), "UTF-8");
        assertTrue(html, html.contains("How do I update the camera firmware?"));

        tap(faq.findViewById(R.id.faq_search_iv));
        FaqSearchActivity search = follow(faq, FaqSearchActivity.class);
        RecyclerView results = search.findViewById(R.id.faq_search_item_rv);
        // Before any query the search screen shows hot questions, expected to number four.
        waitFor("the hot questions", () -> results.getAdapter().getItemCount() == 4);

        // A matching query must leave exactly one result and keep the retry view hidden; the
        // non-matching query below must empty the list and show retry_view_rl instead.
        search("camera firmware", search);
        waitFor("a hit", () -> results.getAdapter().getItemCount() == 1);
        assertEquals("How do I update the camera firmware?", text(results.getChildAt(0), R.id.faq_search_item_tv));
        assertEquals(View.GONE, search.findViewById(R.id.retry_view_rl).getVisibility());

        search("tripod", search);
        waitFor("the no-hit view", () -> search.findViewById(R.id.retry_view_rl).getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void feedbackIsSentWithItsLog() {
        FeedbackActivity feedback = feedback();
        ((EditText) feedback.findViewById(R.id.feedback_content_et)).setText("Live view stutters");
        ((EditText) feedback.findViewById(R.id.feedback_phone_et)).setText("user@example.com");
        tap(feedback.findViewById(R.id.feedback_submit_tv));
        // Submitting sends two requests, the feedback and its log upload, so both recorded lists
        // must be non-empty before asserting.
        waitFor("the feedback and its log", () -> !server.feedback().isEmpty() && !server.logUploads().isEmpty());
        // The newest entry is read, so requests recorded earlier on the server do not affect the
        // result.
        Map<String, String> sent = server.feedback().get(server.feedback().size() - 1);
        assertEquals("Live view stutters", sent.get("content"));
        assertEquals("PUT", server.logUploads().get(server.logUploads().size() - 1).get("method"));
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        // Counting first lets the test prove that no request was added, whatever the server
        // already holds.
        int before = server.feedback().size();
        FeedbackActivity feedback = feedback();
        ((EditText) feedback.findViewById(R.id.feedback_phone_et)).setText("user@example.com");
        tap(feedback.findViewById(R.id.feedback_submit_tv));
        // Only the contact field is filled, so the submit must stop at the empty-content toast.
        assertEquals(feedback.getString(R.string.feedback_content_no_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.feedback().size());
    }

    @Test
    public void aboutShowsTheVersion() {
        MoreSettingActivity more = moreSettings();
        tap(more.findViewById(R.id.setting_about_tv));
        AboutActivity about = follow(more, AboutActivity.class);
        // The forum row's target is read from Robolectric's record of the next started activity,
        // so no browser is launched; only the URI host is compared.
        assertEquals("1.1.3_20161118", text(about, R.id.remote_version_tv));
        tap(about.findViewById(R.id.forum_tv));
        assertEquals("forum.example", shadowOf(about).getNextStartedActivity().getData().getHost());
    }

    /**
     * Opens the main screen and then settings through the toolbar icon; moreSettings and feedback
     * each go one screen deeper from here.
     */
    private static SettingsActivity settings() {
        MainActivity main = startToMain(true);
        tap(main.findViewById(R.id.imgSetting));
        return follow(main, SettingsActivity.class);
    }

    private static MoreSettingActivity moreSettings() {
        SettingsActivity settings = settings();
        tap(settings.findViewById(R.id.setting_more));
        return follow(settings, MoreSettingActivity.class);
    }

    private static FeedbackActivity feedback() {
        MoreSettingActivity more = moreSettings();
        tap(more.findViewById(R.id.setting_feedback_tv));
        return follow(more, FeedbackActivity.class);
    }

    /** The shown confirmation dialog's OK. */
    private static void confirm(FragmentActivity activity) {
        // Looked up by the class's simple name used as tag; a missing fragment or one without a
        // view fails the assertion, since the OK button cannot be reached.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.class.getSimpleName());
        assertTrue("no confirmation shown", dialog != null && dialog.getView() != null);
        tap(dialog.getView().findViewById(R.id.confirm_tv));
    }

    private static void search(String words, FaqSearchActivity search) {
        EditText box = search.findViewById(R.id.faq_search_et);
        box.setText(words);
        // The search is fired through the editor action with IME_ACTION_SEARCH, as the keyboard's
        // search key would, after the text is set.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String lastLoadedUrl(InternalWebActivity page) {
        return shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Depth-first walk of the view tree, returning the first WebView found or null when there is
     * none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static String text(Object from, int id) {
        // Accepts an Activity or a View, so RecyclerView rows can be read as well as whole
        // screens; any other argument fails the cast to View, as does a view that is not a
        // TextView.
        View v = from instanceof android.app.Activity ? ((android.app.Activity) from).findViewById(id) : ((View) from).findViewById(id);
        return String.valueOf(((TextView) v).getText());
    }
}
