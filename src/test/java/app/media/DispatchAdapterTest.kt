/*
 * Robolectric tests for DispatchAdapter, one class that picks its behaviour from a kind number and
 * a target object. Each test wraps a different target, such as a content builder, a recorder, a
 * binder client, a database helper, a layout, a stream or a camera, and checks what the matching
 * interface method does to it. The nested helpers fake a parcelable payload, a remote binder that
 * logs each call's code and flags, and camera features that can be unsupported or make the
 * camera's check throw.
 */
package app.media

import android.content.BroadcastReceiver
import android.content.ClipData
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.profileinstaller.ProfileInstallReceiver
import cameraerrors.CameraUnavailableException
import cameras.CameraDetails
import cameras.QuirkSet
import channels.OverflowPolicy
import clients.ServiceClient
import clients.ServiceProxy
import concurrent.Completer
import continuations.ContinuationBase
import eventstore.EventDbHelper
import eventstore.EventStore
import execution.ExecutionContext
import execution.Resumable
import featuregroups.ResolvedFeatures
import features.GroupableFeature
import featuretypes.FeatureType
import functions.Mapper
import futures.CombinedFuture
import imaging.DecodeOptions
import io.flutter.embedding.engine.renderer.j_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import layouts.ItemLayoutParams
import layouts.ListLayout
import lifecycle.AwaitContinuation
import lifecycle.ConcurrentSequencer
import lifecycle.CreationState
import lifecycle.ListenerEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import payloads.ParcelPayload
import recording.VideoRecorder
import registry.ListenerRegistry
import remote.RemoteClient
import remote.RemoteService
import rendering.RendererSlot
import requests.RemoteRequest
import resolution.Resolved
import resolution.Unsupported
import streams.StateStream
import streams.StreamCollector
import taskapi.TaskCompletion
import usecases.ClosableHandle
import usecases.ImageCaptureUseCase
import usecases.SessionRequest
import usecases.VideoCaptureUseCase

@RunWith(RobolectricTestRunner::class)
class DispatchAdapterTest {
  /**
   * Writes only its text, so the reader finds one string after any presence int the sender wrote
   * before it.
   */
  class Data(private val text: String) : ParcelPayload, RemoteRequest {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(text)
  }

  /** The remote side: reads each call as the receiver does. */
  class Remote(private val read: (Parcel) -> Unit) : Binder() {
    /**
     * Two entries per transaction, code then flags, in the order the calls arrive.
     */
    val calls = ArrayList<Int>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
      calls += code
      calls += flags
      // Throws SecurityException unless the parcel begins with the svc token, which checks that
      // the sender wrote the descriptor first.
      data.enforceInterface("svc")
      read(data)
      return true
    }
  }

  /**
   * Support is fixed for each instance; failure, when set, is what the camera check below throws
   * for any group that contains this feature.
   */
  class Feature(val type: FeatureType, val supported: Boolean = true, val failure: Exception? = null) : GroupableFeature {
    override fun featureType() = type

    override fun isSupported(request: SessionRequest, details: CameraDetails) = supported
  }

  /**
   * Throws the failure of the first member that has one. It casts every member to Feature, so a
   * group must hold only Feature instances.
   */
  private val camera =
    object : CameraDetails {
      override fun checkCombination(request: SessionRequest, features: ResolvedFeatures) {
        features.features.forEach { (it as Feature).failure?.let { e -> throw e } }
      }
    }

  /**
   * A clip and source pair gives kind 5. The built info must hold the same clip and extras
   * objects, as the assertSame checks require.
   */
  @Test
  fun contentInfo() {
    val clip = ClipData.newPlainText("label", "text")
    val uri = Uri.parse("https://example.test/a")
    val extras = Bundle().apply { putInt("k", 1) }
    val adapter = DispatchAdapter(clip, ContentInfo.SOURCE_CLIPBOARD)
    adapter.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
    adapter.setLinkUri(uri)
    adapter.setExtras(extras)
    val info = adapter.build().wrapper.info
    assertEquals(5, adapter.kind)
    assertSame(clip, info.clip)
    assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source)
    assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags)
    assertEquals(uri, info.linkUri)
    assertSame(extras, info.extras)
  }

  /**
   * With no active recording, onError fails. Once a recording exists, onComplete copies the
   * pending code 3 and its error into it, and the later onError leaves that recording at code 3
   * with the pending error.
   */
  @Test
  fun recordingOutcome() {
    val recorder = VideoRecorder()
    val adapter = DispatchAdapter(0, recorder)
    // No recording is active yet, so onError throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { adapter.onError(null) }
    val error = RuntimeException("pending")
    recorder.pendingErrorCode = 3
    recorder.pendingError = error
    val done = VideoRecorder.Recording()
    recorder.activeRecording = done
    adapter.onComplete(null)
    adapter.onError(RuntimeException("late"))
    assertTrue(done.finalized)
    assertEquals(3, done.errorCode)
    assertSame(error, done.error)
    // For a fresh recording, onError sets code 8 when the recorder has no encoder source and 6
    // when it has one, and keeps the given error as the cause.
    for ((source, code) in listOf(null to 8, Any() to 6)) {
      recorder.encoderSource = source
      recorder.activeRecording = VideoRecorder.Recording()
      adapter.onError(error)
      assertEquals(code, recorder.activeRecording!!.errorCode)
      assertSame(error, recorder.activeRecording!!.error)
    }
  }

  /**
   * Kind 8 runs its task only on completion, and kind 7 closes its handle only on error; the other
   * callback leaves each target alone.
   */
  @Test
  fun taskCallbacks() {
    var ran = 0
    var closed = 0
    val task = DispatchAdapter(8, object : tasks.PendingTask { override fun run() { ran++ } })
    val handle = DispatchAdapter(7, object : ClosableHandle { override fun close() { closed++ } })
    task.onError(RuntimeException())
    handle.onComplete(null)
    // Each adapter has so far received only the callback it ignores, so the sum stays 0.
    assertEquals(0, ran + closed)
    task.onComplete(null)
    handle.onError(RuntimeException())
    assertEquals(1, ran)
    assertEquals(1, closed)
  }

  /**
   * Kind 18 sends the payload as a one-way call with code 1 and completes the task with null at
   * once, without waiting for a reply.
   */
  @Test
  fun oneWayPayloadCall() {
    val read = ArrayList<Any?>()
    // Reads the presence int, then the string only when bytes remain, so a null payload gives just
    // 0.
    val remote = Remote { read += it.readInt(); if (it.dataAvail() > 0) read += it.readString() }
    for (payload in listOf(Data("hello"), null)) {
      val completion = TaskCompletion()
      DispatchAdapter(18, payload).accept(ServiceClient(ServiceProxy(remote, "svc")), completion)
      assertTrue(completion.complete)
      assertNull(completion.result)
    }
    // Two calls, each logged as code 1 followed by the one-way flag.
    assertEquals(listOf(1, IBinder.FLAG_ONEWAY, 1, IBinder.FLAG_ONEWAY), remote.calls)
    // Data("hello") gives presence 1 and then its text; null gives presence 0 alone.
    assertEquals(listOf<Any?>(1, "hello", 0), read)
  }

  /**
   * A RemoteClient target sends transaction 63 carrying the request, a callback binder and a
   * trailing string, and the task completes only when that callback is invoked.
   */
  @Test
  fun remoteRequest() {
    var callback: IBinder? = null
    val read = ArrayList<Any?>()
    // The reads follow the sender's order: presence int, request text, callback binder, then one
    // more string.
    val remote = Remote { read += it.readInt(); read += it.readString(); callback = it.readStrongBinder(); read += it.readString() }
    val completion = TaskCompletion()
    DispatchAdapter(0, Data("req")).accept(RemoteClient(RemoteService(remote, "svc")), completion)
    assertEquals(listOf(63, IBinder.FLAG_ONEWAY), remote.calls)
    // The final null shows that the string written after the binder is null.
    assertEquals(listOf<Any?>(1, "req", null), read)
    // The one-way send returns before any reply, so completion still waits for the callback.
    assertFalse(completion.complete)
    // Any transaction on the returned binder completes the task, whatever its code or data.
    callback!!.transact(1, Parcel.obtain(), null, IBinder.FLAG_ONEWAY)
    assertTrue(completion.complete)
  }

  /**
   * apply runs the mapper at once and wraps its output in a PendingResult, so 2 becomes "mapped
   * 2".
   */
  @Test
  fun asyncMap() {
    val adapter = DispatchAdapter(0, object : Mapper { override fun map(value: Any?) = "mapped $value" })
    assertEquals("mapped 2", adapter.apply(2).value)
  }

  /**
   * A context source gives an EventDbHelper at version 4 under a fixed database name. The insert
   * succeeds only if onCreate built the events table on first open.
   */
  @Test
  fun eventDatabase() {
    val context = RuntimeEnvironment.getApplication()
    val helper = DispatchAdapter(0, InstanceSourceHolder(context)).get() as EventDbHelper
    assertEquals("com.google.android.datatransport.events", helper.databaseName)
    val db = helper.writableDatabase
    assertEquals(4, db.version)
    db.execSQL("INSERT INTO events (timestamp_ms) VALUES (1)")
  }

  /**
   * With the clock at 100000 and retention 30000, the cutoff is 70000. Only the row at 69999 is
   * older, so 1 row is deleted and the rows at 70000 and 90000 remain, which leaves 2.
   */
  @Test
  fun expiredEvents() {
    val helper = EventDbHelper(4, RuntimeEnvironment.getApplication(), "expired.db")
    for (time in listOf(69_999, 70_000, 90_000)) helper.writableDatabase.execSQL("INSERT INTO events (timestamp_ms) VALUES ($time)")
    val store = EventStore(helper, { 100_000L }, EventStore.Config(30_000))
    assertEquals(1, DispatchAdapter(0, store).deleteExpiredEvents())
    assertEquals(2L, android.database.DatabaseUtils.queryNumEntries(helper.readableDatabase, "events"))
  }

  @Test
  fun viewBounds() {
    val parent =
      object : ViewGroup(RuntimeEnvironment.getApplication()) {
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
      }
    parent.setPadding(3, 0, 5, 0)
    val child = View(parent.context)
    val params = ItemLayoutParams(20, 10)
    params.setMargins(2, 0, 4, 0)
    params.decorInsets.set(1, 0, 6, 0)
    parent.addView(child, params)
    // Explicit layout calls fix the bounds, since nothing measures these views here.
    parent.layout(0, 0, 100, 50)
    child.layout(10, 0, 30, 10)
    val adapter = DispatchAdapter(0, ListLayout(parent))
    assertSame(child, adapter.getChildAt(0))
    assertEquals(1, adapter.getChildCount())
    // 95 is the parent width 100 minus the right padding 5; the left padding 3 is not subtracted.
    assertEquals(95, adapter.getRemainingCapacity())
    // 7 is the child's left 10 minus margin 2 and decor inset 1.
    assertEquals(7, adapter.getLeftOffset(child))
    // 40 is the child's right 30 plus margin 4 and decor inset 6.
    assertEquals(40, adapter.getRightOffset(child))
  }

  /**
   * A 4 by 3 PNG decodes to a bitmap of that size. Three bytes that form no image give null and
   * one error log under the decoder's tag, rather than an exception.
   */
  @Test
  fun imageDecode() {
    val bytes = ByteArrayOutputStream()
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes)
    // Decoding works here with a null target.
    val adapter = DispatchAdapter(0, null)
    val bitmap = adapter.decodeImage(ByteBuffer.wrap(bytes.toByteArray()), DecodeOptions())!!
    assertEquals(listOf(4, 3), listOf(bitmap.width, bitmap.height))
    assertNull(adapter.decodeImage(ByteBuffer.wrap(byteArrayOf(1, 2, 3)), DecodeOptions()))
    assertEquals(Log.ERROR, ShadowLog.getLogsForTag("FlutterImageDecoderImplDefault").single().type)
  }

  /**
   * Each result code is stored on the receiver and logged by name: code 1 at debug level, and code
   * 7 at error level with its cause. The compressed-profile diagnostic then logs at debug level.
   */
  @Test
  fun profileDiagnostics() {
    val receiver = ProfileInstallReceiver()
    // A receiver's result code can only be set while a result is pending, so one is attached
    // first.
    receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0))
    val adapter = DispatchAdapter(0, receiver)
    adapter.onResultCode(1, null)
    assertEquals(1, receiver.resultCode)
    val error = RuntimeException("io")
    adapter.onResultCode(7, error)
    assertEquals(7, receiver.resultCode)
    adapter.logCompressedProfile()
    val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { listOf(it.type, it.msg, it.throwable) }
    val expected =
      listOf(
        listOf(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null),
        listOf(Log.ERROR, "RESULT_IO_EXCEPTION", error),
        listOf(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null),
      )
    assertEquals(expected, logs)
  }

  /**
   * A direct emit returns the suspension marker even though the collector returns null. The fused
   * child emits the same state again, so the collector sees it twice.
   */
  @Test
  fun stateStream() {
    val seen = ArrayList<Any?>()
    val collector = object : StreamCollector { override fun emit(value: Any?, continuation: Resumable): Any? { seen += value; return null } }
    val adapter = DispatchAdapter(0, StateStream("state"))
    val frame = object : Resumable {}
    assertSame(COROUTINE_SUSPENDED, adapter.emit(collector, frame))
    adapter.createChild(object : ExecutionContext {}, 1, OverflowPolicy.SUSPEND).emit(collector, frame)
    assertEquals(listOf("state", "state"), seen)
  }

  /**
   * The priorities are walked from index 0, and a feature joins only if its type is new, it is
   * supported and the camera accepts the larger group. So first is kept, sameType is skipped as a
   * second STABILIZATION, unsupported fails its own check, rejected makes the camera throw, and
   * last is kept.
   */
  @Test
  fun featureGroupByPriority() {
    val first = Feature(FeatureType.STABILIZATION)
    val sameType = Feature(FeatureType.STABILIZATION)
    val unsupported = Feature(FeatureType.FRAME_RATE, supported = false)
    val rejected = Feature(FeatureType.IMAGE_FORMAT, failure = IllegalArgumentException())
    val last = Feature(FeatureType.VIDEO_QUALITY)
    val adapter = DispatchAdapter(0, camera)
    val request = SessionRequest(emptySet(), emptyList())
    val priorities = arrayListOf(first, sameType, unsupported, rejected, last)
    val result = adapter.resolveFeatureGroupByPriority(request, priorities, 0, emptyList<Any>()) as Resolved
    assertEquals(setOf(first, last), result.features.features)
    val unavailable = Feature(FeatureType.FRAME_RATE, failure = CameraUnavailableException("busy"))
    // A required set gives Unsupported when it repeats a type, holds an unsupported feature, or
    // makes the camera throw IllegalArgumentException or CameraUnavailableException.
    for (required in listOf(setOf(first, sameType), setOf(unsupported), setOf(rejected), setOf(unavailable))) {
      val leaf = adapter.resolveFeatureGroupByPriority(SessionRequest(required, emptyList()), arrayListOf<Any>(), 0, emptyList<Any>())
      assertSame(Unsupported.INSTANCE, leaf)
    }
    // Any other exception from the camera check is not turned into Unsupported and reaches the
    // caller.
    val broken = SessionRequest(setOf(Feature(FeatureType.FRAME_RATE, failure = IllegalStateException())), emptyList())
    assertThrows(IllegalStateException::class.java) { adapter.resolveFeatureGroupByPriority(broken, arrayListOf<Any>(), 0, emptyList<Any>()) }
  }

  /**
   * STABILIZATION needs a preview or video capture use case, and IMAGE_FORMAT needs image capture.
   * A missing use case is reported with its requirement text, and null means the use cases are
   * enough.
   */
  @Test
  fun unsupportedCombination() {
    val stabilization = Feature(FeatureType.STABILIZATION)
    val missing = DispatchAdapter.findUnsupportedCombination(stabilization, listOf(ImageCaptureUseCase()))!!
    assertEquals("PREVIEW or VIDEO_CAPTURE", missing.requirement)
    assertSame(stabilization, missing.feature)
    assertNull(DispatchAdapter.findUnsupportedCombination(stabilization, listOf(VideoCaptureUseCase())))
    // An empty use case list cannot meet the IMAGE_FORMAT requirement.
    assertEquals("IMAGE_CAPTURE", DispatchAdapter.findUnsupportedCombination(Feature(FeatureType.IMAGE_FORMAT), emptyList<Any>())!!.requirement)
  }

  /**
   * 7 over 3 and 6 over 3 both give 2, so the leftover seventh slot does not add a group.
   */
  @Test
  fun spanGroupIndex() {
    assertEquals(2, DispatchAdapter.countWrappedSlots(7, 3))
    assertEquals(2, DispatchAdapter.countWrappedSlots(6, 3))
  }

  /**
   * removeListener leaves a retained entry in the registry and takes a non-retained one out.
   */
  @Test
  fun listenerRemoval() {
    val registry = ListenerRegistry()
    val retained = ListenerEntry(true)
    val dropped = ListenerEntry(false)
    registry.listeners.addAll(listOf(retained, dropped))
    val adapter = DispatchAdapter(0, registry)
    adapter.removeListener(retained)
    adapter.removeListener(dropped)
    assertEquals(listOf(retained), registry.listeners)
  }

  /**
   * The first completer is stored on the future, and the call returns a ListFuture string that
   * names the adapter. A second call throws the set-once message and keeps the first completer.
   */
  @Test
  fun completer() {
    val future = CombinedFuture()
    val adapter = DispatchAdapter(0, future)
    val completer = Completer()
    assertEquals("ListFuture[$adapter]", adapter.setResult(completer))
    val failure = assertThrows(IllegalStateException::class.java) { adapter.setResult(Completer()) }
    assertEquals("The result can only set once!", failure.message)
    assertSame(completer, future.completer)
  }

  /**
   * setRenderer stores that same object in the slot, and clearListener sets the slot back to null.
   */
  @Test
  fun rendererSlot() {
    val slot = RendererSlot()
    val adapter = DispatchAdapter(0, slot)
    val renderer = j_2()
    adapter.setRenderer(renderer)
    assertSame(renderer, slot.renderer)
    adapter.clearListener()
    assertNull(slot.renderer)
  }

  /**
   * A ConcurrentSequencer gives an AtomicState target that starts at PENDING. awaitPending with
   * label 1 and the sign bit set moves it to CREATING and returns Unit, and a second await throws
   * NullPointerException. markCreated then sets CREATED, and a second markCreated also throws
   * NullPointerException.
   */
  @Test
  fun creationState() {
    val adapter = DispatchAdapter(object : ConcurrentSequencer {})
    val state = adapter.target as atomics.AtomicState
    assertEquals(CreationState.PENDING, state.value)
    val frame = AwaitContinuation(adapter, object : ContinuationBase {})
    frame.label = 1 or Int.MIN_VALUE
    assertSame(Unit, adapter.awaitPending(frame))
    assertEquals(CreationState.CREATING, state.value)
    // The same label is set again so that the second await starts from the same frame state as the
    // first.
    frame.label = 1 or Int.MIN_VALUE
    assertThrows(NullPointerException::class.java) { adapter.awaitPending(frame) }
    adapter.markCreated()
    assertEquals(CreationState.CREATED, state.value)
    assertThrows(NullPointerException::class.java) { adapter.markCreated() }
  }

  /**
   * A QuirkSet gives kind 21 and a target that is the first IncorrectJpegMetadataQuirk in the
   * list, skipping other entries; with no such quirk the target is null.
   */
  @Test
  fun quirkLookup() {
    val quirk = IncorrectJpegMetadataQuirk()
    val adapter = DispatchAdapter(QuirkSet(listOf("other", quirk)))
    assertEquals(21, adapter.kind)
    assertSame(quirk, adapter.target)
    assertNull(DispatchAdapter(QuirkSet(listOf("other"))).target)
  }
}
