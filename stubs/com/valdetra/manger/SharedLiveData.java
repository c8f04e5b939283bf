package com.valdetra.manger;

import androidx.lifecycle.MutableLiveData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the car-service stand-in: one value of the car's state as every model instance sees it.
 * Each instance has its own LiveData (as each connects to the service), and a value set on any
 * of them reaches all of them, as the service feeds every instance.
 */
public class SharedLiveData<T> extends MutableLiveData<T> {
    /** The state behind the members: the current value and the instances that show it. */
    public static class Group<T> {
        private final List<WeakReference<SharedLiveData<T>>> mMembers = new ArrayList<>();
        private T mValue;
        private boolean mSet;

        /** No value yet: members hold none until one is set. */
        public Group() {
        }

        public Group(T value) {
            mValue = value;
            mSet = true;
        }

        public T getValue() {
            return mValue;
        }

        public SharedLiveData<T> member() {
            SharedLiveData<T> member = mSet ? new SharedLiveData<>(this, mValue) : new SharedLiveData<>(this);
            synchronized (mMembers) {
                mMembers.add(new WeakReference<>(member));
            }
            return member;
        }

        private void set(T value) {
            mValue = value;
            mSet = true;
            List<SharedLiveData<T>> members = new ArrayList<>();
            synchronized (mMembers) {
                mMembers.removeIf(ref -> ref.get() == null);
                for (WeakReference<SharedLiveData<T>> ref : mMembers) members.add(ref.get());
            }
            for (SharedLiveData<T> member : members) {
                if (member != null) member.setOwn(value);
            }
        }
    }

    private final Group<T> mGroup;

    private SharedLiveData(Group<T> group) {
        mGroup = group;
    }

    private SharedLiveData(Group<T> group, T value) {
        super(value);
        mGroup = group;
    }

    private void setOwn(T value) {
        super.setValue(value);
    }

    @Override
    public void setValue(T value) {
        mGroup.set(value);
    }
}
