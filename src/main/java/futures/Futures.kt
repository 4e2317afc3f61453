/*
 * Callback, transform and future-holder types. completed wraps a value that is already known in a
 * PendingResult, so nothing waits.
 */
package futures

import concurrent.Completer
import results.PendingResult

interface ResultCallback {
  fun onComplete(result: Any?)
  fun onError(error: Throwable?)
}

interface AsyncTransform {
  fun apply(input: Any?): PendingResult
}

class CombinedFuture {
  /**
   * Null until a completer is stored.
   */
  @JvmField var completer: Completer? = null
}

object FutureUtils {
  @JvmStatic fun completed(value: Any?) = PendingResult(value)
}
