/*
 * Runnable that calls snapToTargetNow on the given SnapRecyclerView when the posted task runs.
 */
package com.skt.prod.together.widget;

public final class SnapRunnable implements Runnable {

    public final SnapRecyclerView recyclerView;


    public SnapRunnable(SnapRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        this.recyclerView.snapToTargetNow();
    }

}
