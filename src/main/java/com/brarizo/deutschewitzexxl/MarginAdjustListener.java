/*
 * Raises the add-comment button and the comment list above the ad banner once the host
 * MainActivity reports a banner height. PostLayoutRunnable registers this listener on the ad
 * container's layout observer. On each layout pass where adHeight is positive and the fragment's
 * marginAdjusted flag is clear, it sets the flag, adds the banner height in pixels to the button's
 * bottom margin, gives the list a matching bottom margin, and unregisters itself.
 */
package com.brarizo.deutschewitzexxl;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

class MarginAdjustListener implements ViewTreeObserver.OnGlobalLayoutListener{

        final View adContainer;
        final PostLayoutRunnable runnable;

        MarginAdjustListener(final PostLayoutRunnable runnable, final View adContainer){
        this.runnable = runnable;
        this.adContainer = adContainer;
        }

@Override
public void onGlobalLayout() {

        // While the fragment is detached, getContext is null, so the pass is skipped and the
        // listener stays registered for later passes.
        MainActivity activity = (MainActivity)runnable.fragment.getContext();
        if(activity != null){

        if(!runnable.fragment.marginAdjusted && activity.adHeight > 0){

        runnable.fragment.marginAdjusted = true;

final float bannerHeightDp = activity.adHeight;
// Dividing densityDpi by 160 gives the scale. Example: 480 dpi and a banner of 50 give 150 px;
// the button's bottom margin becomes 45 + 150 = 195.
final float bannerHeightPx = bannerHeightDp *
        (runnable.densityDpi / ((float) DisplayMetrics.DENSITY_DEFAULT));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) runnable.button.getLayoutParams();
        params.setMargins(0, 0,
        runnable.right,
        Math.round(runnable.bottom +
        bannerHeightPx));
        runnable.button.setLayoutParams(params);

        // New params replace the list's existing layout params, keeping only the width, height and
        // bottom margin set here.
        ViewGroup.MarginLayoutParams listParams =
        new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
        listParams.setMargins( 0, 0, 0,
        Math.round(bannerHeightPx));

        runnable.fragment.recyclerView.setLayoutParams(listParams);

        ViewTreeObserver vto = adContainer.getViewTreeObserver();
        if (vto.isAlive()) {
        vto.removeOnGlobalLayoutListener(this);
        }

        }
        }

        }
        }
