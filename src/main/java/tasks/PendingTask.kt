/*
 * A unit of work with a single run method and no result.
 */
package tasks

interface PendingTask {
  fun run()
}
