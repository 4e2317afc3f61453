/*
 * An interface with one callback that takes nothing and returns nothing.
 */
package hooks

interface LifecycleHook {
  fun onDone()
}
