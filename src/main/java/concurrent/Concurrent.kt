/*
 * An empty Completer class and an interface that accepts one and returns any value.
 */
package concurrent

class Completer

interface CompleterResolver {
  fun setResult(result: Completer): Any?
}
