package com.brarizo.deutschewitzexxl;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

// Listen to layout changes of the main activity to adjust the floatingActionButton's position
class GlobalLayoutWaiter implements ViewTreeObserver.OnGlobalLayoutListener {
    final LayoutRetryRunnable retryRunnable;
    final View container;

    GlobalLayoutWaiter(LayoutRetryRunnable retryRunnable, View container) {
        this.retryRunnable = retryRunnable;
        this.container = container;
    }

    @Override
    public void onGlobalLayout() {
        MainActivity mainAct = (MainActivity) retryRunnable.fragment.getContext();
        // Acts only when the activity reports a positive adHeight, no adjustment has
        // happened yet, and an observer was recorded. Otherwise it waits for the next layout pass.
        if (mainAct != null && !retryRunnable.fragment.layoutAdjusted && mainAct.adHeight > 0 && retryRunnable.fragment.layoutObserver != null) {
            // Bottom offset is known - adjust positions
            retryRunnable.fragment.layoutAdjusted = true;
            // Convert the bottom offset from dp to px
            float adHeightDp = mainAct.adHeight;
            // For example, 50 dp at 440 dpi is 137.5 px; with a margin of 41 px, the button's
            // bottom margin rounds to 179 px.
            float adHeightPx = adHeightDp * ( retryRunnable.densityDpi / DisplayMetrics.DENSITY_DEFAULT);

            // Lift the FloatingActionButton above the bottom offset
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) retryRunnable.button.getLayoutParams();
            params.setMargins(0, 0, 50, Math.round( retryRunnable.margin+ adHeightPx));   // left,top,right,bottom
            retryRunnable.button.setLayoutParams(params);

            // Give the RecyclerView a bottom margin of the same height
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, 0, 0, Math.round( adHeightPx ));   // left,top,right,bottom
            retryRunnable.fragment.recyclerView.setLayoutParams(params2);

            // Remove the listener before proceeding
            retryRunnable.fragment.layoutObserver = container.getViewTreeObserver();
            if (retryRunnable.fragment.layoutObserver.isAlive())
                retryRunnable.fragment.layoutObserver.removeOnGlobalLayoutListener(this);
        }
    }
}
