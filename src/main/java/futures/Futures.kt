package futures

import concurrent.Completer
import results.PendingResult

interface ResultCallback {
  fun onComplete(obj: Any?)
  fun onError(error: Throwable?)
}

interface AsyncTransform {
  fun apply(obj: Any?): PendingResult
}

class CombinedFuture {
  @JvmField var completer: Completer? = null
}

object FutureUtils {
  @JvmStatic fun completed(value: Any?) = PendingResult(value)
}
