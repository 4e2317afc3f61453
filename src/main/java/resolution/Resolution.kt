/*
 * The outcome of resolving a feature group: either the resolved features or the single Unsupported
 * value. UnsupportedFeature pairs a feature with a requirement text.
 */
package resolution

import featuregroups.ResolvedFeatures
import features.GroupableFeature

sealed interface ResolutionResult

class Resolved(@JvmField val features: ResolvedFeatures) : ResolutionResult

enum class Unsupported : ResolutionResult { INSTANCE }

class UnsupportedFeature(@JvmField val requirement: String, @JvmField val feature: GroupableFeature)
