/*
 * Base classes that hold a service object, or a binder with its interface descriptor.
 */
package clients

import android.os.IBinder

open class ServiceClient(private val service: Any?) {
  fun getService(): Any? = service
}

open class ServiceProxy(@JvmField val remote: IBinder, @JvmField val descriptor: String)
