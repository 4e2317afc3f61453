/*
 * Supplies an object of any type, possibly null, on request.
 */
package inject

interface InstanceProvider {
  fun get(): Any?
}
