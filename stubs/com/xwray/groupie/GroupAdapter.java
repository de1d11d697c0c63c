// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over groups, showing their items one after another. An item's layout is
 * its view type; changes of the groups reach the adapter and are shown as a diff.
 */
public class GroupAdapter<VH extends GroupieViewHolder> extends RecyclerView.Adapter<VH> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Root root = new Root();
    private List<Item> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private int spanCount = 1;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** The number of columns of a grid showing the items (each item takes one place). */
    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    /** Shows groups in place of the current ones from the main thread's queue, then tells listener. */
    public void updateAsync(List<? extends Group> groups, final boolean detectMoves,
                            final OnAsyncUpdateListener listener) {
        final List<Group> copy = new ArrayList<>(groups);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // In this stub the diff is computed here on the main thread, whereas Groupie's
                // updateAsync computes it on a background thread and applies it on the main
                // thread.
                root.set(copy, detectMoves);
                if (listener != null)
                    listener.onUpdateComplete();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayout();
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Creates the holder from the first item with this layout, where Groupie first tries the
        // item it last returned a view type for.
        for (Item item : items) {
            if (item.getLayout() == viewType)
                return (VH) item.createViewHolder(view);
        }
        throw new IllegalStateException("No item has layout " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        final Item item = items.get(position);
        item.bind(holder, position);
        final OnItemClickListener listener = onItemClickListener;
        if (listener != null && item.isClickable()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, view);
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    /** Holds the top groups; every change below it is diffed against the items shown. */
    private final class Root extends Node {
        private final List<Node> groups = new ArrayList<>();

        void set(List<Group> newGroups, boolean detectMoves) {
            for (Node group : groups)
                group.parent = null;
            groups.clear();
            for (Group group : newGroups)
                groups.add(adopt(this, group));
            refresh(detectMoves);
        }

        @Override
        void onChanged() {
            // Any change of a group below rediffs the whole item list here, where Groupie passes
            // the group's own range notifications to the adapter.
            refresh(true);
        }

        @Override
        void onItemChanged(Item item) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == item)
                    notifyItemChanged(i);
            }
        }

        private void refresh(boolean detectMoves) {
            final List<Item> old = items;
            final List<Item> now = new ArrayList<>();
            collect(now);
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return old.size();
                }

                @Override
                public int getNewListSize() {
                    return now.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    Item a = old.get(oldPosition);
                    Item b = now.get(newPosition);
                    return a == b || (a.getLayout() == b.getLayout() && a.getId() == b.getId());
                }

                @Override
                @SuppressWarnings("unchecked")
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return old.get(oldPosition).hasSameContentAs(now.get(newPosition));
                }
            }, detectMoves);
            items = now;
            diff.dispatchUpdatesTo(GroupAdapter.this);
        }

        @Override
        void collect(List<Item> out) {
            for (Node group : groups)
                group.collect(out);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }
    }
}
