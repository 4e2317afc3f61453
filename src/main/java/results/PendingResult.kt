/*
 * Holds one value, possibly null, that is available as soon as the object is built.
 */
package results

class PendingResult(@JvmField val value: Any?)
