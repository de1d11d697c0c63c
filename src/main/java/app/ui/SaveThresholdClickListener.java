package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.binding.PickerDialogBinding;
import app.history.model.HistoryParentRow;

import java.util.List;

/**
 * Saves the picker value as "tag_threshold", then opens ImagesFragment for the clicked entry in
 * tags.
 */
public final class SaveThresholdClickListener implements DialogInterface.OnClickListener {
    public final JourneysObserver holder;
    public final List tags;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        GeotagFragment geotagFragment = this.holder.parent.fragment;
        // With a null binding nothing happens: no save and no navigation.
        if (geotagFragment.binding != null) {
            SharedPreferences sharedPreferences = geotagFragment.pref;
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                PickerDialogBinding pickerDialogBinding = this.holder.parent.fragment.binding;
                h.m.b.e.c(pickerDialogBinding);
                // apply() writes the preference asynchronously.
                edit.putInt("tag_threshold", pickerDialogBinding.picker.getValue()).apply();

                // Opens the images of the selected entry
                @h.k.j.a.e(c = "com.evrorio.loc.ui.GeotagFragment$onCreateView$2$1$d$1$1", f = "GeotagFragment.kt", l = {}, m = "invokeSuspend")
                final class OpenImagesCoroutine extends h.k.j.a.h_2 implements h.m.a.c_2 {
                    // This method does the same work as g() inline, rather than calling it.
                    @Override
                    public final Object c(Object scope, Object continuation) {
                        h.k.d completion = (h.k.d) continuation;
                        h.m.b.e.e(completion, "completion");
                        SaveThresholdClickListener listener = SaveThresholdClickListener.this;
                        // which is used as an index into tags, so it must lie within the list's
                        // bounds.
                        int position = which;
                        completion.d();
                        h.h_2 unit = h.h_2.a;
                        c.c.a.b.a.o0(unit);
                        Fragment imagesFragment = new ImagesFragment();
                        Bundle bundle = new Bundle();
                        // The fragment reads "fdates" and "tdates" as the entry's time range and
                        // "thresh" as the picker value that was just saved.
                        bundle.putLong("fdates", ((HistoryParentRow) listener.tags.get(position)).fromTime);
                        bundle.putLong("tdates", ((HistoryParentRow) listener.tags.get(position)).toTime);
                        PickerDialogBinding pickerDialogBinding = listener.holder.parent.fragment.binding;
                        h.m.b.e.c(pickerDialogBinding);
                        bundle.putInt("thresh", pickerDialogBinding.picker.getValue());
                        imagesFragment.o0(bundle);
                        g.l.b.e activity = listener.holder.parent.fragment.i0();
                        h.m.b.e.d(activity, "requireActivity()");
                        g.l.b.r fragmentManager = activity.m();
                        g.l.b.a transaction = new g.l.b.a(fragmentManager);
                        transaction.c(null);
                        transaction.g(android.R.id.content, imagesFragment);
                        transaction.d();
                        return unit;
                    }

                    @Override
                    public final Object g(Object result) {
                        c.c.a.b.a.o0(result);
                        Fragment imagesFragment = new ImagesFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("fdates", ((HistoryParentRow) SaveThresholdClickListener.this.tags.get(which)).fromTime);
                        bundle.putLong("tdates", ((HistoryParentRow) SaveThresholdClickListener.this.tags.get(which)).toTime);
                        PickerDialogBinding pickerDialogBinding = SaveThresholdClickListener.this.holder.parent.fragment.binding;
                        h.m.b.e.c(pickerDialogBinding);
                        bundle.putInt("thresh", pickerDialogBinding.picker.getValue());
                        imagesFragment.o0(bundle);
                        g.l.b.e activity = SaveThresholdClickListener.this.holder.parent.fragment.i0();
                        h.m.b.e.d(activity, "requireActivity()");
                        g.l.b.r fragmentManager = activity.m();
                        g.l.b.a transaction = new g.l.b.a(fragmentManager);
                        transaction.c(null);
                        transaction.g(android.R.id.content, imagesFragment);
                        transaction.d();
                        return h.h_2.a;
                    }

                    public OpenImagesCoroutine(h.k.d completion) {
                        super(2, completion);
                    }

                    @Override
                    public final h.k.d<h.h_2> e(Object value, h.k.d<?> completion) {
                        h.m.b.e.e(completion, "completion");
                        return (h.k.d<h.h_2>) (h.k.d) new OpenImagesCoroutine(completion);
                    }
                }
                // The coroutine is created with a null completion.
                c.c.a.b.a.P(g.n.n.a(this.holder.parent.fragment), null, 0, new OpenImagesCoroutine(null), 3, null);
                return;
            }
            // This line is reached only when pref is null. The throw that follows means the method
            // never returns normally here.
            h.m.b.e.j("pref");
            throw null;
        }
    }

    public SaveThresholdClickListener(JourneysObserver journeysObserver, List list) {
        this.holder = journeysObserver;
        this.tags = list;
    }
}
