package binders

object ParcelHelpers {
  @JvmField val initMarker: Any? = ParcelHelpers::class.java.classLoader
}
