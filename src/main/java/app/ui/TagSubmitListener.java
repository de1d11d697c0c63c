package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.ui.binding.DialogTagBinding;
import app.ui.binding.PickerPanelBinding;

import com.evrorio.loc.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

/**
 * Validates the tag dialog, saves the tag and interval, then starts tracking.
 */
public final class TagSubmitListener implements DialogInterface.OnClickListener {
    public final DialogTagBinding binding;
    public final TrackerFragment fragment;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        g.b.h.k_2 tagName = this.binding.tagName;
        h.m.b.e.d(tagName, "tagBinding.tagName");
        String tag = h.r.e.y(String.valueOf(tagName.getText())).toString();
        // Empty text shows the no_text message and starts nothing.
        if (!h.m.b.e.a(tag, "")) {
            PickerPanelBinding pickerPanelBinding = this.fragment.binding;
            h.m.b.e.c(pickerPanelBinding);
            // An interval below 1 is rejected with the low_time_interval message, and nothing is
            // saved.
            if (pickerPanelBinding.picker.getValue() < 1) {
                Activity activity = this.fragment.e();
                if (activity != null) {
                    try {
                        Snackbar snackbar = Snackbar.j(activity.findViewById(R.id.coordinator_for_snackbar), R.string.low_time_interval, -1);
                        snackbar.f.setBackgroundColor(g.h.c.a.b(snackbar.e_3, R.color.colorPrimaryRipple));
                        ((SnackbarContentLayout) snackbar.f.getChildAt(0)).getMessageView().setTextColor(-1);
                        snackbar.k();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            }
            // Both preferences are written before startTracking is called.
            SharedPreferences.Editor editor = TrackerFragment.getPrefs(this.fragment).edit().putString("tag", tag);
            PickerPanelBinding intervalBinding = this.fragment.binding;
            h.m.b.e.c(intervalBinding);
            editor.putInt("track_interval", intervalBinding.picker.getValue()).apply();
            this.fragment.startTracking(tag);
            return;
        }
        Activity activity = this.fragment.e();
        if (activity != null) {
            try {
                Snackbar snackbar = Snackbar.j(activity.findViewById(R.id.coordinator_for_snackbar), R.string.no_text, -1);
                snackbar.f.setBackgroundColor(g.h.c.a.b(snackbar.e_3, R.color.colorPrimaryRipple));
                ((SnackbarContentLayout) snackbar.f.getChildAt(0)).getMessageView().setTextColor(-1);
                snackbar.k();
            } catch (Exception ignored) {
            }
        }
    }

    public TagSubmitListener(TrackerFragment trackerFragment, DialogTagBinding dialogTagBinding) {
        this.fragment = trackerFragment;
        this.binding = dialogTagBinding;
    }
}
