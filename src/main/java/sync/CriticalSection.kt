/*
 * Declares deleteExpiredEvents, which returns a value of any type.
 */
package sync

interface CriticalSection {
  fun deleteExpiredEvents(): Any?
}
