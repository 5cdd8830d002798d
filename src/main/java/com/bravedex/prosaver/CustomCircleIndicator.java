package com.bravedex.prosaver;

import android.content.Context;
import android.util.AttributeSet;

import me.relex.circleindicator.CircleIndicator;

/**
 * The help pager's dot indicator, with a wider gap between the dots.
 */
public class CustomCircleIndicator extends CircleIndicator {
    public CustomCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Widens the gap between two dots by px pixels. Each dot has the margin on both sides, so
     * each side takes half. Takes effect when the dots are made, in setViewPager.
     */
    public void setExtraSpacing(float px) {
        configureIndicator(-1, -1, dip2px(5) + Math.round(px / 2));
    }
}
