/*
 * Applies the ad-dependent bottom margins once MainActivity reports a positive ad height. On each
 * global layout of the ad container, it checks that state, sets the scroll view's and the cancel
 * button's bottom margins to fabMargin plus the ad height in pixels, marks the fragment as done
 * and unregisters itself.
 */
package com.brarizo.deutschewitzexxl;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final LayoutWaitRunnable waitRunnable;
    final View view;

    LayoutListener(LayoutWaitRunnable waitRunnable, View view)
    {
        this.waitRunnable = waitRunnable; this.view = view;
    }

    @Override
    public void onGlobalLayout()
    {
        MainActivity mainActivity = (MainActivity)waitRunnable.fragment.getContext();

        if (mainActivity != null && !waitRunnable.fragment.layoutDone && mainActivity.adHeight > 0
            && waitRunnable.fragment.viewTreeObserver != null)
        {
            waitRunnable.fragment.layoutDone = true;
            // Scale the banner height by the screen density for the bottom margins
            int adViewHeight = mainActivity.adHeight;

            // adHeight is scaled like a dp value. For example, 50 at 480 dpi gives 50 * 3.0 = 150
            // px, and adding a fabMargin of 45 makes a 195 px bottom margin.
            float adViewPx = adViewHeight * (waitRunnable.dpiDensity / DisplayMetrics.DENSITY_DEFAULT);

            RelativeLayout.LayoutParams svParams = (RelativeLayout.LayoutParams) waitRunnable.fragment.jokeScrollView.getLayoutParams();

            svParams.setMargins(0, 0, 0, Math.round(waitRunnable.fabMargin + adViewPx));
            waitRunnable.fragment.jokeScrollView.setLayoutParams(svParams);

            RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) waitRunnable.fragment.cancelFab.getLayoutParams();

            fabParams.setMargins(0, 0, 50, Math.round(adViewPx + waitRunnable.fabMargin));
            waitRunnable.fragment.cancelFab.setLayoutParams(fabParams);

            // The observer is fetched again from the view before removing this listener, because a
            // stored observer may no longer be alive.
            waitRunnable.fragment.viewTreeObserver = view.getViewTreeObserver();
            if (waitRunnable.fragment.viewTreeObserver.isAlive()) {
                waitRunnable.fragment.viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        }
    }
}
