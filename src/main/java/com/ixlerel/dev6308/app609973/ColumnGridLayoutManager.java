package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that recalculates its span count from the width of the
 * attached {@link RecyclerView}, waiting for the first layout if the view has no width yet.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  protected int columnCount;

  protected WeakReference<RecyclerView> recyclerRef =
    new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int columnCount) {
    super(context, columnCount);
    this.columnCount = columnCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerRef = new WeakReference<RecyclerView>(view);
    // columnCount holds the base count given to the constructor, so each attach recomputes the
    // grid from it.
    setSpanCount(calculateSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view,
                                   RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
  }

  protected final int calculateSpanCount(int columnCount) {
    RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      return columnCount;
    }
    // A zero width means no layout has happened yet; the listener recomputes once after the first
    // layout.
    if (recyclerView.getWidth() == 0) {
      // Too early: recycler view is not ready yet -> have to add a listener to receive the sizes
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new SpanCountListener(recyclerView));
      return columnCount;
    }
    Context context = recyclerView.getContext();
    if (DisplayUtils.isLandscape(context)) {
      final int screenWidth = recyclerView.getWidth();
      int newSpanCount = columnCount;

      // Target column width is the reference width split into the base column count.
      final int targetColumnDpWidth = DisplayUtils.getReferenceWidth(context) / columnCount;
      int lastWidthDiff = Integer.MAX_VALUE;
      int minWidthDiff = Integer.MAX_VALUE;
      // Tries up to 9 extra columns and stops once the difference from the target width starts
      // growing again. Example: width 1200, target 300, base 3 gives diffs 100, 0, 60, so 4 spans
      // are chosen.
      for (int i = 0; i < 9; i++) {
        int spanCount = columnCount + i;
        int currWidthDiff = Math.abs(screenWidth / spanCount - targetColumnDpWidth);
        if (currWidthDiff < minWidthDiff) {
          minWidthDiff = currWidthDiff;
          newSpanCount = spanCount;
        } else if (currWidthDiff > lastWidthDiff) {
          // begins to diverge
          break;
        }
        lastWidthDiff = currWidthDiff;
      }
      return newSpanCount;
    } else {
      return columnCount;
    }
  }

  protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // The listener removes itself first, so it runs only once per registration.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
      lm.setSpanCount(calculateSpanCount(columnCount));
    }
  }
}
