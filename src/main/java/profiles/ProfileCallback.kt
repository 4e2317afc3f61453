/*
 * Two callbacks: one for a compressed profile, and one for a result code with data.
 */
package profiles

interface ProfileCallback {
  fun logCompressedProfile()
  fun onResultCode(code: Int, data: Any?)
}
