package app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwnerKt;

import com.evrorio.loc.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.Item;
import com.xwray.groupie.OnItemClickListener;

import app.history.model.HistoryChildRow;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Handles a click on a history row. Parent rows expand or collapse their group. Child rows open
 * the route map once their address is resolved, or otherwise show a dialog explaining why not.
 */
public final class ExpandClickListener implements OnItemClickListener {
    public final HistoryFragment fragment;

    public ExpandClickListener(final HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(Item item, View view) {
        if (item instanceof HistoryParentItem) {
            HistoryParentItem parentItem = (HistoryParentItem) item;
            ExpandableGroup group = parentItem.group;
            // This branch runs before the group is toggled below, so it sees the state from before
            // the click. ParentsPopulateJob is launched only while the group is still closed.
            if (!group.isExpanded()) {
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ParentsPopulateJob(this, item));
            } else {
                parentItem.section.clear();
            }
            // toggle the group and tell its observer which rows were added or removed
            parentItem.group.onToggleExpanded();
            // Called after the flip because rotateArrow reads isExpanded() to choose its end angle.
            parentItem.rotateArrow(true);
        } else if (item instanceof HistoryChildItem) {
            HistoryChildItem childItem = (HistoryChildItem) item;
            int lookupStatus = childItem.data.lookupDone;
            // -2: the address has been resolved
            if (lookupStatus == -2) {
                Bundle bundle = new Bundle();
                // The single row is still sent as an array under "historyChildArray", together
                // with the item's tag.
                bundle.putParcelableArray("historyChildArray", new HistoryChildRow[]{childItem.data});
                bundle.putString("tag", childItem.tag);
                Fragment routeMapFragment = new RouteMapFragment();
                routeMapFragment.setArguments(bundle);
                FragmentActivity activity = fragment.requireActivity();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(android.R.id.content, routeMapFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                // 0: no lookup has been done yet
                int addrMsgId = (lookupStatus == 0) ?
                        R.string.not_resolved : R.string.couldnt_resolve;
                String addrMsg = fragment.getString(addrMsgId);
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(fragment.requireContext());
                dialog.setMessage(addrMsg);
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.show();
            }
        }
    }
}
