/*
 * Turns one nullable value into another value of any type.
 */
package functions

interface Mapper {
  fun map(value: Any?): Any?
}
