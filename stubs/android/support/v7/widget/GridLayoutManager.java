/*
 * Stand-in for the support library's GridLayoutManager (android.support.v7.widget), which no
 * registry serves: it keeps the span count, set through setSpanCount from the constructor on.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
  private int spanCount;

  public GridLayoutManager(Context context, int spanCount) {
    setSpanCount(spanCount);
  }

  public void setSpanCount(int spanCount) {
    if (spanCount < 1) {
      throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
    }
    // Unlike the support class, this triggers no relayout.
    this.spanCount = spanCount;
  }

  public int getSpanCount() {
    return spanCount;
  }
}
