/*
 * Holds one android.view.ContentInfo in a public field.
 */
package contentwrap

import android.view.ContentInfo

class ContentInfoWrapper(@JvmField val info: ContentInfo)
