/*
 * A single class stands in for many small callback roles. Its integer kind picks the branch a
 * shared method runs, and target holds the one object that branch casts to and acts on.
 * Constructors either take a kind and target directly or build the target themselves, such as a
 * lock, a sparse array, a text-view helper, a content-info builder or a quirk lookup. onComplete,
 * onError and accept switch on kind, while most other overrides assume one target type and cast
 * without checking, so a mismatched kind and target only fails with ClassCastException when that
 * method is called.
 */
package app.media

import android.content.ClipData
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import android.util.SparseIntArray
import android.view.ContentInfo
import android.view.View
import android.widget.TextView

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import com.google.android.gms.internal.mlkit_vision_face_bundled.U_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.g0_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.l0_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.t4
import com.google.android.gms.internal.mlkit_vision_face_bundled.z6

import io.flutter.embedding.engine.renderer.j_2

import java.io.IOException
import java.nio.ByteBuffer

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import apicompat.ContentInfoApi
import atomics.AtomicState
import cameraerrors.CameraUnavailableException
import cameras.CameraDetails
import cameras.QuirkSet
import channels.OverflowPolicy
import clients.ServiceClient
import clients.ServiceProxy
import collectionutils.IterableOps
import concurrent.Completer
import concurrent.CompleterResolver
import contentinfo.ContentInfoBuilder
import contentinfo.ContentInfoData
import contentwrap.ContentInfoWrapper
import continuations.ContinuationBase
import eventstore.EventDbHelper
import eventstore.EventStore
import execution.ExecutionContext
import execution.Resumable
import featuregroups.ResolvedFeatures
import featuregroups.UseCaseType
import features.GroupableFeature
import featuretypes.DynamicFeature
import featuretypes.FeatureType
import functions.Mapper
import futures.AsyncTransform
import futures.CombinedFuture
import futures.FutureUtils
import futures.ResultCallback
import hooks.LifecycleHook
import imaging.DecodeOptions
import imaging.HeaderListener
import inject.InstanceProvider
import layouts.ItemLayoutParams
import layouts.ListLayout
import layouts.ViewBoundsCallback
import lifecycle.AwaitContinuation
import lifecycle.ConcurrentSequencer
import lifecycle.CreationState
import lifecycle.ListenerEntry
import locks.SimpleLock
import payloads.ParcelPayload
import preconditions.Checks
import profiles.ProfileCallback
import recording.VideoRecorder
import registry.ListenerRegistry
import remote.ParcelCodec
import remote.RemoteClient
import remote.RemoteService
import remote.StatusCallback
import rendering.RendererHolder
import rendering.RendererSlot
import requests.RemoteRequest
import resolution.ResolutionResult
import resolution.Resolved
import resolution.Unsupported
import resolution.UnsupportedFeature
import results.PendingResult
import streamops.StreamOperator
import streams.FusableStream
import streams.StateStream
import streams.Stream
import streams.StreamCollector
import streams.StreamFusion
import sync.CriticalSection
import taskapi.TaskCompletion
import tasks.PendingTask
import textviews.TextViewHelper
import usecases.CameraUseCase
import usecases.ClosableHandle
import usecases.ImageAnalysisUseCase
import usecases.ImageCaptureUseCase
import usecases.PreviewUseCase
import usecases.SessionRequest

open class DispatchAdapter : ContentInfoBuilder, ResultCallback, CriticalSection, InstanceProvider, FusableStream,
    Stream, StreamOperator, AsyncTransform, CompleterResolver, LifecycleHook, RendererHolder, ProfileCallback,
    ViewBoundsCallback {
  /**
   * Selects the branch in methods that switch on it; constructors that fix it use 1, 5, 13 or 21,
   * and the kind-only constructor gives kinds 3 and 26 their own targets.
   */
  @JvmField val kind: Int
  /**
   * Mutable and untyped; every method that uses it casts it to the type its role expects.
   */
  @JvmField var target: Any?

  constructor(kind: Int, target: Any?) {
    this.kind = kind
    this.target = target
  }

  /**
   * The flag is not stored, so target starts null and must be assigned before any method that
   * casts it runs.
   */
  constructor(kind: Int, flag: Boolean) {
    this.kind = kind
    this.target = null
  }

  /**
   * Keeps the matching quirk taken from the set under kind 21.
   */
  constructor(quirks: QuirkSet) {
    kind = 21
    target = quirks.find(IncorrectJpegMetadataQuirk::class.java)
  }

  /**
   * The sequencer argument is not kept; target is built from CreationState.PENDING, and
   * awaitPending and markCreated later cast it to AtomicState to move it forward.
   */
  constructor(concurrentSequencer: ConcurrentSequencer) {
    kind = 1
    target = g0_2.c(CreationState.PENDING)
  }

  constructor(view: TextView) {
    kind = 13
    target = TextViewHelper(view)
  }

  /**
   * Kind 3 gets a lock and kind 26 a sparse int array, and any other kind gets an empty list; for
   * example DispatchAdapter(4) holds the empty list.
   */
  constructor(kind: Int) {
    this.kind = kind
    target =
      when (kind) {
        3 -> SimpleLock()
        26 -> SparseIntArray()
        else -> emptyList<Nothing>()
      }
  }

  /**
   * The kind argument is forwarded to the builder factory, while this.kind is always 5 for this
   * constructor.
   */
  constructor(data: ClipData?, kind: Int) {
    this.kind = 5
    target = ContentInfoApi.createBuilder(data, kind)
  }

  /**
   * Kind 7 ignores success and kind 8 runs its pending task; every other kind treats target as a
   * recorder and finishes encodings with the error code and error the recorder already holds.
   */
  override fun onComplete(result: Any?) {
    when (kind) {
      7 -> {}
      8 -> {
        (target as PendingTask).run()
      }
      else -> {
        U_2.a("Recorder", "Encodings end successfully.")
        val recorder = target as VideoRecorder
        recorder.finishEncodings(recorder.pendingErrorCode, recorder.pendingError)
      }
    }
  }

  /**
   * Kind 18 makes a one-way binder call that carries an optional parcelable; every other kind
   * sends its request together with a status callback.
   */
  override fun accept(clientArg: Any?, completionArg: Any?) {
    when (kind) {
      18 -> {
        val client = clientArg as ServiceClient
        val completion = completionArg as TaskCompletion
        val proxy = client.getService() as ServiceProxy
        val payload = target as ParcelPayload?
        val data: Parcel = Parcel.obtain()
        data.writeInterfaceToken(proxy.descriptor)
        // The leading 0 or 1 tells the receiver whether a parcelable follows, the usual AIDL way
        // of passing a nullable argument.
        if (payload == null) {
          data.writeInt(0)
        } else {
          data.writeInt(1)
          payload.writeToParcel(data, 0)
        }
        try {
          proxy.remote.transact(1, data, null, IBinder.FLAG_ONEWAY)
        } finally {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          data.recycle()
        }
        // The call is one-way with no reply parcel, so the completion is set to null as soon as
        // transact returns; if transact throws, it is never set.
        completion.setResult(null)
      }
      else -> {
        val completion = completionArg as TaskCompletion
        val client = clientArg as RemoteClient
        val request = target as RemoteRequest
        val service = client.getService() as RemoteService
        // The completion goes into the callback binder, and this branch never sets a result
        // itself.
        val callback = StatusCallback(0, completion)
        val data = service.obtainData()
        ParcelCodec.writeTyped(data, request)
        data.writeStrongBinder(callback)
        data.writeString(null)
        service.transactOneWay(data, 63)
      }
    }
  }

  /**
   * The mapping runs at once on the caller's thread, and its value is wrapped in an
   * already-completed result, so an exception from map reaches the caller instead of the result.
   */
  override fun apply(input: Any?): PendingResult {
    val mapper = target as Mapper
    return FutureUtils.completed(mapper.map(input))
  }

  /**
   * Kind 7 closes its handle and kind 8 ignores the error; every other kind ends the recorder's
   * encodings with this error.
   */
  override fun onError(error: Throwable?) {
    when (kind) {
      7 -> {
        val handle = target as ClosableHandle
        handle.close()
      }
      8 -> {}
      else -> {
        val recorder = target as VideoRecorder
        Checks.checkState("In-progress recording shouldn't be null", recorder.activeRecording != null)
        // An already finalized recording is left alone, so a late error does not finish it again.
        if (recorder.activeRecording!!.finalized) return
        U_2.a("Recorder", "Encodings end with error: $error")
        // A recorder without an encoder source gets code 8, otherwise 6.
        val errorCode = if (recorder.encoderSource == null) 8 else 6
        recorder.finishEncodings(errorCode, error)
      }
    }
  }

  override fun build(): ContentInfoData {
    val builder = target as ContentInfo.Builder
    return ContentInfoData(ContentInfoWrapper(builder.build()))
  }

  /**
   * Resumes a suspended step. A label with its high bit set marks a frame being re-entered; that
   * bit is cleared and the frame reused, otherwise a fresh frame wraps the caller's continuation.
   * Only label 1 completes, by moving the shared state from PENDING to CREATING, and labels other
   * than 0 and 1 raise IllegalStateException.
   */
  fun awaitPending(continuation: ContinuationBase): Any? {
    val frame: AwaitContinuation =
      if (continuation is AwaitContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
        // For example a label of Int.MIN_VALUE + 1 becomes 1 here.
        continuation.label = continuation.label - Int.MIN_VALUE
        continuation
      } else {
        AwaitContinuation(this, continuation)
      }
    val result = frame.result
    val label = frame.label
    if (label == 0) {
      z6.b(result)
      throw NullPointerException()
    }
    if (label != 1) {
      throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
    z6.b(result)
    // The swap succeeds only from PENDING, so a second call, or one made after markCreated,
    // throws.
    if (!(target as AtomicState).compareAndSet(CreationState.PENDING, CreationState.CREATING)) {
      throw NullPointerException()
    }
    return Unit
  }

  override fun setLinkUri(uri: Uri) {
    val builder = target as ContentInfo.Builder
    ContentInfoApi.setLinkUri(builder, uri)
  }

  override fun clearListener() {
    (target as RendererSlot).renderer = null
  }

  /**
   * The completer can be assigned once; a second call fails the state check. The returned text
   * embeds this adapter's toString.
   */
  override fun setResult(result: Completer): Any? {
    val future = target as CombinedFuture
    Checks.checkState("The result can only set once!", future.completer == null)
    future.completer = result
    return "ListFuture[$this]"
  }

  override fun setFlags(flags: Int) {
    val builder = target as ContentInfo.Builder
    ContentInfoApi.setFlags(builder, flags)
  }

  override fun get(): Any? {
    // Every call builds a new helper from the context supplied by the source; nothing is cached
    // here.
    val context = (target as InstanceSourceHolder.Source).get() as Context
    return EventDbHelper(4, context, "com.google.android.datatransport.events")
  }

  override fun onDone() {}

  override fun deleteExpiredEvents(): Any? {
    val store = target as EventStore
    // Rows older than now minus retention are removed; for example a time of 10000 and a retention
    // of 3000 delete rows with timestamp_ms below 7000.
    val cutoff = store.clock.time() - store.config.retentionMillis
    val database: SQLiteDatabase = store.openDatabase()
    // The transaction is marked successful only after the delete returns, so if the delete throws,
    // endTransaction in finally rolls it back and the exception propagates.
    database.beginTransaction()
    val deleted =
      try {
        val count = database.delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
        database.setTransactionSuccessful()
        count
      } finally {
        database.endTransaction()
      }
    return deleted
  }

  override fun getRemainingCapacity(): Int {
    val layout = target as ListLayout
    // Space left is content width minus end padding, e.g. 500 − 16 = 484.
    return layout.contentWidth - layout.endPadding()
  }

  /**
   * The header listener receives this adapter; an IOException is logged and yields null, and other
   * exceptions propagate.
   */
  fun decodeImage(buffer: ByteBuffer, options: DecodeOptions): Bitmap? {
    val source = ImageDecoder.createSource(buffer)
    return try {
      ImageDecoder.decodeBitmap(source, HeaderListener(this))
    } catch (e: IOException) {
      Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e)
      null
    }
  }

  private fun ignoreError(error: Throwable) {}

  override fun logCompressedProfile() {
    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
  }

  override fun getLeftOffset(view: View): Int {
    val params = view.layoutParams as ItemLayoutParams
    // Left edge with decoration inset and margin removed, e.g. left 100, inset 8, margin 4 gives
    // 88.
    return view.left - params.decorInsets.left - params.leftMargin
  }

  /**
   * Hands the collector to the state stream, then always reports suspended, whatever that call
   * returned.
   */
  override fun emit(collector: StreamCollector, continuation: Resumable): Any? {
    val stream = target as StateStream
    stream.emit(collector, continuation)
    return COROUTINE_SUSPENDED
  }

  /**
   * Depth-first search over the priority list: each index first tries including priorities[index]
   * and falls back to leaving it out, so earlier entries take precedence. For priorities [A, B]
   * the candidate sets are tried in the order {A,B}, {A}, {B}, {}, and the first Resolved one
   * wins, so n priorities can mean up to 2^n full checks.
   */
  fun resolveFeatureGroupByPriority(
    request: SessionRequest,
    priorities: ArrayList<*>,
    index: Int,
    chosenFeatures: List<*>,
  ): ResolutionResult {
    return if (index >= priorities.size) {
      // The union drops duplicates, so a required feature that is also chosen counts once in the
      // type check below.
      val set = request.requiredFeatures.union(chosenFeatures)
      U_2.a(
        "DefaultFeatureGroupResolver",
        "getFeatureListResolvedByPriority: features = " +
            set +
            ", useCases = " +
            request.useCases,
      )
      val featureTypes = ArrayList<FeatureType>(IterableOps.sizeOrDefault(set, 10))
      for (feature in set) {
        featureTypes.add((feature as GroupableFeature).featureType())
      }
      // Each distinct type is matched against the whole set again, so this check is quadratic in
      // the set's size.
      for (type in featureTypes.distinct()) {
        val sameType = ArrayList<Any?>()
        for (feature in set) {
          if ((feature as GroupableFeature).featureType() == type) {
            sameType.add(feature)
          }
        }
        // Two features of the same type cannot be combined.
        if (sameType.size > 1) {
          return Unsupported.INSTANCE
        }
      }
      val cameraDetails = target as CameraDetails
      val resolvedFeatures = ResolvedFeatures(set)
      for (feature in set) {
        val candidate = feature as GroupableFeature
        // One unsupported feature rejects the whole candidate set, which makes the caller try the
        // next combination.
        if (!candidate.isSupported(request, cameraDetails)) {
          U_2.a("CameraInfoInternal", "$candidate is not supported.")
          return Unsupported.INSTANCE
        }
      }
      try {
        l0_2.a(cameraDetails, request, resolvedFeatures)
      } catch (e: Exception) {
        // Only these two exception types mean this combination cannot be used; any other exception
        // aborts the whole search.
        if (e !is IllegalArgumentException && e !is CameraUnavailableException) {
          throw e
        }
        val tag = U_2.j("CameraInfoInternal")
        if (U_2.h(tag, Log.DEBUG)) {
          Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
        }
        return Unsupported.INSTANCE
      }
      Resolved(ResolvedFeatures(set))
    } else {
      val nextIndex = index + 1
      val withNext =
        resolveFeatureGroupByPriority(
            request,
            priorities,
            nextIndex,
            chosenFeatures + priorities[index],
          )
      // Leaving the current entry out is tried only when including it found no resolvable set.
      if (withNext is Resolved) {
        withNext
      } else {
        resolveFeatureGroupByPriority(request, priorities, nextIndex, chosenFeatures)
      }
    }
  }

  override fun createChild(context: ExecutionContext, capacity: Int, overflow: OverflowPolicy): Stream {
    return StreamFusion.fuse(this, context, capacity, overflow)
  }

  /**
   * Known codes are logged by name and unknown codes as an empty message. The three failure codes
   * are logged as errors with data cast to Throwable, so data there must be a Throwable or null.
   * Every code is then forwarded to the receiver.
   */
  override fun onResultCode(code: Int, data: Any?) {
    val message: String =
      when (code) {
        ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
        ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
        ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
        ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
        ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
        ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
        ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
        ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
        ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
        ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
        else -> ""
      }
    if (
      code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND &&
        code != ProfileInstaller.RESULT_IO_EXCEPTION &&
        code != ProfileInstaller.RESULT_PARSE_EXCEPTION
    ) {
      Log.d("ProfileInstaller", message)
    } else {
      Log.e("ProfileInstaller", message, data as Throwable?)
    }
    val receiver = target as ProfileInstallReceiver
    receiver.setResultCode(code)
  }

  override fun getChildAt(index: Int): View? {
    val layout = target as ListLayout
    return layout.childAt(index)
  }

  override fun getChildCount(): Int {
    val layout = target as ListLayout
    // The count comes from the layout's parent rather than the layout itself.
    return layout.parent.childCount
  }

  fun removeListener(entry: ListenerEntry) {
    // Retained entries are never removed.
    if (entry.retained) {
      return
    }
    val registry = target as ListenerRegistry
    // Removal holds the listeners list's own lock, so it cannot interleave with other code that
    // synchronizes on that list.
    synchronized(registry.listeners) { registry.listeners.remove(entry) }
  }

  override fun setExtras(extras: Bundle) {
    val builder = target as ContentInfo.Builder
    ContentInfoApi.setExtras(builder, extras)
  }

  override fun getRightOffset(view: View): Int {
    val params = view.layoutParams as ItemLayoutParams
    // Mirror of getLeftOffset: right 300, inset 8, margin 4 gives 312.
    return view.right + params.decorInsets.right + params.rightMargin
  }

  /**
   * Passing null empties the slot just as clearListener does.
   */
  override fun setRenderer(renderer: j_2?) {
    val slot = target as RendererSlot
    slot.renderer = renderer
  }

  /**
   * Completes the sequence begun by awaitPending, which moves PENDING to CREATING; this moves
   * CREATING to CREATED.
   */
  fun markCreated() {
    val state = target as AtomicState
    // Setting CREATED is unconditional, but if no creation was under way (the prior state was not
    // CREATING) the call throws after the swap has already taken effect.
    if (AtomicState.stateUpdater.getAndSet(state, CreationState.CREATED) != CreationState.CREATING) {
      throw NullPointerException()
    }
  }

  companion object {
    @JvmStatic
    fun findUnsupportedCombination(feature: GroupableFeature, useCases: List<*>): UnsupportedFeature? {
      val iterable: Iterable<*> = useCases
      val isCollection = iterable is Collection<*>
      var hasImageCapture = false
      // An empty collection skips every scan and leaves all flags false, so any type with a
      // requirement is reported unsupported.
      if (!isCollection || !(iterable as Collection<*>).isEmpty()) {
        for (next in iterable) {
          if (next as CameraUseCase is ImageCaptureUseCase) {
            hasImageCapture = true
            break
          }
        }
      }
      var hasPreviewOrVideo = false
      if (!isCollection || !(iterable as Collection<*>).isEmpty()) {
        for (next in iterable) {
          val useCase = next as CameraUseCase
          if (useCase is PreviewUseCase || t4.c(useCase)) {
            hasPreviewOrVideo = true
            break
          }
        }
      }
      var hasPreviewVideoOrAnalysis = false
      if (!isCollection || !(iterable as Collection<*>).isEmpty()) {
        for (next in iterable) {
          val useCase = next as CameraUseCase
          if (useCase is PreviewUseCase || useCase is ImageAnalysisUseCase || t4.c(useCase)) {
            hasPreviewVideoOrAnalysis = true
            break
          }
        }
      }
      var hasVideo = false
      if (!isCollection || !(iterable as Collection<*>).isEmpty()) {
        for (next in iterable) {
          if (t4.c(next as CameraUseCase)) {
            hasVideo = true
            break
          }
        }
      }
      val preview = UseCaseType.PREVIEW
      val videoCapture = UseCaseType.VIDEO_CAPTURE
      val required: String? =
        when (feature.featureType().ordinal) {
          0 -> if (hasPreviewOrVideo) null else "$preview or $videoCapture"
          1 ->
            if (hasPreviewVideoOrAnalysis) null
            else "$preview or $videoCapture or ${UseCaseType.IMAGE_ANALYSIS}"
          2 -> {
            val dynamicFeature = feature as DynamicFeature
            throw NullPointerException()
          }
          // For example a list holding only a preview use case, checked against an ordinal-3
          // feature, yields an UnsupportedFeature that names image capture.
          3 -> if (hasImageCapture) null else UseCaseType.IMAGE_CAPTURE.toString()
          4 -> if (hasVideo) null else videoCapture.toString()
          else -> throw NoWhenBranchMatchedException()
        }
      return required?.let {
        UnsupportedFeature(
          it,
          feature,
        )
      }
    }

    @JvmStatic
    fun countWrappedSlots(itemCount: Int, slotsPerRow: Int): Int {
      var column = 0
      var rows = 0
      for (index in 0 until itemCount) {
        column++
        if (column == slotsPerRow) {
          column = 0
          rows++
        } else if (column > slotsPerRow) {
          rows++
          column = 1
        }
      }
      // Only true when slotsPerRow is 0 or less, since otherwise column stays below slotsPerRow;
      // so 0 items with slotsPerRow 0 still gives 1.
      if (column + 1 > slotsPerRow) {
        rows++
      }
      return rows
    }
  }
}
