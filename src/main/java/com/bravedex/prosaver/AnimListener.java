/*
 * Adapter for Animation.AnimationListener that ignores the start and repeat events and passes only
 * the end event to the abstract after method, so callers can chain follow-up steps.
 */
package com.bravedex.prosaver;

import android.view.animation.Animation;

public abstract class AnimListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        after(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    abstract void after(Animation animation);
}
