/*
 * A holder that sets or clears a renderer, and a mutable slot for one renderer.
 */
package rendering

import io.flutter.embedding.engine.renderer.j_2

interface RendererHolder {
  fun setRenderer(renderer: j_2?)
  fun clearListener()
}

class RendererSlot {
  @JvmField var renderer: j_2? = null
}
