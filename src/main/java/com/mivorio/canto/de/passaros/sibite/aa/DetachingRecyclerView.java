/*
 * A RecyclerView that, when detached from its window, swaps in a null adapter. It passes true, so
 * its existing item views are removed and recycled.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach, and leaves the detached view holding no adapter.
        this.swapAdapter(null, true);
    }
}
