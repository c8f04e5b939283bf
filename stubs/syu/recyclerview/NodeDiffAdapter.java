package syu.recyclerview;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the syu RecyclerView helpers: the DiffUtil callback between two node lists. Items
 * are the same when their data are equal; by default their contents are then the same too.
 */
public class NodeDiffAdapter extends DiffUtil.Callback {
    private final List<Node<?>> mOldList;
    private final List<Node<?>> mNewList;

    /** A null list counts as empty. */
    public NodeDiffAdapter(List<Node<?>> oldList, List<Node<?>> newList) {
        mOldList = oldList;
        mNewList = newList;
    }

    public List<Node<?>> getOldList() {
        return mOldList;
    }

    public List<Node<?>> getNewList() {
        return mNewList;
    }

    @Override
    public int getOldListSize() {
        return mOldList == null ? 0 : mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList == null ? 0 : mNewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(mOldList.get(oldItemPosition).getData(),
                mNewList.get(newItemPosition).getData());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return areItemsTheSame(oldItemPosition, newItemPosition);
    }
}
