/*
 * Dialog button handler in the geotag journey chooser. It saves the picker's value as
 * "tag_threshold" in the fragment's preferences, then opens an ImagesFragment for the chosen
 * journey. The clicked index picks a HistoryParentRow from tags, and its from and to times plus
 * the threshold become the new fragment's arguments. The fragment switch runs in a coroutine on
 * the GeotagFragment's lifecycle scope. It replaces the activity's content view and adds to the
 * back stack, so Back returns to the previous screen.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwnerKt;

import app.ui.binding.PickerDialogBinding;
import app.history.model.HistoryParentRow;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.ui.GeotagFragment.ChooseJourneyListener.JourneysObserver;

public final class SaveThresholdClickListener implements DialogInterface.OnClickListener {
    public final JourneysObserver holder;
    /**
     * Raw list whose elements are cast to HistoryParentRow and indexed by the dialog's which, so
     * its order must match the dialog's items.
     */
    public final List tags;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        GeotagFragment geotagFragment = this.holder.listener.fragment;
        // With no binding the click does nothing at all.
        if (geotagFragment.binding != null) {
            SharedPreferences sharedPreferences = geotagFragment.pref;
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                PickerDialogBinding pickerDialogBinding = this.holder.listener.fragment.binding;
                // apply() writes asynchronously. The coroutine below reads the threshold from the
                // picker, not from the preferences.
                editor.putInt("tag_threshold", pickerDialogBinding.picker.getValue()).apply();

                // Opens the images of the selected entry
                @DebugMetadata(c = "com.evrorio.loc.ui.GeotagFragment$onCreateView$2$1$d$1$1", f = "GeotagFragment.kt", l = {}, m = "invokeSuspend")
                final class OpenImagesCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
                    // This method does the same work as invokeSuspend() inline, rather than calling it.
                    @Override
                    public final Object invoke(Object scope, Object continuation) {
                        Continuation completion = (Continuation) continuation;
                        SaveThresholdClickListener listener = SaveThresholdClickListener.this;
                        // which is captured from onClick, so the coroutine opens the clicked item
                        // even though it runs later.
                        int position = which;
                        completion.getContext();
                        Unit unit = Unit.INSTANCE;
                        // Unit is never a failure result, so this check never throws.
                        ResultKt.throwOnFailure(unit);
                        Fragment imagesFragment = new ImagesFragment();
                        Bundle bundle = new Bundle();
                        // which must be an index from 0 to size-1, otherwise get throws
                        // IndexOutOfBoundsException.
                        bundle.putLong("fdates", ((HistoryParentRow) listener.tags.get(position)).fromTime);
                        bundle.putLong("tdates", ((HistoryParentRow) listener.tags.get(position)).toTime);
                        PickerDialogBinding pickerDialogBinding = listener.holder.listener.fragment.binding;
                        // The threshold is read again from the picker. It equals the saved value
                        // unless the picker changed before the coroutine ran.
                        bundle.putInt("thresh", pickerDialogBinding.picker.getValue());
                        imagesFragment.setArguments(bundle);
                        FragmentActivity activity = listener.holder.listener.fragment.requireActivity();
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack(null);
                        // android.R.id.content is the activity's root content container, so the
                        // images screen covers the whole activity.
                        transaction.replace(android.R.id.content, imagesFragment);
                        transaction.commit();
                        return unit;
                    }

                    @Override
                    public final Object invokeSuspend(Object result) {
                        // A failed resume result is rethrown before any fragment work starts.
                        ResultKt.throwOnFailure(result);
                        Fragment imagesFragment = new ImagesFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("fdates", ((HistoryParentRow) SaveThresholdClickListener.this.tags.get(which)).fromTime);
                        bundle.putLong("tdates", ((HistoryParentRow) SaveThresholdClickListener.this.tags.get(which)).toTime);
                        PickerDialogBinding pickerDialogBinding = SaveThresholdClickListener.this.holder.listener.fragment.binding;
                        bundle.putInt("thresh", pickerDialogBinding.picker.getValue());
                        imagesFragment.setArguments(bundle);
                        FragmentActivity activity = SaveThresholdClickListener.this.holder.listener.fragment.requireActivity();
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack(null);
                        transaction.replace(android.R.id.content, imagesFragment);
                        transaction.commit();
                        return Unit.INSTANCE;
                    }

                    public OpenImagesCoroutine(Continuation completion) {
                        // Arity 2 matches Function2, which takes a scope and a continuation.
                        super(2, completion);
                    }

                    @Override
                    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                        // Each start builds a fresh instance bound to the given completion. value
                        // is not used.
                        return (Continuation<Unit>) (Continuation) new OpenImagesCoroutine(completion);
                    }
                }
                // launch starts the lambda through create, so the null completion here is replaced
                // by the job's own. The lifecycle scope cancels the job if the fragment is
                // destroyed before it runs.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.holder.listener.fragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new OpenImagesCoroutine(null));
                return;
            }
            // A null pref is reported as the uninitialized property "pref". The following throw is
            // never reached.
            Intrinsics.throwUninitializedPropertyAccessException("pref");
            throw null;
        }
    }

    public SaveThresholdClickListener(JourneysObserver journeysObserver, List list) {
        this.holder = journeysObserver;
        this.tags = list;
    }
}
