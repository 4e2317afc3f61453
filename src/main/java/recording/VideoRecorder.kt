/*
 * A recorder holds its active recording and a pending error. finishEncodings writes an error code
 * and cause onto that recording and marks it finalized.
 */
package recording

class VideoRecorder {
  @JvmField var activeRecording: Recording? = null
  @JvmField var encoderSource: Any? = null
  @JvmField var pendingErrorCode = 0
  @JvmField var pendingError: Throwable? = null

  fun finishEncodings(errorCode: Int, error: Throwable?) {
    // Throws IllegalStateException with this message when no recording is active.
    val recording = checkNotNull(activeRecording) { "In-progress recording shouldn't be null" }
    recording.errorCode = errorCode
    recording.error = error
    recording.finalized = true
  }

  class Recording {
    @JvmField var finalized = false
    @JvmField var errorCode = 0
    @JvmField var error: Throwable? = null
  }
}
