/*
 * A stream pushes values to a collector and passes a resumable frame along. StateStream emits its
 * current value once per collect. fuse returns a stream that forwards each collect straight to the
 * upstream stream.
 */
package streams

import channels.OverflowPolicy
import execution.ExecutionContext
import execution.Resumable

interface Stream {
  fun emit(collector: StreamCollector, continuation: Resumable): Any?
}

interface FusableStream : Stream {
  fun createChild(context: ExecutionContext, capacity: Int, overflow: OverflowPolicy): Stream
}

interface StreamCollector {
  fun emit(value: Any?, continuation: Resumable): Any?
}

class StateStream(@JvmField var value: Any?) : Stream {
  /**
   * Returns whatever the collector returns, so a suspension marker from the collector goes back to
   * the caller unchanged.
   */
  override fun emit(collector: StreamCollector, continuation: Resumable): Any? = collector.emit(value, continuation)
}

object StreamFusion {
  @JvmStatic
  fun fuse(upstream: Stream, context: ExecutionContext, capacity: Int, overflow: OverflowPolicy): Stream =
    object : Stream {
      // The context, capacity and overflow arguments are not used by this forwarding stream.
      override fun emit(collector: StreamCollector, continuation: Resumable): Any? = upstream.emit(collector, continuation)
    }
}
