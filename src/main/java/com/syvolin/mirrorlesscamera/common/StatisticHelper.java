/*
 * Fans each analytics call out to three private nested trackers: Umeng, Xiaomi's MiStat and, on
 * the Google channel only, Google Analytics. The public methods are static, and each wraps its
 * work in a try block that only prints the stack trace, so a failing analytics SDK never throws
 * into the caller. Within one call the trackers run in a fixed order, so an exception in an
 * earlier one skips the later ones. Activity calls come as trackActivityStart and
 * trackActivityStop, and page calls as trackPageView and trackPageEnd, each forwarding to the
 * matching start and end calls of the SDKs.
 */
package com.syvolin.mirrorlesscamera.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;
import com.syvolin.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class StatisticHelper {
    /**
     * Opens Umeng and MiStat tracking for the activity. On the Google channel it also sends a
     * screen view named by the activity's simple class name, so a class MainActivity is logged as
     * "MainActivity", before reporting the activity start.
     */
    public static void trackActivityStart(Activity activity) {
        try {
            UmengStatisticsTracker.resumeActivity(activity);
            XiaomiStatisticsTracker.startSession(activity);
            if (AppEnvironment.isGoogleChannel()) {
                GoogleAnalyticsTracker.sendScreenView(activity, activity.getClass().getSimpleName());
                GoogleAnalyticsTracker.reportActivityStart(activity);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirrors trackActivityStart in the same tracker order; no screen view is sent on stop.
     */
    public static void trackActivityStop(Activity activity) {
        try {
            UmengStatisticsTracker.pauseActivity(activity);
            XiaomiStatisticsTracker.endSession(activity);
            if (AppEnvironment.isGoogleChannel()) {
                GoogleAnalyticsTracker.reportActivityStop(activity);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Umeng always sees the page, and Google Analytics sees it only when the Google channel is
     * active and the flag is true; MiStat is not told.
     */
    public static void trackPageView(String pageTableName, Context context, boolean isUSendUMessageFlag) {
        try {
            UmengStatisticsTracker.pageStart(pageTableName);
            if (AppEnvironment.isGoogleChannel() && isUSendUMessageFlag) {
                GoogleAnalyticsTracker.sendScreenView(context, pageTableName);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only Umeng gets a page end; Google screen views have no matching end call here.
     */
    public static void trackPageEnd(String pageTableName) {
        try {
            UmengStatisticsTracker.pageEnd(pageTableName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**No param event**/
    public static void trackCountEvent(String category, String eventId) {
        // Xiaomi receives a null map here, which selects its overload without values.
        Logger.debug("StatisticHelper", "onRecordCountEvent, Category: " + category + " , eventId: " + eventId + " ;");
        try {
            UmengStatisticsTracker.sendUmengEvent(MApplication.getInstance(),eventId);
            XiaomiStatisticsTracker.reportCountEvent(category, eventId, null);
            if (AppEnvironment.isGoogleChannel()) {
                GoogleAnalyticsTracker.sendEvent(MApplication.getInstance(), category, eventId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** param type event **/
    public static void trackCountEventWithParams(String category, String eventId,Map<String,String> params) {
        try {
            // The same params map goes to all three trackers; Google copies its entries into the
            // event hit through setAll.
            UmengStatisticsTracker.sendUmengEventWithParams(MApplication.getInstance(), eventId, params);
            XiaomiStatisticsTracker.reportCountEvent(category, eventId, params);
            if (AppEnvironment.isGoogleChannel()) {
                GoogleAnalyticsTracker.sendEventWithParams(MApplication.getInstance(), category, eventId,params);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void trackCountEventWithParameter(String category, String eventId, String paramKey, String paramValue) {
        Logger.debug("StatisticHelper", "onRecordCountEventWithParameter, Category: " + category + " , eventId: " + eventId + " , paramKey: " + paramKey + " , paramValue: " + paramValue + " ;");
        try {
            // Wraps the single pair in a map for Umeng and MiStat, while Google gets only the
            // value as the event label. For example, key "preset" with value "SlenderPose" becomes
            // {preset=SlenderPose} for the first two and the label "SlenderPose" for Google.
            HashMap<String, String> params = new HashMap();
            params.put(paramKey, paramValue);
            UmengStatisticsTracker.sendUmengEventWithParams(MApplication.getInstance(), eventId, params);
            XiaomiStatisticsTracker.reportCountEvent(category, eventId, params);
            if (AppEnvironment.isGoogleChannel()) {
                GoogleAnalyticsTracker.sendEventWithValue(MApplication.getInstance(), category, eventId, paramValue);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Thin Umeng wrapper whose methods all check enabled before calling MobclickAgent.
     */
    private static class UmengStatisticsTracker {

        /**
         * Set to true and never changed in the shown code, so every check passes.
         */
        private static boolean enabled = true;

        private static void resumeActivity(Activity activity) {
            if (enabled)
                MobclickAgent.onResume(activity);
        }

        private static void pauseActivity(Activity activity) {
            if (enabled)
                MobclickAgent.onPause(activity);
        }

        private static void pageStart(String string) {
            if (enabled)
                MobclickAgent.onPageStart(string);
        }

        private static void pageEnd(String string) {
            if (enabled)
                MobclickAgent.onPageEnd(string);
        }

        public static void sendUmengEvent(Context context, String eventId) {
            if (enabled){
                MobclickAgent.onEvent(context, eventId);
            }
        }

        public static void sendUmengEventWithParams(Context context, String eventId, Map<String, String> params) {
            if (enabled)
                MobclickAgent.onEvent(context, eventId, params);
        }

    }


    private static class XiaomiStatisticsTracker {

        /**
         * A null or empty map falls back to the overload without values, so trackCountEvent and a
         * call with an empty params map produce the same kind of event.
         */
        private static void reportCountEvent(String categoryId, String actionId, Map<String, String> valueMap) {
            if (valueMap == null || valueMap.isEmpty()) {
                com.xiaomi.mistatistic.sdk.MiStatInterface.recordCountEvent(categoryId, actionId);
            } else {
                com.xiaomi.mistatistic.sdk.MiStatInterface.recordCountEvent(categoryId, actionId, valueMap);
            }
        }

        /**
         * Starts a MiStat page record for the activity; endSession ends the current record without
         * being given the activity.
         */
        private static void startSession(Activity activity) {
            com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(activity, "");
        }

        private static void endSession(Activity activity) {
            com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
        }
    }


    private static class GoogleAnalyticsTracker {

        /**
         * Sets the screen name on the shared tracker from MApplication before sending, so that
         * name also stays on the tracker for later hits.
         */
        private static void sendScreenView(Context context, String str) {
            Tracker logger = MApplication.getTracker(context);
            logger.setScreenName(str);
            logger.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }

        private static void reportActivityStart(Activity activity) {
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }

        private static void reportActivityStop(Activity activity) {
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }

        private static void sendEvent(Context context, String categoryId, String actionId) {
            Tracker logger = MApplication.getTracker(context);
            // EventBuilder.build yields the hit as a parameter map, which Tracker.send takes.
            Map<String, String> build = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(categoryId).setAction(actionId).build();
            logger.send(build);
        }

        private static void sendEventWithValue(Context context, String categoryId, String actionId, String value) {
            Tracker logger = MApplication.getTracker(context);
            Map<String, String> build = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(categoryId).setAction(actionId).setLabel(value).build();
            logger.send(build);
        }

        private static void sendEventWithParams(Context context, String categoryId, String actionId, Map<String, String> value) {
            Tracker logger = MApplication.getTracker(context);
            // setAll merges the caller's map into the hit, so its keys sit alongside the category
            // and action fields.
            Map<String, String> build = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(categoryId).setAction(actionId).setAll(value).build();
            logger.send(build);
        }
    }
}
