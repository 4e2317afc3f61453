/*
 * Stores a result and sets the complete flag; a later call overwrites the stored result.
 */
package taskapi

class TaskCompletion {
  @JvmField var complete = false
  @JvmField var result: Any? = null

  fun setResult(value: Any?) {
    result = value
    complete = true
  }
}
