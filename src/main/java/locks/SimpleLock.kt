/*
 * An empty class with no state or methods.
 */
package locks

class SimpleLock
