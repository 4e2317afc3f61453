/*
 * Wraps one fixed value, possibly null, behind a one-method Source interface.
 */
package app.media

class InstanceSourceHolder(private val instance: Any?) : InstanceSourceHolder.Source {
  override fun get(): Any? = instance

  fun interface Source {
    fun get(): Any?
  }
}
