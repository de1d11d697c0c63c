/*
 * Groupie list row for one child history record. It binds a HistoryChildRow's date, time span and
 * lookup status into the list_item_history_child views. Clicks on the options button go to the
 * supplied ItemClickListener together with the item and its position. The view binding is built by
 * hand from four required views. hasSameContentAs compares tag and row data, so the adapter can
 * skip rebinding unchanged rows.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import app.ui.binding.ItemRowBinding;
import app.history.model.HistoryChildRow;

import com.evrorio.loc.R;
import com.xwray.groupie.Item;
import com.xwray.groupie.viewbinding.BindableItem;

import java.util.Objects;

public final class HistoryChildItem extends BindableItem {
    public HistoryChildRow data;
    public final ItemClickListener menuClickListener;
    public final String tag;

    public HistoryChildItem(String tag, HistoryChildRow historyChildRow, ItemClickListener itemClickListener) {
        // historyChildRow is dereferenced here, so a null value fails with a NullPointerException.
        super(historyChildRow.rowId);
        // Unlike a null historyChildRow, a null listener is reported with its name.
        Objects.requireNonNull(itemClickListener, "menuClickListener");
        this.tag = tag;
        this.data = historyChildRow;
        this.menuClickListener = itemClickListener;
    }

    @Override
    public void bind(ViewBinding viewBinding, int position) {
        ItemRowBinding binding = (ItemRowBinding) viewBinding;
        Context context = binding.root.getContext();
        // A new listener is set on each bind, so the position it passes on matches the current
        // binding.
        binding.cOptions.setOnClickListener(new MenuClickListener(this, position));
        // Inactive rows get an empty date, which also clears any text left in a recycled view.
        binding.cDate.setText(this.data.active ? DateFormat.getMediumDateFormat(context).format(this.data.time) : "");
        // With an end time, the two formatted times fill the a_to_b string. Without one, only the
        // start time is shown.
        String timeText = this.data.toTime != null ? context.getString(R.string.a_to_b, DateFormat.getTimeFormat(context).format(this.data.time), DateFormat.getTimeFormat(context).format(this.data.toTime)) : DateFormat.getTimeFormat(context).format(this.data.time);
        binding.cTime.setText(timeText);
        // Three states: -1 shows a cancel icon, 0 an hourglass, and any other value a circle at
        // half scale. Every branch sets the scale, since a recycled view keeps its previous scale.
        int lookupDone = this.data.lookupDone;
        if (lookupDone != -1) {
            if (lookupDone != 0) {
                binding.cStatus.setImageResource(R.drawable.ic_circle);
                binding.cStatus.setScaleX(0.5f);
                binding.cStatus.setScaleY(0.5f);
                return;
            }
            binding.cStatus.setImageResource(R.drawable.ic_hourglass);
            binding.cStatus.setScaleX(1.0f);
            binding.cStatus.setScaleY(1.0f);
            return;
        }
        binding.cStatus.setImageResource(R.drawable.ic_cancel);
        binding.cStatus.setScaleX(1.0f);
        binding.cStatus.setScaleY(1.0f);
    }

    @Override
    public ViewBinding initializeViewBinding(View view) {
        // id follows the view being looked up, so the exception names the first one missing.
        int id = R.id.c_date;
        TextView cDate = view.findViewById(R.id.c_date);
        if (cDate != null) {
            id = R.id.c_options;
            Button cOptions = view.findViewById(R.id.c_options);
            if (cOptions != null) {
                id = R.id.c_status;
                ImageView cStatus = view.findViewById(R.id.c_status);
                if (cStatus != null) {
                    id = R.id.c_time;
                    TextView cTime = view.findViewById(R.id.c_time);
                    if (cTime != null) {
                        return new ItemRowBinding((LinearLayout) view, cDate, cOptions, cStatus, cTime);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public int getLayout() {
        return R.layout.list_item_history_child;
    }

    @Override
    public boolean hasSameContentAs(Item other) {
        if (other instanceof HistoryChildItem) {
            HistoryChildItem historyChildItem = (HistoryChildItem) other;
            return Objects.equals(this.tag, historyChildItem.tag) && Objects.equals(this.data, historyChildItem.data);
        }
        // Items of other types fall back to plain equals.
        return equals(other);
    }
}
