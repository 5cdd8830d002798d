/*
 * Application object that creates one analytics tracker on the first request and returns that same
 * instance to every later caller. The method is synchronized, so concurrent first calls still
 * create only one tracker.
 */
package com.bravedex.prosaver;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class InstaSaver extends Application {
    private Tracker mTracker;
    synchronized public Tracker getDefaultTracker(){
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
