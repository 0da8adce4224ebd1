/*
 * Keeps a list of lifecycle listeners and calls each one after the activity's matching framework
 * callback has run. A listener is added only once, as judged by equals.
 */
package com.pd.picedit.crop;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * An activity that tells registered listeners about its lifecycle, so a crop overlay it hosts can
 * close itself when the activity stops or goes away.
 */
public class MonitoredActivity extends FragmentActivity {

    public interface LifeCycleListener {
        void onActivityCreated(MonitoredActivity activity);

        void onActivityStarted(MonitoredActivity activity);

        void onActivityStopped(MonitoredActivity activity);

        void onActivityDestroyed(MonitoredActivity activity);
    }

    /**
     * Listeners are called in the order they registered.
     */
    private final ArrayList<LifeCycleListener> listeners = new ArrayList<>();

    public void addLifeCycleListener(LifeCycleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLifeCycleListener(LifeCycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first, so listeners see the activity after the platform has finished its own
        // step.
        super.onCreate(savedInstanceState);
        // Looping over a copy lets a listener remove itself during the call, as a closing crop
        // overlay does, without a ConcurrentModificationException. A listener added during the
        // loop is first called on the next event.
        for (LifeCycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifeCycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityStopped(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LifeCycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityDestroyed(this);
        }
    }
}
