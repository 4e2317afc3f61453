/*
 * Names the three overflow choices that stream fusion takes as an argument.
 */
package channels

enum class OverflowPolicy { SUSPEND, DROP_OLDEST, DROP_LATEST }
