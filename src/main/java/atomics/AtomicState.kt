/*
 * Holds one volatile value and replaces it atomically through a shared field updater, which
 * compares the current value by reference, not equals, before writing.
 */
package atomics

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicState(@Volatile @JvmField var value: Any?) {
  fun compareAndSet(expect: Any?, update: Any?): Boolean = stateUpdater.compareAndSet(this, expect, update)

  companion object {
    @JvmField
    val stateUpdater: AtomicReferenceFieldUpdater<AtomicState, Any?> =
      AtomicReferenceFieldUpdater.newUpdater(AtomicState::class.java, Any::class.java, "value")
  }
}
