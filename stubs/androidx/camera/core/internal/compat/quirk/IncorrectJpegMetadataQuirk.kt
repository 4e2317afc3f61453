// Stand-in for CameraX's quirk of that name (CameraX is not served by the registry): an empty class.
package androidx.camera.core.internal.compat.quirk

class IncorrectJpegMetadataQuirk
