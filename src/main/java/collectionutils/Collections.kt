package collectionutils

enum class EmptyList : List<Nothing> by emptyList() { INSTANCE }

object IterableOps {
  @JvmStatic
  fun sizeOrDefault(iterable: Iterable<*>, default: Int): Int = if (iterable is Collection<*>) iterable.size else default
}

object ListOps {
  @JvmStatic fun distinct(items: Iterable<*>): List<*> = items.distinct()

  @JvmStatic fun plus(items: Collection<*>, item: Any?): List<*> = items + item
}

object SetOps {
  @JvmStatic fun union(first: Set<*>, second: Collection<*>): Set<*> = first.union(second)
}
