/*
 * A builder contract whose setters configure content info before build returns it as
 * ContentInfoData, which holds a ContentInfoWrapper.
 */
package contentinfo

import android.net.Uri
import android.os.Bundle
import contentwrap.ContentInfoWrapper

interface ContentInfoBuilder {
  fun build(): ContentInfoData
  fun setLinkUri(uri: Uri)
  fun setFlags(flags: Int)
  fun setExtras(extras: Bundle)
}

class ContentInfoData(@JvmField val wrapper: ContentInfoWrapper)
