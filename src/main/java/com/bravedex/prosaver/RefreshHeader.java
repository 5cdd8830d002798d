/*
 * A centred text view driven by the pull-to-refresh frame's UI callbacks. At rest it shows the
 * pull prompt, and during a drag it switches between pull and release prompts. It shows the
 * fetching text once the refresh begins, and it goes back to the pull prompt on completion or
 * reset.
 */
package com.bravedex.prosaver;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * The pull-to-refresh header of the main screen: tells the user to pull to paste the copied link,
 * to release, and that the post is being fetched.
 */
public class RefreshHeader extends TextView implements PtrUIHandler {
    public RefreshHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // 16 dp in pixels, rounded down; at density 2.0 this is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setText(R.string.pull_to_paste);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        setText(R.string.pull_to_paste);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        setText(R.string.pull_to_paste);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        setText(R.string.fetching);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        setText(R.string.pull_to_paste);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Acts only while a finger drags in the prepare state; after release, onUIRefreshBegin
        // sets the text instead.
        if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            // Once the pull passes the refresh offset, the prompt says to release.
            setText(indicator.isOverOffsetToRefresh() ? R.string.release_to_paste : R.string.pull_to_paste);
        }
    }
}
