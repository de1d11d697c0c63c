package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evrorio.loc.R;

import app.location.DateRangeFormatter;
import app.ui.binding.CardBinding;
import app.history.model.HistoryParentRow;

/**
 * Header card for one history group, showing tag, entry count and date range. Its arrow follows
 * the group's b flag.
 */
public final class HistoryParentItem extends c.d.a.o.a implements c.d.a.e {
    public HistoryParentRow data;
    public c.d.a.d group;
    public final ItemAdapter section;
    public final ItemClickListener listener;
    public ImageView arrowImg;

    public HistoryParentItem(HistoryParentRow data, ItemAdapter section,
                      final ItemClickListener listener) {
        super(data.rowId);
        h.m.b.e.e(data, "data");
        h.m.b.e.e(section, "section");
        this.data = data;
        this.section = section;
        this.listener = listener;
    }

    @Override
    public void e(g.w.a binding, int position) {
        CardBinding b = (CardBinding) binding;
        h.m.b.e.e(b, "binding");
        Context context = b.root.getContext();

        b.pTag.setText(data.tag);
        // The plural form is chosen by data.count, which is also the format argument, so 1 and 3
        // can select different wordings.
        b.pN.setText(
                context.getResources().getQuantityString(R.plurals.n_entries, data.count, data.count));

        h.c_2 fromToString =
                DateRangeFormatter.INSTANCE.formatRange(context, data.fromTime, data.toTime);
        b.pFrom.setText((CharSequence) fromToString.e_3);
        b.pTo.setText((CharSequence) fromToString.f);

        ImageView arrowImg = b.pArrow;
        h.m.b.e.d(arrowImg, "binding.pArrow");
        // Kept in a field because rotateArrow is also called from ExpandClickListener, outside
        // binding.
        this.arrowImg = arrowImg;
        // Without a listener, the options button gets no handler here and the arrow rotation is
        // left as it was.
        if (listener != null) {
            b.pOptions.setOnClickListener(new PositionClickListener(this, position));
            rotateArrow(false);
        }
    }

    @Override
    public g.w.a h(View view) {
        h.m.b.e.e(view, "view");
        // id of the first view that could not be found
        int missingId = R.id.p_arrow;
        ImageView pArrow = (ImageView) view.findViewById(R.id.p_arrow);
        if (pArrow != null) {
            missingId = R.id.p_from;
            TextView pFrom = (TextView) view.findViewById(R.id.p_from);
            if (pFrom != null) {
                missingId = R.id.p_n;
                TextView pN = (TextView) view.findViewById(R.id.p_n);
                if (pN != null) {
                    missingId = R.id.p_options;
                    Button pOptions = (Button) view.findViewById(R.id.p_options);
                    if (pOptions != null) {
                        missingId = R.id.p_tag;
                        TextView pTag = (TextView) view.findViewById(R.id.p_tag);
                        if (pTag != null) {
                            missingId = R.id.p_to;
                            TextView pTo = (TextView) view.findViewById(R.id.p_to);
                            if (pTo != null) {
                                CardBinding b = new CardBinding((ConstraintLayout) view, pArrow, pFrom, pN,
                                        pOptions, pTag, pTo);
                                h.m.b.e.d(b, "ListItemHistoryParentBinding.bind(view)");
                                return b;
                            }
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Needs arrowImg from e and group from c to be set first. The end angle is 90 degrees, or -90
     * in right-to-left layouts.
     */
    public final void rotateArrow(final boolean animated) {
        final ImageView arrowImg = this.arrowImg;
        final float endRot =
                (arrowImg.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ? -90f : 90f;
        final float from;
        final float to;
        if (group.b) {
            from = 0;
            to = endRot;
        } else {
            from = endRot;
            to = 0;
        }
        // Animates from the opposite angle, e.g. opening in left-to-right goes from 0 to 90.
        // Without animation it jumps straight to the end angle.
        if (animated) {
            ObjectAnimator x = ObjectAnimator.ofFloat(arrowImg, "rotation", from, to);
            x.start();
        } else {
            arrowImg.setRotation(to);
        }
    }

    @Override
    public void c(c.d.a.d onToggleListener) {
        h.m.b.e.e(onToggleListener, "onToggleListener");
        // The group ExpandClickListener toggles and rotateArrow reads.
        group = onToggleListener;
    }

    @Override
    public int f() {
        return R.layout.list_item_history_parent;
    }

    @Override
    public boolean i() {
        return true;
    }
}
