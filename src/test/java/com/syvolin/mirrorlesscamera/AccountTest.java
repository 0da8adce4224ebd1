/*
 * Drives the account screens through Robolectric: each test starts from the launcher via
 * AppTest.startToMain and reaches screens by tapping their entries and building the activity each
 * tap started. A sign-in is checked in three places: AppState.currentUser, the JSON saved under
 * USER_INFO, and the name on the settings screen after it resumes. The message tests read what the
 * app fetched from the test server. The push tests call PushServer.notify and click and check
 * NOTIFICATION_FLAG, the screen opened and the MiPush topics.
 */
package com.syvolin.mirrorlesscamera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.login.FacebookLoginAnswer;
import com.syvolin.mirrorlesscamera.activity.FirmwareUpdateActivity;
import com.syvolin.mirrorlesscamera.activity.InternalWebActivity;
import com.syvolin.mirrorlesscamera.activity.LoginActivity;
import com.syvolin.mirrorlesscamera.activity.LoginFacebookActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.MoreSettingActivity;
import com.syvolin.mirrorlesscamera.activity.MyMessageActivity;
import com.syvolin.mirrorlesscamera.activity.SettingAreaSelectActivity;
import com.syvolin.mirrorlesscamera.activity.SettingsActivity;
import com.syvolin.mirrorlesscamera.activity.UserProfileActivity;
import com.syvolin.mirrorlesscamera.bean.User;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.standin.push.PushServer;
import com.syvolin.util.PreferenceHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in (Xiaomi account, WeChat, Facebook), the profile, signing out, the message list, and
 * push messages with the push switch and region topics.
 */
public class AccountTest extends AppTest {
    /**
     * A signed-in user in the JSON form the app saves under USER_INFO; the empty userImg gives the
     * profile no picture.
     */
    private static final String SAVED_USER = "{\"userId\":\"10007777\",\"userCode\":\"xm_10007777\",\"userName\":\"Saved user\","
            + "\"sex\":\"0\",\"userImg\":\"\",\"token\":\"t\",\"macKey\":\"m\"}";

    /** A new process starts signed out (the signed-in user is kept in a static field). */
    @Before
    public void signedOut() {
        // Cleared before each test as well as in AppTest's cleanup, so each test starts with no
        // user in memory.
        AppState.currentUser = null;
    }

    @Test
    public void signInWithXiaomiAccountAgainIsTheSameUser() {
        // false takes the China choice on a first run's intro. The Facebook tests pass true and
        // reach LoginFacebookActivity instead of LoginActivity.
        SettingsActivity settings = settings(startToMain(false));
        xiaomiSignIn(settings);
        assertSignedIn(settings, "Xiaomi user ");
        // Kept to compare with the user after signing out and in again.
        String userId = AppState.currentUser.userId;
        MoreSettingActivity more = open(settings, R.id.setting_more, MoreSettingActivity.class);
        tap(more.findViewById(R.id.logout_btn));
        // Signing out asks for confirmation in a dialog, which is confirmed here.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_tv));
        xiaomiSignIn(settings);   // the phone's same Xiaomi account, with a new token
        // Only the id is compared, since the token differs on the second sign-in.
        assertEquals(userId, AppState.currentUser.userId);
    }

    @Test
    public void signInWithWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // A package with this name is installed in Robolectric's package manager before the app
        // starts, so the WeChat sign-in runs with it present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        SettingsActivity settings = settings(startToMain(false));
        LoginActivity login = open(settings, R.id.profile_ll, LoginActivity.class);
        tap(login.findViewById(R.id.wechat_login_btn));
        // The login screen finishes itself when sign-in completes; waitFor runs the main looper
        // while background work goes on.
        waitFor("the sign-in", login::isFinishing);
        assertSignedIn(settings, "WeChat user ");
    }

    @Test
    public void signInWithFacebook() {
        SettingsActivity settings = settings(startToMain(true));
        LoginFacebookActivity login = open(settings, R.id.profile_ll, LoginFacebookActivity.class);
        tap(login.findViewById(R.id.facebook_login_btn));
        // The intent LoginFacebookActivity started for a result; its extras carry the login
        // request that FacebookLoginAnswer turns into a token result.
        Intent facebook = facebookScreen(login);
        // Delivers a signed-in result with token fb-token-1 and user id 4711 to the login screen's
        // onActivityResult.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, FacebookLoginAnswer.signedIn(facebook, "fb-token-1", "4711"));
        waitFor("the sign-in", login::isFinishing);
        assertSignedIn(settings, "Facebook user ");
    }

    @Test
    public void facebookSignInCancelled() {
        SettingsActivity settings = settings(startToMain(true));
        LoginFacebookActivity login = open(settings, R.id.profile_ll, LoginFacebookActivity.class);
        tap(login.findViewById(R.id.facebook_login_btn));
        shadowOf(login).receiveResult(facebookScreen(login), Activity.RESULT_CANCELED, null);   // the user backs out
        // Runs posted main-thread work so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        // The login screen stays open for another try, and nobody is signed in.
        assertFalse(login.isFinishing());
        assertNull(AppState.currentUser);
    }

    @Test
    public void profileShowsTheNameAndTheDefaultAvatar() {
        // Saved before the app starts, so the app starts with this user signed in.
        PreferenceHelper.getInstance().putString("USER_INFO", SAVED_USER);
        SettingsActivity settings = settings(startToMain(false));
        UserProfileActivity profile = open(settings, R.id.profile_ll, UserProfileActivity.class);
        assertEquals("Saved user", ((TextView) profile.findViewById(R.id.user_name_tv)).getText().toString());
        // No picture: the default avatar, named by its pinned id.
        String avatar = "res://" + profile.getPackageName() + "/2131165593";
        // Resolves the id in the URI back to its resource entry name, so the test fails if the
        // pinned id no longer names the default avatar.
        assertEquals("ic_default_user_avatar", profile.getResources().getResourceEntryName(Integer.parseInt(Uri.parse(avatar).getLastPathSegment())));
        SimpleDraweeView portrait = profile.findViewById(R.id.user_portrait_iv);
        // Passes only if the controller's text contains the avatar URI; on failure the message
        // prints that text.
        assertTrue(String.valueOf(portrait.getController()), String.valueOf(portrait.getController()).contains(avatar));
    }

    @Test
    public void signOut() {
        PreferenceHelper.getInstance().putString("USER_INFO", SAVED_USER);
        SettingsActivity settings = settings(startToMain(false));
        MoreSettingActivity more = open(settings, R.id.setting_more, MoreSettingActivity.class);
        tap(more.findViewById(R.id.logout_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_tv));
        // Signing out clears the user in memory and in the saved settings, and closes the
        // more-settings screen.
        assertNull(AppState.currentUser);
        assertNull(PreferenceHelper.getInstance().getString("USER_INFO"));
        assertTrue(more.isFinishing());
    }

    @Test
    public void messagesAreListedPagedAndAPromotionOpens() {
        SettingsActivity settings = settings(startToMain(false));
        MyMessageActivity messages = open(settings, R.id.my_message, MyMessageActivity.class);
        RecyclerView list = messages.findViewById(R.id.recyclerView);
        // At least 10 rows count as the first page having loaded.
        waitFor("the first page", () -> list.getAdapter().getItemCount() >= 10);
        // Showing the last rows asks for the next page, until a short page ends the list.
        for (int shown : new int[]{20, 25}) {
            // Showing the last row makes the app load the next page. The totals 20 then 25 mean
            // pages of 10 followed by a short page of 5.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            waitFor(shown + " messages", () -> list.getAdapter().getItemCount() == shown);
        }
        // The state with rows is 0; the unreachable-server test below expects 2.
        assertEquals(0, ((MultiStateView) messages.findViewById(R.id.msv)).getViewState());

        // The newest message (#25) is a promotion with a link: it opens in the app's web page.
        list.scrollToPosition(0);
        // Lets the list lay out row 0 again so its view holder exists before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        Intent web = next(messages, InternalWebActivity.class);
        // The link arrives as the faq_selection_url extra, under the test server's base URL.
        assertEquals(server.baseUrl() + "/h5/guide/1", web.getStringExtra("faq_selection_url"));
    }

    @Test
    public void messagesShowTheEmptyStateWhenNoneCome() {
        SettingsActivity settings = settings(startToMain(false));
        // Changed only after startup, so the message request goes to the closed port; the finally
        // restores the address for later tests.
        System.setProperty("server.base.url", "http://127.0.0.1:9");   // the server cannot be reached
        try {
            MyMessageActivity messages = open(settings, R.id.my_message, MyMessageActivity.class);
            MultiStateView state = messages.findViewById(R.id.msv);
            // Once the request fails, the view reaches state 2 with an empty adapter.
            waitFor("the empty state", () -> state.getViewState() == 2);
            assertEquals(0, ((RecyclerView) messages.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        } finally {
            System.setProperty("server.base.url", server.baseUrl());
        }
    }

    @Test
    public void pushMessageOpensItsScreen() {
        startToMain(false);
        Application app = RuntimeEnvironment.getApplication();
        // Drops the activities startup launched, so getNextStartedActivity returns only what the
        // click opens.
        shadowOf(app).clearNextStartedActivities();
        Map<String, Class<? extends Activity>> screens = new HashMap<>();
        // Maps each push type to the screen its click should open. Every type gets the same
        // linkUrl, but only type 0 is checked to carry it.
        screens.put("0", InternalWebActivity.class);
        screens.put("1", MainActivity.class);
        screens.put("2", FirmwareUpdateActivity.class);
        for (Map.Entry<String, Class<? extends Activity>> e : screens.entrySet()) {
            Map<String, String> extra = new HashMap<>();
            extra.put("type", e.getKey());
            extra.put("linkUrl", server.baseUrl() + "/h5/guide/2");
            // Reset before each notify, so the assertion below shows this message set it again.
            PreferenceHelper.getInstance().putBoolean("NOTIFICATION_FLAG", false);
            // true means the message was delivered; the switch test expects false while pushes are
            // off.
            assertTrue(PushServer.notify(app, extra));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("the message dot is set", PreferenceHelper.getInstance().getBoolean("NOTIFICATION_FLAG"));
            PushServer.click(app, extra);
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(e.getValue().getName(), opened.getComponent().getClassName());
            // Only the web screen is checked for the link in faq_selection_url.
            if (e.getKey().equals("0")) assertEquals(extra.get("linkUrl"), opened.getStringExtra("faq_selection_url"));
        }
    }

    @Test
    public void pushSwitchAndRegionTopics() {
        SettingsActivity settings = settings(startToMain(false));
        Application app = RuntimeEnvironment.getApplication();
        // With the China choice, the app ends up subscribed to the single topic china.
        assertEquals(Arrays.asList("china"), MiPushClient.getAllTopic(app));   // subscribed once registered

        MoreSettingActivity more = open(settings, R.id.setting_more, MoreSettingActivity.class);
        tap(more.findViewById(R.id.setting_receive_msg));
        // The first tap turns pushes off, and the second turns them back on.
        assertFalse("switched off: nothing is delivered", PushServer.notify(app, new HashMap<>()));
        tap(more.findViewById(R.id.setting_receive_msg));
        assertTrue(PushServer.notify(app, new HashMap<>()));

        SettingAreaSelectActivity area = open(more, R.id.setting_select_area, SettingAreaSelectActivity.class);
        tap(area.findViewById(R.id.area_overseas_tv));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_tv));
        // Confirming the overseas region replaces the topic rather than adding a second.
        assertEquals(Arrays.asList("foreign"), MiPushClient.getAllTopic(app));
    }

    // ---- helpers

    private static SettingsActivity settings(MainActivity main) {
        // The settings screen opens from the main screen's imgSetting view.
        return open(main, R.id.imgSetting, SettingsActivity.class);
    }

    /** Taps the view and brings up the screen it starts. */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        // Cleared first, so next() looks only at what this tap starts.
        shadowOf(from).clearNextStartedActivities();
        tap(from.findViewById(viewId));
        // Builds the screen from the intent the tap actually started, so its extras are the ones
        // the app set; setup takes it through to resumed.
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    /** The intent the activity started for the given screen (others it started, such as a permission request, are passed over). */
    private static Intent next(Activity from, Class<? extends Activity> screen) {
        // Drains the started-activity queue in order; a non-matching intent is consumed and
        // dropped, so a later call cannot find it.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " not started from " + from.getClass().getSimpleName());
    }

    private static void xiaomiSignIn(SettingsActivity settings) {
        LoginActivity login = open(settings, R.id.profile_ll, LoginActivity.class);
        tap(login.findViewById(R.id.login_btn));
        waitFor("the sign-in", login::isFinishing);
    }

    private static Intent facebookScreen(Activity login) {
        // Takes the next activity started for a result and asserts it is Facebook's login
        // activity.
        Intent i = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", i.getComponent().getClassName());
        return i;
    }

    /** The user is current and saved as the app saves it, and the settings screen shows the name on return. */
    private static void assertSignedIn(SettingsActivity settings, String namePrefix) {
        User user = AppState.currentUser;
        // The failure message prints the user, or null. The name prefix shows which kind of
        // sign-in produced it.
        assertTrue(String.valueOf(user), user != null && user.userName.startsWith(namePrefix));
        // Parses the saved JSON with the app's own Gson, so the saved form is checked the way the
        // app reads it.
        User saved = AppConfig.gson.fromJson(PreferenceHelper.getInstance().getString("USER_INFO"), User.class);
        assertEquals(user.userId, saved.userId);
        assertEquals(user.token, saved.token);
        // The settings screen was left resumed, so onResume is called directly to make it refresh
        // as it does on return.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);   // the sign-in screen has closed
        assertEquals(user.userName, ((TextView) settings.findViewById(R.id.login_status_tv)).getText().toString());
    }
}
