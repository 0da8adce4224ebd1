package com.syvolin.mirrorlesscamera;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import android.app.Activity;
import android.content.Intent;

import com.syvolin.mirrorlesscamera.activity.LoginActivity;
import com.syvolin.mirrorlesscamera.activity.MainActivity;
import com.syvolin.mirrorlesscamera.activity.MasterLearnDetailActivity;
import com.syvolin.mirrorlesscamera.widget.ProgressButton;
import android.os.Looper;
import android.view.View;
import com.syvolin.mirrorlesscamera.activity.MyMasterLearnActivity;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.fragment.MasterLearnFragment;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MasterLearnTest extends AppTest {
    @org.junit.Before public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @Test
    public void homeTabListsTheTemplates() {
        MainActivity main = startToMain(false);
        tap(main.findViewById(R.id.tvMasterGuide));
        RecyclerView list = templateList(main);
        waitFor("templates listed", () -> list.getAdapter().getItemCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("ITEM " + i + " " + ((TextView) list.getChildAt(i).findViewById(R.id.title_tv)).getText());
        }
    }

    @Test
    public void myTemplates() {
        MainActivity main = startToMain(false);
        MyMasterLearnActivity mine = logIn(main);
        com.syvolin.mirrorlesscamera.widget.MultiStateView msv = mine.findViewById(R.id.msv);
        try { waitFor("sync", () -> false); } finally {
            System.out.println("STATE " + msv.getViewState() + " user " + AppState.currentUser + " pref " + com.syvolin.util.PreferenceHelper.getInstance().getString("USER_INFO") + " toasts " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            for (org.robolectric.shadows.ShadowLog.LogItem i : org.robolectric.shadows.ShadowLog.getLogs()) System.out.println("LOG " + i.tag + " " + i.msg + " " + (i.throwable == null ? "" : i.throwable));
        }
    }

    @Test
    public void aFreeTemplateIsDownloaded() {
        MainActivity main = startToMain(false);
        logIn(main);
        MasterLearnDetailActivity detail = openTemplate(main, "City lines");
        ProgressButton button = detail.findViewById(R.id.progress_btn);
        waitFor("detail loaded", () -> "Leading lines toward a single figure.".equals(text(detail, R.id.desc_tv)));
        System.out.println("BUTTON " + button.getCurrentText());
        tap(button);
        try { waitFor("downloaded", () -> detail.getString(R.string.master_state_use_now).equals(String.valueOf(button.getCurrentText()))); } finally {
            System.out.println("BUTTON " + button.getCurrentText() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            for (org.robolectric.shadows.ShadowLog.LogItem i : org.robolectric.shadows.ShadowLog.getLogs()) if (!i.tag.equals("LifecycleMonitor")) System.out.println("LOG " + i.tag + " " + i.msg + " " + (i.throwable == null ? "" : i.throwable));
        }
    }

    /** The home tab's template list, opened on the template of the given name. */
    private static MasterLearnDetailActivity openTemplate(MainActivity main, String name) {
        tap(main.findViewById(R.id.tvMasterGuide));
        RecyclerView list = templateList(main);
        waitFor("templates listed", () -> list.getAdapter().getItemCount() > 1);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && name.equals(((TextView) holder.itemView.findViewById(R.id.title_tv)).getText().toString())) {
                tap(holder.itemView);
                return follow(main, MasterLearnDetailActivity.class);
            }
        }
        throw new AssertionError("no template " + name + " listed");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The my-templates button of a guest leads to login; the Xiaomi login returns to my templates. */
    private static MyMasterLearnActivity logIn(MainActivity main) {
        tap(main.findViewById(R.id.imgMasterPlate));
        LoginActivity login = follow(main, LoginActivity.class);
        tap(login.findViewById(R.id.login_btn));
        waitFor("login", () -> AppState.currentUser != null && login.isFinishing());
        Intent request = login.getIntent();
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        return follow(main, MyMasterLearnActivity.class);
    }

    private static RecyclerView templateList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MasterLearnFragment) return f.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError("no template list on the home tab");
    }
}
