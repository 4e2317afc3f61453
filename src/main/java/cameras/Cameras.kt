package cameras

import featuregroups.ResolvedFeatures
import usecases.SessionRequest

class QuirkSet(@JvmField val quirks: List<Any>) {
  /**
   * Gives the first quirk that is an instance of type, or null when none is.
   */
  fun find(type: Class<*>): Any? = quirks.firstOrNull { type.isInstance(it) }
}

/** The camera's own check: throws IllegalArgumentException or CameraUnavailableException when it cannot run the group. */
interface CameraDetails {
  fun checkCombination(request: SessionRequest, features: ResolvedFeatures)
}
