/*
 * Sends one-way binder calls. obtainData starts a parcel with the interface token, the caller then
 * writes its arguments, and transactOneWay sends the parcel and recycles it. ParcelCodec writes a
 * presence int before a nullable parcelable. StatusCallback completes its task whenever the remote
 * side calls it, whatever the code or data.
 */
package remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import clients.ServiceClient
import clients.ServiceProxy
import taskapi.TaskCompletion

class RemoteClient(service: RemoteService) : ServiceClient(service)

class RemoteService(remote: IBinder, descriptor: String) : ServiceProxy(remote, descriptor) {
  fun obtainData(): Parcel {
    val data = Parcel.obtain()
    data.writeInterfaceToken(descriptor)
    return data
  }

  fun transactOneWay(data: Parcel, code: Int) {
    try {
      remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
    } finally {
      // The parcel is recycled even when transact throws, so callers must not touch it after this
      // call.
      data.recycle()
    }
  }
}

object ParcelCodec {
  @JvmStatic
  fun writeTyped(dest: Parcel, value: Parcelable?) {
    // The reader must read this int first and read the object only when it is 1.
    if (value == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      value.writeToParcel(dest, 0)
    }
  }
}

/** The binder that the remote side calls back; any call completes the task. */
class StatusCallback(@JvmField val kind: Int, @JvmField val completion: TaskCompletion) : Binder() {
  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    completion.setResult(null)
    return true
  }
}
