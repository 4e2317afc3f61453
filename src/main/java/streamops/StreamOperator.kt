/*
 * Accepts a client argument and a completion argument, both untyped.
 */
package streamops

interface StreamOperator {
  fun accept(clientArg: Any?, completionArg: Any?)
}
