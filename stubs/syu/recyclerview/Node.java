package syu.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the syu RecyclerView helpers: one row of a NodeAdapter. It holds the row's data,
 * names the layout the adapter inflates for it and binds that layout; the adapter passes clicks
 * on the row to it.
 */
public abstract class Node<T> {
    private T mData;

    /** The row's data. */
    public T getData() {
        return mData;
    }

    /**
     * The row's data cast to D, for Kotlin's getData<D>(). The parameter is never passed: it only
     * keeps this method apart from getData(), so that getData() and data still mean the one above.
     */
    @SuppressWarnings("unchecked")
    public <D> D getData(Object... unused) {
        return (D) mData;
    }

    /** The layout resource id the adapter inflates for this row; it is also the view type. */
    public abstract int getViewType();

    public abstract void onBindViewHolder(ViewHolder holder);

    public void onClick(RecyclerView.ViewHolder holder, int position) {
    }

    /** Called only by a NodeAdapter made with NodeAdapter(true). True when the press is used. */
    public boolean onLongClick(RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    /**
     * One node of nodeClass per item of list, holding that item; nodeClass has a no-arg ctor.
     */
    public static <T> List<Node<?>> createNodesWithAdapter(List<T> list,
            Class<? extends Node<?>> nodeClass, NodeAdapter adapter) {
        return createNodesWithAdapter(list, nodeClass, adapter, null);
    }

    /**
     * One node of nodeClass per item of list, holding that item. An inner (non-static) nodeClass
     * is made with outer as its enclosing instance; any other class with its no-arg ctor. The
     * adapter is not needed by this stand-in.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<Node<?>> createNodesWithAdapter(List<T> list,
            Class<? extends Node<?>> nodeClass, NodeAdapter adapter, Object outer) {
        Class<?> enclosing = nodeClass.getEnclosingClass();
        boolean inner = enclosing != null && !Modifier.isStatic(nodeClass.getModifiers());
        List<Node<?>> nodes = new ArrayList<>(list.size());
        try {
            Constructor<? extends Node<?>> ctor = inner
                    ? nodeClass.getDeclaredConstructor(enclosing)
                    : nodeClass.getDeclaredConstructor();
            for (T item : list) {
                Node<T> node = (Node<T>) (inner ? ctor.newInstance(outer) : ctor.newInstance());
                node.mData = item;
                nodes.add(node);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + nodeClass.getName(), e);
        }
        return nodes;
    }
}
