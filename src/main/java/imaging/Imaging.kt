package imaging

import android.graphics.ImageDecoder

class DecodeOptions

/** Decodes into a software bitmap, so its pixels can be read. */
class HeaderListener(private val owner: Any) : ImageDecoder.OnHeaderDecodedListener {
  override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
    // The decoder can only be configured inside this callback, before pixels are allocated.
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
  }
}
