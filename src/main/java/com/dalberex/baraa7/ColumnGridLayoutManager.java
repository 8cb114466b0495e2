package com.dalberex.baraa7;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom {@link GridLayoutManager} that always displays the grid view with
 * a column count of {@link #spanCount} or a little more if the screen is too wide.
 * See inner class {@link ColumnLayoutListener}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  @Override public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  @Override public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    this.recyclerRef = new WeakReference<>(recyclerView);
    // The span count requested in the constructor reaches this.spanCount through setSpanCount,
    // which the superclass constructor calls. The computed count goes to the superclass alone, so
    // this.spanCount keeps that base count.
    int possibleSpanCount = computeSpanCount(this.spanCount);
    super.setSpanCount(possibleSpanCount);
  }

  @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerRef = new WeakReference<>(null);
  }

  /**
   * Returns startSpanCount unchanged when there is no attached view, the view has no width yet, or
   * no adjustment is wanted.
   */
  protected final int computeSpanCount(int startSpanCount) {
    int spanCount = startSpanCount;
    RecyclerView recyclerView = this.recyclerRef.get();
    if (recyclerView == null) {
      // do nothing
    } else {
      int gridViewWidth = recyclerView.getWidth();
      if (gridViewWidth == 0) {
        // not laid out yet: compute again once the layout is known
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
      } else {
        Context ctx = recyclerView.getContext();
        if (DisplayUtils.shouldAdjustColumns(ctx)) {
          // Target column width is the screen width split into startSpanCount columns. Example:
          // screen 1080 with 3 spans gives 360; a 1400-wide grid then tries 3 (466), 4 (350), 5
          // (280) and stops at 4, whose difference of 10 is smallest.
          int columnWidth = DisplayUtils.getScreenWidth(ctx) / startSpanCount;
          int bestSpans = spanCount;
          int bestWidthDiff = Integer.MAX_VALUE;
          int currentWidthDiff = Integer.MAX_VALUE;
          // At most nine counts are tried, from startSpanCount to startSpanCount+8, and the search
          // stops as soon as the difference grows again.
          for (int i = 0; i < 9; i++) {
            int newSpans = startSpanCount + i;
            int newColumnWidth = gridViewWidth / newSpans;
            currentWidthDiff = Math.abs(newColumnWidth - columnWidth);
            if (currentWidthDiff < bestWidthDiff) {
              bestSpans = newSpans;
              bestWidthDiff = currentWidthDiff;
            } else if (currentWidthDiff > bestWidthDiff) {
              break;
            }
          }
          spanCount = bestSpans;
        }
      }
    }
    return spanCount;
  }

  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public ColumnLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // Before API 16 only the older remove method exists.
      if (Build.VERSION.SDK_INT < 16) {
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // The base count is passed again rather than the current one, so repeated layouts do not
      // keep increasing the span count.
      int newSpanCount = ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount);
      ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
    }
  }
}
