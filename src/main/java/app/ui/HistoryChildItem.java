package app.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.location.databinding.ListItemHistoryChildBinding;
import app.history.model.HistoryChildRow;

import com.evrorio.loc.R;

/**
 * One child row under a history group, keyed by the row's rowId.
 */
public final class HistoryChildItem extends c.d.a.o.a {
    public HistoryChildRow data;
    public final ItemClickListener menuClickListener;
    public final String tag;

    public HistoryChildItem(String str, HistoryChildRow historyChildRow, ItemClickListener itemClickListener) {
        // historyChildRow is dereferenced here, before the checks below, so a null value fails
        // with a NullPointerException.
        super(historyChildRow.rowId);
        h.m.b.e.e(str, "tag");
        h.m.b.e.e(historyChildRow, "data");
        h.m.b.e.e(itemClickListener, "menuClickListener");
        this.tag = str;
        this.data = historyChildRow;
        this.menuClickListener = itemClickListener;
    }

    @Override
    public void e(g.w.a viewBinding, int position) {
        ListItemHistoryChildBinding binding = (ListItemHistoryChildBinding) viewBinding;
        h.m.b.e.e(binding, "binding");
        LinearLayout linearLayout = binding.root;
        h.m.b.e.d(linearLayout, "binding.root");
        Context context = linearLayout.getContext();
        // A new listener is attached on every bind so that it carries the current position.
        binding.cOptions.setOnClickListener(new MenuClickListener(this, position));
        TextView textView = binding.cDate;
        h.m.b.e.d(textView, "binding.cDate");
        // Only active rows show a date. Other rows show an empty string.
        textView.setText(this.data.active ? DateFormat.getMediumDateFormat(context).format(Long.valueOf(this.data.time)) : "");
        TextView timeView = binding.cTime;
        h.m.b.e.d(timeView, "binding.cTime");
        // With toTime set, the text reads start "to" end through a_to_b. Otherwise only the start
        // time is shown.
        String format = this.data.toTime != null ? context.getString(R.string.a_to_b, new Object[]{DateFormat.getTimeFormat(context).format(Long.valueOf(this.data.time)), DateFormat.getTimeFormat(context).format(this.data.toTime)}) : DateFormat.getTimeFormat(context).format(Long.valueOf(this.data.time));
        timeView.setText(format);
        // Status icons: -1 shows cancel, 0 shows an hourglass, and any other value shows a circle
        // at half scale. Views are reused across binds, so the other branches reset the scale to
        // 1.0 to clear a leftover 0.5.
        int lookupDone = this.data.lookupDone;
        if (lookupDone != -1) {
            if (lookupDone != 0) {
                binding.cStatus.setImageResource(R.drawable.ic_circle);
                ImageView imageView = binding.cStatus;
                h.m.b.e.d(imageView, "binding.cStatus");
                imageView.setScaleX(0.5f);
                ImageView statusView = binding.cStatus;
                h.m.b.e.d(statusView, "binding.cStatus");
                statusView.setScaleY(0.5f);
                return;
            }
            binding.cStatus.setImageResource(R.drawable.ic_hourglass);
            ImageView pendingView = binding.cStatus;
            h.m.b.e.d(pendingView, "binding.cStatus");
            pendingView.setScaleX(1.0f);
            ImageView pendingStatusView = binding.cStatus;
            h.m.b.e.d(pendingStatusView, "binding.cStatus");
            pendingStatusView.setScaleY(1.0f);
            return;
        }
        binding.cStatus.setImageResource(R.drawable.ic_cancel);
        ImageView failedView = binding.cStatus;
        h.m.b.e.d(failedView, "binding.cStatus");
        failedView.setScaleX(1.0f);
        ImageView failedStatusView = binding.cStatus;
        h.m.b.e.d(failedStatusView, "binding.cStatus");
        failedStatusView.setScaleY(1.0f);
    }

    @Override
    public g.w.a h(View view) {
        h.m.b.e.e(view, "view");
        // id tracks the view being looked up, so the error names the first one that is missing.
        int id = R.id.c_date;
        TextView textView = (TextView) view.findViewById(R.id.c_date);
        if (textView != null) {
            id = R.id.c_options;
            Button button = (Button) view.findViewById(R.id.c_options);
            if (button != null) {
                id = R.id.c_status;
                ImageView imageView = (ImageView) view.findViewById(R.id.c_status);
                if (imageView != null) {
                    id = R.id.c_time;
                    TextView timeView = (TextView) view.findViewById(R.id.c_time);
                    if (timeView != null) {
                        ListItemHistoryChildBinding binding = new ListItemHistoryChildBinding((LinearLayout) view, textView, button, imageView, timeView);
                        h.m.b.e.d(binding, "ListItemHistoryChildBinding.bind(view)");
                        return binding;
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public int f() {
        return R.layout.list_item_history_child;
    }

    @Override
    public boolean g(c.d.a.o.a other) {
        h.m.b.e.e(other, "other");
        if (other instanceof HistoryChildItem) {
            String str = this.tag;
            HistoryChildItem historyChildItem = (HistoryChildItem) other;
            return h.m.b.e.a(str, historyChildItem.tag) && h.m.b.e.a(this.data, historyChildItem.data);
        }
        return equals(other);
    }
}
