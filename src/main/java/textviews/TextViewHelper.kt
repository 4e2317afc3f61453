/*
 * Holds one TextView in a public field and adds no behaviour.
 */
package textviews

import android.widget.TextView

class TextViewHelper(@JvmField val view: TextView)
