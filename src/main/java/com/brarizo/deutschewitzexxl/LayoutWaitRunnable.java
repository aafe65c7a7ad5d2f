/*
 * Waits until the host MainActivity's ad container can be reached, then registers a LayoutListener
 * on its view tree. Any exception, such as no context yet or a null container, reposts this
 * runnable after 250 ms on the same handler.
 */
package com.brarizo.deutschewitzexxl;

import android.os.Handler;
import android.view.View;

class LayoutWaitRunnable implements Runnable
{
    final AddJokeFragment fragment;
    final float dpiDensity; final int fabMargin; final Handler layoutWaitHandler;

    LayoutWaitRunnable(AddJokeFragment fragment, float dpiDensity, int fabMargin, Handler layoutWaitHandler)
    {
        this.fragment = fragment; this.dpiDensity = dpiDensity; this.fabMargin = fabMargin; this.layoutWaitHandler = layoutWaitHandler;
    }

    @Override
    public void run()
    {
        try {
            View view = ((MainActivity) fragment.getContext()).adContainer;

            LayoutListener layoutListener = new LayoutListener(this, view);

            fragment.viewTreeObserver = view.getViewTreeObserver();
            if (fragment.viewTreeObserver.isAlive()) {
                fragment.viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
            }
            // A layout pass, so the listener runs even when nothing else on the screen changes.
            view.requestLayout();
        }catch (Exception e){
            layoutWaitHandler.postDelayed(this, 250);
        }
    }
}
