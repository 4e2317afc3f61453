/*
 * Returns a collection's size, or the given default for any other iterable, without iterating it.
 */
package collectionutils

object IterableOps {
  @JvmStatic
  fun sizeOrDefault(iterable: Iterable<*>, default: Int): Int = if (iterable is Collection<*>) iterable.size else default
}
