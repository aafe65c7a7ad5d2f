package app.consent;

import android.app.Activity;

/**
 * A consent form that is loaded and ready to show.
 */
public class ConsentForm {
    private final com.google.android.ump.ConsentForm form;

    public ConsentForm(com.google.android.ump.ConsentForm form) {
        this.form = form;
    }

    public void show(Activity activity, ConsentProvider.OnDismissListener onDismissListener) {
        form.show(activity, error -> onDismissListener.onDismissed());
    }
}
