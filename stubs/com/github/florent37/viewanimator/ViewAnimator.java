// Replacement for ViewAnimator, written for this app: fades and bounces views with
// ObjectAnimators played together in one AnimatorSet.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects one ObjectAnimator per view for each property step, then start() plays all of them
 * together in one AnimatorSet with the shared duration, delay and listeners; the animators list is
 * never cleared, so a second start() replays every step collected so far.
 */
public class ViewAnimator {

    private final View[] views;
    private final List<Animator> animators = new ArrayList<>();
    private long duration = 300;
    private long startDelay = 0;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;

    private ViewAnimator(View[] views) {
        this.views = views;
    }

    public static ViewAnimator animate(View... views) {
        return new ViewAnimator(views);
    }

    public ViewAnimator fadeIn() {
        return property(View.ALPHA, 0f, 1f);
    }

    public ViewAnimator fadeOut() {
        return property(View.ALPHA, 1f, 0f);
    }

    public ViewAnimator bounceIn() {
        property(View.SCALE_X, 0.3f, 1.05f, 0.9f, 1f);
        property(View.SCALE_Y, 0.3f, 1.05f, 0.9f, 1f);
        return property(View.ALPHA, 0f, 1f);
    }

    public ViewAnimator bounceOut() {
        property(View.SCALE_X, 1f, 0.9f, 1.05f, 0.3f);
        property(View.SCALE_Y, 1f, 0.9f, 1.05f, 0.3f);
        return property(View.ALPHA, 1f, 0f);
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator startDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start listener) {
        this.startListener = listener;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop listener) {
        this.stopListener = listener;
        return this;
    }

    public ViewAnimator start() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        set.setStartDelay(startDelay);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) {
                    startListener.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
            }
        });
        set.start();
        return this;
    }

    private ViewAnimator property(Property<View, Float> property, float... values) {
        for (View view : views) {
            animators.add(ObjectAnimator.ofFloat(view, property, values));
        }
        return this;
    }
}
