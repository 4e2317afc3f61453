/*
 * A marker subtype of GroupableFeature and the five feature types.
 */
package featuretypes

import features.GroupableFeature

interface DynamicFeature : GroupableFeature

enum class FeatureType { STABILIZATION, FRAME_RATE, DYNAMIC_RANGE, IMAGE_FORMAT, VIDEO_QUALITY }
