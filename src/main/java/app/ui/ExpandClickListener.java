package app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evrorio.loc.R;

import app.history.model.HistoryChildRow;

/**
 * Handles a click on a history row. Parent rows expand or collapse their group. Child rows open
 * the route map once their address is resolved, or otherwise show a dialog explaining why not.
 */
public final class ExpandClickListener implements c.d.a.l {
    public final HistoryFragment fragment;

    public ExpandClickListener(final HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a(c.d.a.o.a<c.d.a.i_2> item, View view) {
        h.m.b.e.e(item, "item");
        h.m.b.e.e(view, "view");
        if ((Object) item instanceof HistoryParentItem) {
            HistoryParentItem parentItem = (HistoryParentItem) (Object) item;
            c.d.a.d group = parentItem.group;
            // This branch runs before the flag is flipped below, so it sees the state from before
            // the click. ParentsPopulateJob is launched only while b is still false.
            if (!group.b) {
                c.c.a.b.a.P(g.n.n.a(fragment), null, 0, new ParentsPopulateJob(this, item, null), 3, null);
            } else {
                parentItem.section.p();
            }
            // toggle the group and tell its observer which rows were added or removed
            c.d.a.d toggled = parentItem.group;
            int oldCount = toggled.b();
            toggled.b ^= true;
            int newCount = toggled.b();
            // Worked example: with a count of 5 before and 1 after, it reports 4 rows from
            // position 1 via e. Going from 1 to 5 reports 4 rows from position 1 via d.
            if (oldCount > newCount) {
                toggled.a_3.e(toggled, newCount, oldCount - newCount);
            } else {
                toggled.a_3.d(toggled, oldCount, newCount - oldCount);
            }
            // Called after the flip because rotateArrow reads group.b to choose its end angle.
            parentItem.rotateArrow(true);
        } else if ((Object) item instanceof HistoryChildItem) {
            HistoryChildItem childItem = (HistoryChildItem) (Object) item;
            int addrRet = childItem.data.lookupDone;
            // -2: the address has been resolved
            if (addrRet == -2) {
                Bundle bundle = new Bundle();
                // The single row is still sent as an array under "historyChildArray", together
                // with the item's tag.
                bundle.putParcelableArray("historyChildArray", new HistoryChildRow[]{childItem.data});
                bundle.putString("tag", childItem.tag);
                Fragment routeMapFragment = new RouteMapFragment();
                routeMapFragment.o0(bundle);
                g.l.b.e activity = fragment.i0();
                h.m.b.e.d(activity, "requireActivity()");
                g.l.b.r childFragmentManager = activity.m();
                g.l.b.a transaction = new g.l.b.a(childFragmentManager);
                transaction.g(android.R.id.content, routeMapFragment);
                transaction.c(null);
                transaction.d();
            } else {
                // 0: no lookup has been done yet
                int addrMsgId = (addrRet == 0) ?
                        R.string.not_resolved : R.string.couldnt_resolve;
                String addrMsg = fragment.u(addrMsgId);
                c.c.a.b.p.b dialog = new c.c.a.b.p.b(fragment.j0());
                dialog.a_3.g = addrMsg;
                dialog.d(android.R.string.ok, null);
                dialog.b();
            }
        }
    }
}
