// Stand-in for the Flutter engine's renderer, which is not rebuilt here: an empty class.
package io.flutter.embedding.engine.renderer

class j_2
