package com.nordatra.ipctester.base.utils;

import java.util.ArrayDeque;

// A fixed pool of elements passed, oldest first, from a producer to a consumer as free (clean)
// and filled (dirty) ones.
public abstract class RecycleQueue<T> {
    private final ArrayDeque<T> mCleanQueue = new ArrayDeque<>();
    private final ArrayDeque<T> mDirtyQueue = new ArrayDeque<>();
    private T mCleanElement; // last given by cleanElementOut
    private T mDirtyElement; // last given by dirtyElementOut

    public RecycleQueue(int maxCount) {
        for (int i = 0; i < maxCount; i++) {
            mCleanQueue.add(newElementInstance());
        }
    }

    protected abstract T newElementInstance();

    // With none free, force takes the oldest filled element, else this waits for a recycled one.
    public synchronized T cleanElementOut(boolean force) throws InterruptedException {
        while (mCleanQueue.isEmpty() && (!force || mDirtyQueue.isEmpty())) {
            wait();
        }
        mCleanElement = mCleanQueue.isEmpty() ? mDirtyQueue.poll() : mCleanQueue.poll();
        return mCleanElement;
    }

    public synchronized void cleanElementQueueIn() {
        mDirtyQueue.add(mCleanElement);
        mCleanElement = null;
        notifyAll();
    }

    // null when no filled element came within timeoutMs
    public synchronized T dirtyElementOut(int timeoutMs) throws InterruptedException {
        if (mDirtyQueue.isEmpty()) {
            wait(timeoutMs);
        }
        mDirtyElement = mDirtyQueue.poll();
        return mDirtyElement;
    }

    public synchronized void dirtyRecycle() {
        mCleanQueue.add(mDirtyElement);
        mDirtyElement = null;
        notifyAll();
    }

    public synchronized void dirtyFlush() {
        mCleanQueue.addAll(mDirtyQueue);
        mDirtyQueue.clear();
        notifyAll();
    }
}
