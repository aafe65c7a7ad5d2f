package com.brarizo.deutschewitzexxl;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Registers a MarginAdjustListener on the activity's adContainer, retrying every 250 ms until
 * registration no longer throws.
 */
class PostLayoutRunnable implements Runnable {

    final FloatingActionButton button;
    final CommunityWitzDetailsFragment fragment;
    final float densityDpi;
    final int right;
    final int bottom;
    final Handler handler;

    PostLayoutRunnable(final CommunityWitzDetailsFragment fragment,
                       final float densityDpi,
                       final FloatingActionButton btn,
                       final int right, final int bottom,
                       final Handler handler){
        this.fragment = fragment;
        this.densityDpi = densityDpi;
        this.button = btn;
        this.right = right;
        this.bottom = bottom;
        this.handler = handler;
    }

    @Override
    public void run(){
        try{
            // The host must be MainActivity with an adContainer. A failed cast or a null view
            // lands in the retry below.
            View view = ((MainActivity) fragment.getContext()).adContainer;
            MarginAdjustListener listener = new MarginAdjustListener(this, view);
            ViewTreeObserver vto = view.getViewTreeObserver();
            // If the observer is not alive, nothing is registered and no retry is scheduled.
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(listener);
            }
            // A layout pass, so the listener runs even when nothing else on the screen changes.
            view.requestLayout();

        }catch (Exception e){
            // try this later on again
            handler.postDelayed(this, 250);
        }
    }
}
