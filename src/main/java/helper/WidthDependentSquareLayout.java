/*
 * Passes the width spec as the height spec too, so the layout measures its height under the same
 * rule as its width and comes out square at its width.
 */
package helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WidthDependentSquareLayout extends RelativeLayout {

  public WidthDependentSquareLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }
}
