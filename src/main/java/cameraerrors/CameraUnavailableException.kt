/*
 * An Exception subclass that carries only an optional message.
 */
package cameraerrors

class CameraUnavailableException(message: String?) : Exception(message)
