// Stand-ins for the bundled library's helpers, which the registry does not serve under these names.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.util.Log
import atomics.AtomicState
import cameras.CameraDetails
import featuregroups.ResolvedFeatures
import usecases.CameraUseCase
import usecases.SessionRequest
import usecases.VideoCaptureUseCase

object U_2 {
  @JvmStatic
  fun a(tag: String, message: String) {
    Log.d(tag, message)
  }

  @JvmStatic fun j(tag: String): String = tag.take(23)

  @JvmStatic fun h(tag: String, level: Int): Boolean = Log.isLoggable(tag, level)
}

object g0_2 {
  @JvmStatic fun c(initial: Any?) = AtomicState(initial)
}

object l0_2 {
  @JvmStatic
  fun a(details: CameraDetails, request: SessionRequest, features: ResolvedFeatures) {
    details.checkCombination(request, features)
  }
}

object t4 {
  @JvmStatic fun c(useCase: CameraUseCase): Boolean = useCase is VideoCaptureUseCase
}

object z6 {
  @JvmStatic
  fun b(result: Any?) {
    if (result is Throwable) throw result
  }
}
