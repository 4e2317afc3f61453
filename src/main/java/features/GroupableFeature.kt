/*
 * A feature reports its type and whether a camera supports it for a request.
 */
package features

import cameras.CameraDetails
import featuretypes.FeatureType
import usecases.SessionRequest

interface GroupableFeature {
  fun featureType(): FeatureType
  fun isSupported(request: SessionRequest, details: CameraDetails): Boolean
}
