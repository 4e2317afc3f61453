package profiles

interface ProfileCallback {
  fun logCompressedProfile()
  fun onResultCode(code: Int, obj: Any?)
}
