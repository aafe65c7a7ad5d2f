package com.brarizo.deutschewitzexxl;

import android.os.Handler;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Registers a LayoutWaitListener on MainActivity's adContainer. If anything in that throws, it
 * retries every 250 ms.
 */
class ViewWaitRunnable implements Runnable {
    final CommunityJokesFragment fragment;
    final float densityDpi;
    final FloatingActionButton fabButton;
    final int bottomMargin;
    final Handler handler;

    ViewWaitRunnable(CommunityJokesFragment fragment, float densityDpi, FloatingActionButton fabButton, int bottomMargin, Handler handler) {
        this.fragment = fragment;
        this.densityDpi = densityDpi;
        this.fabButton = fabButton;
        this.bottomMargin = bottomMargin;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            View adContainer = ((MainActivity) fragment.getContext()).adContainer;
            LayoutWaitListener layoutWaitListener = new LayoutWaitListener(this, adContainer);
            fragment.layoutObserver = adContainer.getViewTreeObserver();

            // If the observer is no longer alive, nothing is registered and no retry is scheduled.
            if (fragment.layoutObserver.isAlive()) {
                fragment.layoutObserver.addOnGlobalLayoutListener(layoutWaitListener);
            }
            // A layout pass, so the listener runs even when nothing else on the screen changes.
            adContainer.requestLayout();

        } catch (Exception ex) {
            // retry until the activity's layout is available
            handler.postDelayed(this, 250);
        }

    }
}
