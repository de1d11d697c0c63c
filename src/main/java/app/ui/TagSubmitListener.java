/*
 * Dialog click handler for entering a tracking tag. It trims the typed tag, and if the tag is
 * non-empty and the picker interval is at least 1, it saves both as "tag" and "track_interval" and
 * starts tracking under that tag. Otherwise it shows a short snackbar in the ripple color with
 * white text: no_text for an empty tag, low_time_interval for a zero or negative interval.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.ui.binding.DialogTagBinding;

import com.evrorio.loc.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.util.Objects;

import kotlin.text.StringsKt;

public final class TagSubmitListener implements DialogInterface.OnClickListener {
    public final DialogTagBinding binding;
    public final TrackerFragment fragment;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // String.valueOf maps null text to "null". Whitespace-only input trims to the empty string
        // and is rejected below.
        String tag = StringsKt.trim((CharSequence) String.valueOf(this.binding.tagName.getText())).toString();
        if (!Objects.equals(tag, "")) {
            if (this.fragment.getBinding().picker.getValue() < 1) {
                Activity activity = this.fragment.getActivity();
                if (activity != null) {
                    // Any failure while building or styling the snackbar is swallowed and nothing
                    // is shown. That includes a missing coordinator view or a first child that is
                    // not a SnackbarContentLayout.
                    try {
                        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.coordinator_for_snackbar), R.string.low_time_interval, Snackbar.LENGTH_SHORT);
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(snackbar.getContext(), R.color.colorPrimaryRipple));
                        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(Color.WHITE);
                        snackbar.show();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            }
            SharedPreferences.Editor editor = this.fragment.getPrefs().edit().putString("tag", tag);
            // Tag and interval are written by one editor and applied together before startTracking
            // is called.
            editor.putInt("track_interval", this.fragment.getBinding().picker.getValue()).apply();
            this.fragment.startTracking(tag);
            return;
        }
        // Reached only for an empty tag. With no attached activity, no message appears.
        Activity activity = this.fragment.getActivity();
        if (activity != null) {
            try {
                Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.coordinator_for_snackbar), R.string.no_text, Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(snackbar.getContext(), R.color.colorPrimaryRipple));
                ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setTextColor(Color.WHITE);
                snackbar.show();
            } catch (Exception ignored) {
            }
        }
    }

    public TagSubmitListener(TrackerFragment trackerFragment, DialogTagBinding dialogTagBinding) {
        this.fragment = trackerFragment;
        this.binding = dialogTagBinding;
    }
}
