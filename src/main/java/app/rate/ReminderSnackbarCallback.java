/*
 * Resets the rating reminder when its snackbar is swiped or dismissed manually; other dismiss
 * events, or a null editor, change nothing.
 */
package app.rate;

import android.content.SharedPreferences;

import com.google.android.material.snackbar.Snackbar;

public final class ReminderSnackbarCallback extends Snackbar.Callback {
    public final SharedPreferences.Editor editor;

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        // Swiped away or dismissed manually: restart the reminder period.
        if ((event == Snackbar.Callback.DISMISS_EVENT_SWIPE || event == Snackbar.Callback.DISMISS_EVENT_MANUAL) && this.editor != null) {
            this.editor.putLong("date_firstlaunch", System.currentTimeMillis());
            this.editor.putBoolean("remindmelater", true);
            // Clears the never-show flag that MarketOpenListener sets, so the prompt may appear
            // again.
            this.editor.putBoolean("dontshowagain", false);
            this.editor.apply();
        }
    }

    public ReminderSnackbarCallback(SharedPreferences.Editor editor) {
        this.editor = editor;
    }
}
