package app.rate;

import android.content.SharedPreferences;

import com.google.android.material.snackbar.Snackbar;

public final class ReminderSnackbarCallback extends Snackbar.Callback {
    public final SharedPreferences.Editor editor;

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        // Swiped away or dismissed manually: restart the reminder period.
        if ((event == 0 || event == 3) && this.editor != null) {
            // The reminder period restarts from now.
            long currentTimeMillis = System.currentTimeMillis();
            this.editor.putLong("date_firstlaunch", currentTimeMillis);
            this.editor.putBoolean("remindmelater", true);
            this.editor.putBoolean("dontshowagain", false);
            this.editor.apply();
        }
    }

    public ReminderSnackbarCallback(SharedPreferences.Editor editor) {
        this.editor = editor;
    }
}
