package com.brarizo.deutschewitzexxl;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Registers GlobalLayoutWaiter on the activity's adContainer. If anything throws, for instance a
 * null adContainer, it retries every 250 ms while the fragment is added. If the observer is not
 * alive, it stops without retrying.
 */
class LayoutRetryRunnable implements Runnable {
    final menuGeschichte fragment;
    final float densityDpi;
    final FloatingActionButton button;
    final int margin;
    final Handler handler;

    LayoutRetryRunnable(menuGeschichte fragment, float densityDpi, FloatingActionButton button, int margin, Handler handler) {
        this.fragment = fragment;
        this.densityDpi = densityDpi;
        this.button = button;
        this.margin = margin;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            MainActivity activity = (MainActivity) fragment.getContext();
            View container = activity.adContainer;
            ViewTreeObserver.OnGlobalLayoutListener listener = new GlobalLayoutWaiter(this, container);
            fragment.layoutListener = listener;
            fragment.layoutObserver = container.getViewTreeObserver();
            if (fragment.layoutObserver.isAlive())
                fragment.layoutObserver.addOnGlobalLayoutListener(listener);
            // A layout pass, so the listener runs even when nothing else on the screen changes.
            container.requestLayout();
        } catch (Exception e) {
            if (fragment.isAdded())
                handler.postDelayed(this, 250);
        }
    }
}
