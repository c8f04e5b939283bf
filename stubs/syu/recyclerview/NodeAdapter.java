package syu.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the syu RecyclerView helpers: an adapter over a list of nodes. Each row's view type
 * is its node's layout id, inflated from the parent; the node binds it, and a click on the row goes
 * to the node's onClick (a long click to its onLongClick when the adapter was made with true).
 */
public class NodeAdapter extends RecyclerView.Adapter<ViewHolder> {
    /** The nodes shown, in order. */
    public final NodeList mData = new NodeList();
    private final boolean mLongClick;

    public NodeAdapter() {
        this(false);
    }

    /** longClick: long clicks on a row go to its node's onLongClick. */
    public NodeAdapter(boolean longClick) {
        mLongClick = longClick;
    }

    public void replace(List<Node<?>> nodes) {
        replaceWithoutNotify(nodes);
        notifyDataSetChanged();
    }

    /** Takes the nodes without telling the RecyclerView (after a DiffUtil dispatch, say). */
    public void replaceWithoutNotify(List<Node<?>> nodes) {
        mData.setChildren(nodes);
    }

    public void clear() {
        mData.getChildren().clear();
        notifyDataSetChanged();
    }

    /** The first node whose data equals data, or null. */
    public Node<?> findNode(Object data) {
        int position = mData.positionOf(data);
        return position < 0 ? null : mData.getChildren().get(position);
    }

    @Override
    public int getItemCount() {
        return mData.getChildren().size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData.getChildren().get(position).getViewType();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                mData.getChildren().get(position).onClick(holder, position);
            }
        });
        if (mLongClick) {
            view.setOnLongClickListener(v -> {
                int position = holder.getBindingAdapterPosition();
                return position != RecyclerView.NO_POSITION
                        && mData.getChildren().get(position).onLongClick(holder, position);
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        mData.getChildren().get(position).onBindViewHolder(holder);
    }

    /** The adapter's node list. */
    public static class NodeList {
        private List<Node<?>> mChildren = new ArrayList<>();

        /** The nodes themselves (a mutable list), not a copy. */
        public List<Node<?>> getChildren() {
            return mChildren;
        }

        /** Keeps a copy of nodes. */
        public void setChildren(List<Node<?>> nodes) {
            mChildren = new ArrayList<>(nodes);
        }

        public int indexOf(Node<?> node) {
            return mChildren.indexOf(node);
        }

        /** The position of the first node whose data equals data, or -1. */
        public int positionOf(Object data) {
            for (int i = 0; i < mChildren.size(); i++) {
                if (Objects.equals(mChildren.get(i).getData(), data)) return i;
            }
            return -1;
        }
    }
}
