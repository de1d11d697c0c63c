package app.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;

public final class MarketOpenListener implements View.OnClickListener {
    public final Context context;
    public final SharedPreferences.Editor editor;

    @Override
    public final void onClick(View view) {
        try {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Log.e(RateHolder.class.getSimpleName(), "Market Intent not found");
        }
        // The never-show flag is saved even when no store app opened.
        // With a null editor nothing is saved, so the prompt can appear again.
        if (this.editor != null) {
            this.editor.putBoolean("dontshowagain", true);
            this.editor.apply();
        }
    }

    public MarketOpenListener(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }
}
