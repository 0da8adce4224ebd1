/*
 * Drives the Discover feed and its article screen under Robolectric against the test server,
 * checking what the screens show and what reaches the server. Each test starts from the main
 * screen. The feed helper waits until the first row after the header is bound. For the article
 * tests, openArticle scrolls row by row to the wanted title, taps it, and calls the WebView's
 * page-finished callback itself. View lookups walk the whole window tree breadth-first through
 * all, so find and send return the first match in that order. Sign-in state is cleared before each
 * test; two tests instead save a user record in preferences before the main screen starts.
 */
package com.syvolin.mirrorlesscamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.activity.LoginActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.kotlin.Discover.DiscoverDetailActivity;
import com.syvolin.mirrorlesscamera.widget.SuperSwipeRefreshLayout;
import com.syvolin.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Discover page of the home tab (shown in the China region) and the article page it opens:
 * the feed and banner from the server, pull to refresh, a banner tap, the article with its
 * comments, and posting a comment.
 *
 * Sharing: nothing in the code opens share/ShareDialog from the article page (only the template
 * detail screen does), so there is no share test here.
 */
public class DiscoverTest extends AppTest {
    /**
     * A user record in the JSON form stored under USER_INFO; tests that save it before startToMain
     * start already signed in.
     */
    private static final String USER = "{\"userId\":\"10004242\",\"userCode\":\"xm_10004242\",\"userName\":\"Xiaomi user 4242\","
            + "\"sex\":\"0\",\"userImg\":\"\",\"token\":\"t\",\"macKey\":\"m\"}";

    /** A new process starts signed out (the signed-in user is kept in a static field). */
    @Before
    public void signedOut() {
        // Without this, the user set by commentIsPostedAfterSigningInAndListed would carry into
        // later tests and skip their sign-in step.
        AppState.currentUser = null;
    }

    @Test
    public void feedShowsTheArticlesAndPullRefreshesIt() {
        MainActivity main = startToMain(false);
        RecyclerView feed = feed(main);
        // The header (banner) is the first row; the six articles follow.
        assertEquals(1 + 8, feed.getAdapter().getItemCount());
        // Position 1 is the first article because position 0 is the banner header; the holder is
        // non-null because feed() waited for it.
        TextView title = feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.discover_list_title_tv);
        assertEquals("Newest first", "Street photography basics", title.getText().toString());

        SuperSwipeRefreshLayout refresh = main.findViewById(R.id.discover_swipeRefreshLayout);
        // The drag runs from y=50 down to y=850, far enough to trigger the refresh.
        pullDown(refresh);
        assertTrue("the pull starts the spinner", refresh.isRefreshing());
        // The layout calls its listener once the spinner's view animation settles, which needs
        // frames drawn on screen: the test calls it in the layout's place.
        refreshListener(refresh).onRefresh();
        // The layout is disabled while the reload runs, so a second pull can't start another one.
        assertTrue("a second pull is held off while the reload runs", !refresh.isEnabled());
        // Only the reload's answer stops the spinner.
        waitFor("the reload", () -> refresh.isEnabled() && !refresh.isRefreshing());
        assertEquals(1 + 8, feed.getAdapter().getItemCount());
    }

    @Test
    public void bannerTapOpensItsLink() {
        MainActivity main = startToMain(false);
        ViewPager banner = main.findViewById(R.id.banner_vp);
        waitFor("the two banners", () -> banner.getAdapter().getCount() == 2);
        // Drops the intents started while reaching the main screen, so the next read returns only
        // what the banner tap starts.
        shadowOf(main).clearNextStartedActivities();
        tap(((ViewGroup) banner).getChildAt(0));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "/h5/guide/1", view.getDataString());

        // The second banner is of type 3: a tap does nothing.
        banner.setCurrentItem(1, false);
        // setCurrentItem with false jumps without animation, so the second page is in place for
        // the tap at once.
        tap(((ViewGroup) banner).getChildAt(1));
        // Null means the tap on the type-3 banner started no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void articleOpensWithItsComments() {
        DiscoverDetailActivity article = openArticle(startToMain(false), "Getting started with your camera");
        RecyclerView comments = comments(article);
        assertEquals(3, comments.getAdapter().getItemCount());
        assertTrue(texts(article.getWindow().getDecorView()).contains("Yes, any phone with Bluetooth LE."));
    }

    @Test
    public void commentIsPostedAfterSigningInAndListed() {
        DiscoverDetailActivity article = openArticle(startToMain(false), "Five tips for portraits");
        // Counting from the current size keeps the check independent of comments the server
        // already holds.
        int before = server.comments().size();
        EditText editor = editor(article);
        editor.setText("Great tips, thanks");
        tap(send(article));
        // Signed out: the send opens the sign-in screen first.
        Intent toLogin = shadowOf(article).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        tap(login.findViewById(R.id.login_btn));
        // The sign-in screen finishes itself once sign-in succeeds, which ends this wait.
        waitFor("the sign-in", login::isFinishing);
        shadowOf(article).receiveResult(toLogin, Activity.RESULT_CANCELED, null);   // as LoginActivity answers

        // The comment is posted after the result comes back, even though that result is
        // RESULT_CANCELED.
        waitFor("the comment on the server", () -> server.comments().size() == before + 1);
        // The new comment is appended, so its index equals the old size.
        Map<String, String> posted = server.comments().get(before);
        assertEquals(AppState.currentUser.userId, posted.get("userId"));
        assertEquals("3", posted.get("mediaId"));
        assertEquals("Great tips, thanks", posted.get("content"));
        RecyclerView comments = comments(article);
        // The list is reloaded from the server and the editor cleared only after a successful
        // post.
        waitFor("the reloaded list", () -> comments.getAdapter().getItemCount() == 2 && editor.getText().length() == 0);
        assertTrue(texts(article.getWindow().getDecorView()).contains("Great tips, thanks"));
    }

    @Test
    public void aCommentTheServerRefusesKeepsItsText() {
        PreferenceHelper.getInstance().putString("USER_INFO", USER);   // signed in, saved as LoginActivity saves it
        MainActivity main = startToMain(false);
        // An article the server does not have: it answers the comment with its not-found code.
        DiscoverDetailActivity.Companion.start(main, 999);
        DiscoverDetailActivity article = follow(main, DiscoverDetailActivity.class);
        int before = server.comments().size();
        EditText editor = editor(article);
        editor.setText("Great tips, thanks");
        tap(send(article));
        waitFor("the refusal", () -> article.getString(R.string.publish_error).equals(ShadowToast.getTextOfLatestToast()));
        // On a refusal the typed text stays in the editor so it can be sent again.
        assertEquals("Great tips, thanks", editor.getText().toString());
        assertEquals(before, server.comments().size());
    }

    @Test
    public void emptyCommentIsNotSent() {
        PreferenceHelper.getInstance().putString("USER_INFO", USER);   // signed in, saved as LoginActivity saves it
        DiscoverDetailActivity article = openArticle(startToMain(false), "Getting started with your camera");
        int before = server.comments().size();
        editor(article).setText("");
        tap(send(article));
        // Runs one second of main-looper tasks, so any post or navigation the tap triggered would
        // have happened before the checks below.
        idleFor(1000);
        // Drains every intent the article started; an implicit intent has no component and passes.
        for (Intent i; (i = shadowOf(article).getNextStartedActivity()) != null; ) {
            assertTrue("no sign-in asked", i.getComponent() == null || !i.getComponent().getClassName().contains("Login"));
        }
        assertEquals(before, server.comments().size());
        // The list still holds the three comments openArticle loaded, so no reload happened.
        assertEquals(3, comments(article).getAdapter().getItemCount());
    }

    // ---- helpers

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) {
        try {
            // Reads the support library's private listener field; renaming that field in the
            // library breaks this lookup, which then fails the test through the AssertionError
            // below.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) f.get(layout);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger drags down the page from its top and lets go. */
    private static void pullDown(View view) {
        // All events share the down time t; move events are 16 ms apart, about one frame each.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = 50;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves of 40 px each carry the finger to y=850; the up event below lands at
            // the same point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + 800, 0));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs every task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static RecyclerView feed(MainActivity main) {
        RecyclerView feed = main.findViewById(R.id.discover_rv);
        // Waits for more than the header row and for row 1 to be bound, so callers can read the
        // first article's views.
        waitFor("the feed", () -> feed.getAdapter().getItemCount() > 1 && feed.findViewHolderForAdapterPosition(1) != null);
        return feed;
    }

    /** Taps the article in the feed and waits for its page to finish, as the WebView reports it. */
    private static DiscoverDetailActivity openArticle(MainActivity main, String title) {
        RecyclerView feed = feed(main);
        View row = null;
        // Starts at 1 to skip the header, and stops at the first row whose title matches.
        for (int i = 1; i < feed.getAdapter().getItemCount() && row == null; i++) {
            feed.scrollToPosition(i);
            // Idling lets the layout bind the row scrolled into view; an unbound position would
            // give a null holder.
            shadowOf(Looper.getMainLooper()).idle();
            View item = feed.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) item.findViewById(R.id.discover_list_title_tv)).getText().toString())) row = item;
        }
        assertTrue("no article " + title, row != null);
        tap(row);
        DiscoverDetailActivity article = follow(main, DiscoverDetailActivity.class);
        WebView web = find(article.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The article page loads a URL under the server's guide path.
        assertTrue(url, url.startsWith(server.baseUrl() + "/h5/guide/"));
        // Nothing renders the page under Robolectric, so the test calls the client's page-finished
        // callback itself before waiting for the comments.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        RecyclerView comments = comments(article);
        waitFor("the comments", () -> comments.getAdapter().getItemCount() > 0);
        return article;
    }

    private static RecyclerView comments(DiscoverDetailActivity article) {
        // Takes the first RecyclerView in breadth-first order, which is the comment list on this
        // screen.
        return find(article.getWindow().getDecorView(), RecyclerView.class);
    }

    private static EditText editor(DiscoverDetailActivity article) {
        return find(article.getWindow().getDecorView(), EditText.class);
    }

    private static View send(DiscoverDetailActivity article) {
        for (View v : all(article.getWindow().getDecorView())) {
            // The button is found by its label; contentEquals compares the CharSequence, so styled
            // text still matches.
            if (v instanceof TextView && article.getString(R.string.comment_publish).contentEquals(((TextView) v).getText())) return v;
        }
        throw new AssertionError("no send button");
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : all(root)) {
            // Collects every TextView subclass too, including editors and buttons, so typed text
            // also counts.
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        for (View v : all(root)) {
            if (type.isInstance(v)) return type.cast(v);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        // The list grows while it is walked; size() is read on each pass, giving a breadth-first
        // walk with the root first.
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) out.get(i);
                for (int j = 0; j < g.getChildCount(); j++) out.add(g.getChildAt(j));
            }
        }
        return out;
    }
}
