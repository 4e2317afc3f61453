/*
 * Keeps listener entries in insertion order in a public mutable list.
 */
package registry

import lifecycle.ListenerEntry

class ListenerRegistry {
  @JvmField val listeners = ArrayList<ListenerEntry>()
}
