/*
 * A Parcelable subtype that adds no members of its own.
 */
package payloads

import android.os.Parcelable

interface ParcelPayload : Parcelable
