/*
 * Four empty camera use case classes under one base, a closable handle, and a session request that
 * lists its required features and use cases.
 */
package usecases

import features.GroupableFeature

interface ClosableHandle {
  fun close()
}

abstract class CameraUseCase

class PreviewUseCase : CameraUseCase()

class ImageCaptureUseCase : CameraUseCase()

class ImageAnalysisUseCase : CameraUseCase()

class VideoCaptureUseCase : CameraUseCase()

class SessionRequest(@JvmField val requiredFeatures: Set<GroupableFeature>, @JvmField val useCases: List<CameraUseCase>)
