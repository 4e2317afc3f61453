/*
 * Layout params that add decoration insets on top of the margins, a reader for a parent view's
 * width, right padding and children, and a contract over child bounds.
 */
package layouts

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
  @JvmField val decorInsets = Rect()
}

class ListLayout(@JvmField val parent: ViewGroup) {
  val contentWidth: Int
    get() = parent.width

  fun endPadding() = parent.paddingRight

  /**
   * The ViewGroup returns null for an index outside its children.
   */
  fun childAt(index: Int): View? = parent.getChildAt(index)
}

interface ViewBoundsCallback {
  fun getChildAt(index: Int): View?
  fun getChildCount(): Int
  fun getRemainingCapacity(): Int
  fun getLeftOffset(view: View): Int
  fun getRightOffset(view: View): Int
}
