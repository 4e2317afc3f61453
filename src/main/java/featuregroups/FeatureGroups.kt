/*
 * A resolved set of features of any type, and the four kinds of camera use case.
 */
package featuregroups

class ResolvedFeatures(@JvmField val features: Set<*>)

enum class UseCaseType { PREVIEW, VIDEO_CAPTURE, IMAGE_ANALYSIS, IMAGE_CAPTURE }
