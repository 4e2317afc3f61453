/*
 * Creation states, a continuation frame that stores its step label and result while awaiting, and
 * a listener entry flagged as retained or not.
 */
package lifecycle

import app.media.DispatchAdapter
import continuations.ContinuationBase

interface ConcurrentSequencer

enum class CreationState { PENDING, CREATING, CREATED }

class AwaitContinuation(@JvmField val owner: DispatchAdapter, @JvmField val completion: ContinuationBase) : ContinuationBase {
  @JvmField var label: Int = 0
  @JvmField var result: Any? = null
}

class ListenerEntry(@JvmField val retained: Boolean)
