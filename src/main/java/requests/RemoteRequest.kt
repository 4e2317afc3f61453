/*
 * A Parcelable subtype for requests that adds no members of its own.
 */
package requests

import android.os.Parcelable

interface RemoteRequest : Parcelable
