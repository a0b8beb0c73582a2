/*
 * A FrameLayout that scrolls its first child sideways as a ticker. startAnimation posts a job
 * that, once layout has run, slides that child from the container's right edge until it is fully
 * past the left edge, at a steady speed, restarting without end. duration is read inside the
 * posted job, so setDuration affects only animations that are built after it.
 */
package com.rennelio.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class MarqueeLayout extends FrameLayout {

    /**
     * Milliseconds for one full pass.
     */
    private int duration = 10000;

    public MarqueeLayout(Context context) {
        super(context);
    }

    public MarqueeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Moves the first child from the right edge to minus its own width, forever. Posted so the
     * widths are known once the layout has been measured.
     */
    public void startAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                // With no child there is nothing to animate. A later call posts the job again.
                if (getChildCount() == 0) {
                    return;
                }
                View child = getChildAt(0);
                // Offsets are in pixels and relative to the child's laid-out position. For
                // example, a container 1080 wide and a child 300 wide give a start at +1080 and an
                // end at -300, so the child covers 1380 px each pass.
                TranslateAnimation animation = new TranslateAnimation(getWidth(), -child.getWidth(), 0, 0);
                animation.setDuration(duration);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.RESTART);
                animation.setInterpolator(new LinearInterpolator());
                child.startAnimation(animation);
            }
        });
    }
}
