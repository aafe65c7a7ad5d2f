/*
 * Global layout listener on the ad container that lifts the fragment's button and list by the
 * banner height once MainActivity knows it, then unregisters itself. It reads the fragment,
 * densityDpi, button and base bottom margin from the ViewWaitRunnable that registered it.
 */
package com.brarizo.deutschewitzexxl;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Waits for a layout pass after MainActivity reports a positive adHeight, then raises the
 * button and the list by the banner height, once.
 */
class LayoutWaitListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ViewWaitRunnable viewWaitRunnable;
    final View adContainer;
    LayoutWaitListener(ViewWaitRunnable viewWaitRunnable, View adContainer) {
        this.viewWaitRunnable = viewWaitRunnable;
        this.adContainer = adContainer;
    }

    @Override
    public void onGlobalLayout() {
        MainActivity activity = (MainActivity) viewWaitRunnable.fragment.getContext();
        // Each early return here leaves the listener registered, so it runs again on later layout
        // passes until the activity exists, adHeight is positive and layoutObserver is set.
        if(activity == null) return;
        if((viewWaitRunnable.fragment.marginApplied) || !(activity.adHeight > 0)) return;
        if(viewWaitRunnable.fragment.layoutObserver == null) return;

        viewWaitRunnable.fragment.marginApplied = true;

        // convert the banner height from dp to pixels
        float bannerHeightPx = activity.adHeight * (viewWaitRunnable.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        RelativeLayout.LayoutParams fabLP = (RelativeLayout.LayoutParams) viewWaitRunnable.fabButton.getLayoutParams();
        fabLP.setMargins(0,0, 50, Math.round(viewWaitRunnable.bottomMargin + bannerHeightPx));
        viewWaitRunnable.fabButton.setLayoutParams(fabLP);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, Math.round(bannerHeightPx));

        viewWaitRunnable.fragment.jokeList.setLayoutParams(params);
        // Fetched again before removing, since a stored observer can stop being alive; removal
        // happens only on a live one.
        viewWaitRunnable.fragment.layoutObserver = adContainer.getViewTreeObserver();
        if(viewWaitRunnable.fragment.layoutObserver.isAlive())
            viewWaitRunnable.fragment.layoutObserver.removeOnGlobalLayoutListener(this);
    }
}
