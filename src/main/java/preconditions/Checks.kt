/*
 * Throws IllegalStateException with the given message when the condition is false.
 */
package preconditions

object Checks {
  @JvmStatic
  fun checkState(message: String, condition: Boolean) {
    check(condition) { message }
  }
}
