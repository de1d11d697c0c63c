/*
 * Renders the header card for one history group and keeps its arrow in step with the group's
 * expanded state. Groupie calls initializeViewBinding to build a CardBinding from the inflated
 * layout, then bind to fill it. When a listener is present, setExpandableGroup must run before
 * bind, because bind calls rotateArrow, which reads group. ExpandClickListener toggles the group
 * when the card is clicked and then calls rotateArrow(true). The options button reaches the
 * listener through PositionClickListener.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evrorio.loc.R;
import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.ExpandableItem;
import com.xwray.groupie.viewbinding.BindableItem;

import app.location.DateRangeFormatter;
import app.ui.binding.CardBinding;
import app.history.model.HistoryParentRow;
import kotlin.Pair;

/**
 * Header card for one history group, showing tag, entry count and date range. Its arrow follows
 * the group's expanded state.
 */
public final class HistoryParentItem extends BindableItem implements ExpandableItem {
    public HistoryParentRow data;
    public ExpandableGroup group;
    /**
     * ExpandClickListener clears this when a click collapses the group.
     */
    public final ItemAdapter section;
    /**
     * May be null, in which case bind leaves the options button without a handler and skips
     * resetting the arrow.
     */
    public final ItemClickListener listener;
    /**
     * Set on each bind and read by rotateArrow, so calling rotateArrow before any bind fails with
     * a NullPointerException.
     */
    public ImageView arrowImg;

    public HistoryParentItem(HistoryParentRow data, ItemAdapter section,
                      final ItemClickListener listener) {
        // rowId becomes the Groupie item id, which matches this item across list updates.
        super(data.rowId);
        this.data = data;
        this.section = section;
        this.listener = listener;
    }

    @Override
    public void bind(ViewBinding binding, int position) {
        CardBinding b = (CardBinding) binding;
        Context context = b.root.getContext();

        b.pTag.setText(data.tag);
        // data.count both selects the plural form and is the number formatted into it.
        b.pN.setText(
                context.getResources().getQuantityString(R.plurals.n_entries, data.count, data.count));

        Pair<String, String> fromToString =
                DateRangeFormatter.formatRange(context, data.fromTime, data.toTime);
        b.pFrom.setText(fromToString.getFirst());
        b.pTo.setText(fromToString.getSecond());

        this.arrowImg = b.pArrow;
        if (listener != null) {
            b.pOptions.setOnClickListener(new PositionClickListener(this, position));
            // Snaps the arrow to its resting angle for the current state, for example 90 for an
            // expanded group in a left-to-right layout.
            rotateArrow(false);
        }
    }

    @Override
    public ViewBinding initializeViewBinding(View view) {
        // id of the first view that could not be found
        int missingId = R.id.p_arrow;
        ImageView pArrow = view.findViewById(R.id.p_arrow);
        // missingId is updated before each lookup, so if p_from is absent the exception names
        // p_from rather than p_arrow.
        if (pArrow != null) {
            missingId = R.id.p_from;
            TextView pFrom = view.findViewById(R.id.p_from);
            if (pFrom != null) {
                missingId = R.id.p_n;
                TextView pN = view.findViewById(R.id.p_n);
                if (pN != null) {
                    missingId = R.id.p_options;
                    Button pOptions = view.findViewById(R.id.p_options);
                    if (pOptions != null) {
                        missingId = R.id.p_tag;
                        TextView pTag = view.findViewById(R.id.p_tag);
                        if (pTag != null) {
                            missingId = R.id.p_to;
                            TextView pTo = view.findViewById(R.id.p_to);
                            if (pTo != null) {
                                return new CardBinding((ConstraintLayout) view, pArrow, pFrom, pN,
                                        pOptions, pTag, pTo);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the id's full package:type/name form for the message.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Needs arrowImg from bind and group from setExpandableGroup to be set first. The end angle is 90 degrees, or -90
     * in right-to-left layouts.
     */
    public final void rotateArrow(final boolean animated) {
        final ImageView arrowImg = this.arrowImg;
        final float endRot =
                (arrowImg.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ? -90f : 90f;
        final float from;
        final float to;
        // When expanded, the arrow turns from 0 to endRot, for example 0 to 90 in left-to-right.
        // When collapsed, it turns back from endRot to 0.
        if (group.isExpanded()) {
            from = 0;
            to = endRot;
        } else {
            from = endRot;
            to = 0;
        }
        if (animated) {
            ObjectAnimator.ofFloat(arrowImg, "rotation", from, to).start();
        } else {
            // Without animation only the end angle applies, so the arrow shows the resting angle
            // for the current state.
            arrowImg.setRotation(to);
        }
    }

    @Override
    public void setExpandableGroup(ExpandableGroup group) {
        this.group = group;
    }

    @Override
    public int getLayout() {
        return R.layout.list_item_history_parent;
    }

    @Override
    public boolean isClickable() {
        // Returning true lets Groupie deliver taps on the card to the adapter's item click
        // listener.
        return true;
    }
}
