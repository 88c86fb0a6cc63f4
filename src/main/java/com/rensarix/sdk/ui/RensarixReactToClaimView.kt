/*
 * Runs the reaction-recording screen as a state machine held in a `ReactState` value. It starts at
 * Startup, moves to GetReady once camera and microphone are granted or to NoCameraAccess if either
 * is refused, then to Recording, then to Preview when the recorder finalises a file. Preview leads
 * to Redo or Confirm, and Uploading shows the bar fed by `uploadProgress`. The screen owns its
 * state as `MutableState` holders and hands those holders to `ReactCameraView`, `startRecording`
 * and the callbacks. Each of them changes the shared values in place, not copies. `frameCount` and
 * `faceFrameCount` are reset by `startRecording` and only grow while the state is Recording.
 */
package com.rensarix.sdk.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.AspectRatioFrameLayout
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.services.RensarixLocationManager
import com.rensarix.sdk.viewmodels.RensarixReactionViewModel
import java.io.File

/**
 * Order matters: index 0 must stay CAMERA, because the permission result reads `granted[0]` as the
 * camera answer to choose the NoCameraAccess message.
 */
private val REACT_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/**
 * Asks the system for the current grant, independent of any launcher result.
 */
private fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Records the user's reaction for a giveaway that asks for one: the front camera records a video
 * while faces are counted, the user previews it, redoes or confirms it, and the upload turns the
 * pending claim into a claim. Leaving without a recording cancels the pending claim.
 */
@Composable
fun RensarixReactToClaimView(
    giveaway: RensarixGiveaway,
    pendingClaimId: Int,
    onClaimed: (RensarixClaim) -> Unit,
    onCancel: () -> Unit,
) {
    // Used for the permission checks, every `RensarixStrings` lookup and opening settings.
    val context = LocalContext.current
    val theme = Rensarix.theme
    // The view model's scope outlives this screen, so the cancel on leaving still goes out.
    val scope = viewModel<RensarixReactionViewModel>().viewModelScope
    // Starts at Startup so the spinner shows until the launched effect has checked permissions.
    val state = remember { mutableStateOf(ReactState.Startup) }
    // Stays null until a recording finalises with a file. The disposer and the confirm action read
    // it from this holder, so they see its value at the time they run.
    val videoPath = remember { mutableStateOf<String?>(null) }
    // Set by a failed camera bind or a failed recording, and cleared when a new take starts. It is
    // shown in both GetReady and Preview.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Written through the holder passed to the confirm action. The indicator reads it as a
    // fraction.
    val uploadProgress = remember { mutableStateOf(0f) }
    // Counts analysed frames during a take, with or without a face. Together with the next counter
    // it decides the face warnings in Preview.
    val frameCount = remember { mutableStateOf(0) }
    val faceFrameCount = remember { mutableStateOf(0) }
    // Non-null only between starting a take and its Finalize event. The Stop button and the camera
    // view's disposer act on whatever it holds.
    val recording = remember { mutableStateOf<Recording?>(null) }
    // Remembered so the use case bound to the camera is the same object `startRecording` records
    // from. A new one per recomposition would never be bound.
    val videoCapture = remember { VideoCapture.withOutput(Recorder.Builder().build()) }
    // Only chooses which NoCameraAccess message to show, so it is kept apart from `state`.
    var cameraGranted by remember { mutableStateOf(false) }

    // The result map holds only the permissions that were asked for. A permission granted before
    // the request is missing from it, so the next line falls back to a fresh check.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = REACT_PERMISSIONS.map { result[it] ?: isGranted(context, it) }
        // Remembers the camera answer so NoCameraAccess can tell a missing microphone from a
        // missing camera.
        cameraGranted = granted[0]
        // Both grants are needed. For example, camera granted and microphone refused gives
        // NoCameraAccess with `cameraGranted` true, which shows the microphone message.
        state.value = if (granted.all { it }) ReactState.GetReady else ReactState.NoCameraAccess
    }
    // Keyed on Unit, so the permission check runs once when the screen first composes.
    LaunchedEffect(Unit) {
        val missing = REACT_PERMISSIONS.filterNot { isGranted(context, it) }
        // Asks only for what is missing; with nothing missing no dialog appears and the screen
        // goes straight to GetReady.
        if (missing.isEmpty()) state.value = ReactState.GetReady else permissionLauncher.launch(missing.toTypedArray())
    }
    // Keyed on Unit, so the disposer runs once when the screen leaves composition. It gets the
    // holders, not their values, so it sees the final state and path.
    DisposableEffect(Unit) { ClaimScreenDisposer(scope, state, videoPath, pendingClaimId) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The camera is composed only while getting ready or recording. When Finalize moves the
        // state to Preview, the camera view leaves composition and its own disposer runs.
        if (state.value == ReactState.GetReady || state.value == ReactState.Recording) {
            ReactCameraView(videoCapture, state, recording, errorMessage, frameCount, faceFrameCount)
        }
        // The content lambda must use `current` and not `state.value`, so outgoing content keeps
        // drawing its own state during the transition.
        AnimatedContent(targetState = state.value, transitionSpec = ReactStateTransition, label = "react") { current ->
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Bottom),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (current) {
                    ReactState.Startup -> CircularProgressIndicator(color = theme.accentColor)
                    ReactState.NoCameraAccess -> {
                        // With the camera granted, the refusal must have come from the microphone.
                        val text = if (cameraGranted) RensarixStrings.reactNoMicrophone(context)
                        else RensarixStrings.reactNoPermission(context)
                        ReactText(text)
                        ReactButton(RensarixStrings.reactOpenSettings(context)) {
                            // Reuses the settings opener from the location manager, because a
                            // refused permission can only be granted again there.
                            RensarixLocationManager.openSettings(context)
                        }
                    }
                    ReactState.GetReady -> {
                        ReactText(RensarixStrings.reactGetReady(context))
                        // Shows why the previous bind or take failed before the user tries again.
                        errorMessage.value?.let { ReactText(it, theme.errorColor) }
                        ReactButton(RensarixStrings.reactButton(context)) {
                            // Starts a take and switches the state to Recording straight away.
                            startRecording(context, videoCapture, state, recording, videoPath, errorMessage, frameCount, faceFrameCount)
                        }
                    }
                    // `stop()` only asks the recorder to end. The state changes when the Finalize
                    // event arrives, so this button stays until then. If no take is held, nothing
                    // happens.
                    ReactState.Recording -> ReactButton(RensarixStrings.reactStop(context)) { recording.value?.stop() }
                    ReactState.Preview -> {
                        // The weight gives the video the column height left over after the texts
                        // and buttons.
                        videoPath.value?.let { ReactPreviewVideo(it, Modifier.weight(1f)) }
                        when {
                            // The no-face case is checked first, because zero faces would also
                            // meet the half-frames test below.
                            faceFrameCount.value == 0 -> ReactText(RensarixStrings.noFaceDetected(context))
                            // Warns when faces were seen in under half the frames. For example, 15
                            // of 40 gives 30 < 40 and shows the warning, while 20 of 40 gives 40,
                            // which is not below 40, and shows nothing.
                            faceFrameCount.value * 2 < frameCount.value -> ReactText(RensarixStrings.reactLowFaceWarning(context))
                        }
                        errorMessage.value?.let { ReactText(it, theme.errorColor) }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Redo and Confirm each take weight 1 and split the row evenly.
                            OutlinedButton(
                                onClick = ResetClaimState(videoPath, errorMessage, frameCount, faceFrameCount, state),
                                modifier = Modifier.weight(1f),
                            ) { Text(RensarixStrings.reactRedo(context), color = Color.White) }
                            // `ReactButton` fills the maximum width, so it is wrapped in a
                            // weighted Box to keep it to its half of the row.
                            Box(Modifier.weight(1f)) {
                                // The confirm action gets the view model's scope and the same
                                // holders, so the work it starts can still write the state,
                                // progress and error after this composition changes.
                                ReactButton(
                                    RensarixStrings.reactConfirm(context),
                                    RensarixReactToClaimViewLambda(
                                        scope, videoPath, state, uploadProgress, giveaway, onClaimed, pendingClaimId,
                                        errorMessage,
                                    ),
                                )
                            }
                        }
                    }
                    ReactState.Uploading -> {
                        ReactText(RensarixStrings.reactUploading(context))
                        // The lambda form reads the progress when drawing, so progress changes
                        // redraw the bar without recomposing this column.
                        LinearProgressIndicator(
                            progress = { uploadProgress.value },
                            modifier = Modifier.fillMaxWidth(),
                            color = theme.accentColor,
                        )
                    }
                }
            }
        }
        // Placed last in the Box so it draws above the camera and the overlay. It calls `onCancel`
        // directly, and the screen's disposer runs once this view leaves composition.
        IconButton(onClick = onCancel, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Icon(Icons.Filled.Close, contentDescription = RensarixStrings.cancel(context), tint = Color.White)
        }
    }
}

/**
 * The front camera's preview, bound with the video recorder and a face-counting analyser while
 * the screen is getting ready or recording.
 */
@Composable
private fun ReactCameraView(
    videoCapture: VideoCapture<Recorder>,
    state: MutableState<ReactState>,
    recording: MutableState<Recording?>,
    errorMessage: MutableState<String?>,
    frameCount: MutableState<Int>,
    faceFrameCount: MutableState<Int>,
) {
    // Supplies the main executor for the analyser.
    val context = LocalContext.current
    // The camera binding is tied to this owner, so CameraX stops the camera when that lifecycle
    // ends.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Built once. The first handler adds to both counters and the second only to `frameCount`, so
    // `faceFrameCount` can never exceed `frameCount`.
    val faceCallback = remember {
        CameraFaceCallback(
            onFaceDetected = { frameCount.value++; faceFrameCount.value++ },
            onNoFaceDetected = { frameCount.value++ },
        )
    }
    // Remembered with its detector, so recompositions keep the use case that was bound and do not
    // create a new face detector each time.
    val analysis = remember {
        val detector = FaceDetection.getClient()
        // While a frame is being processed, newer frames replace waiting ones instead of queueing,
        // so the counts cover analysed frames rather than every camera frame.
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build().apply {
            // Runs on the main thread, so the counter and state writes happen where Compose state
            // is read.
            setAnalyzer(ContextCompat.getMainExecutor(context)) { proxy ->
                @SuppressLint("UnsafeOptInUsageError")
                val image = proxy.image
                // Frames outside Recording are dropped unanalysed, so the counts only cover the
                // take itself.
                if (image == null || state.value != ReactState.Recording) {
                    // Every frame must be closed, or CameraX stops delivering new ones to the
                    // analyser.
                    proxy.close()
                } else {
                    // The rotation lets the detector see the face upright. The frame is closed on
                    // complete, not on success, so a failed detection still releases it.
                    detector.process(InputImage.fromMediaImage(image, proxy.imageInfo.rotationDegrees))
                        .addOnSuccessListener { faceCallback(it) }
                        .addOnCompleteListener { proxy.close() }
                }
            }
        }
    }
    // Runs the camera view's disposer with the recording holder when this view leaves composition.
    DisposableEffect(Unit) { CameraViewDisposer(context, recording) }
    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).also { previewView ->
                val providerFuture = ProcessCameraProvider.getInstance(ctx)
                // The provider arrives asynchronously, so binding waits for its future and runs on
                // the main thread.
                providerFuture.addListener({
                    val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                    try {
                        providerFuture.get().apply {
                            // Clears earlier bindings on the shared provider before binding
                            // preview, recorder and analyser together.
                            unbindAll()
                            bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, videoCapture, analysis)
                        }
                    } catch (e: Exception) {
                        // A failed bind leaves GetReady showing this message. A null message shows
                        // nothing.
                        errorMessage.value = e.message
                    }
                }, ContextCompat.getMainExecutor(ctx))
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** Records to a cache file; when the recording ends the file becomes [videoPath] and the preview shows. */
@SuppressLint("MissingPermission")
private fun startRecording(
    context: Context,
    videoCapture: VideoCapture<Recorder>,
    state: MutableState<ReactState>,
    recording: MutableState<Recording?>,
    videoPath: MutableState<String?>,
    errorMessage: MutableState<String?>,
    frameCount: MutableState<Int>,
    faceFrameCount: MutableState<Int>,
) {
    // The timestamp gives each take its own file in the app cache.
    val file = File(context.cacheDir, "reaction-${System.currentTimeMillis()}.mp4")
    // The counters and error are reset for each new take, so Preview judges only this recording.
    frameCount.value = 0
    faceFrameCount.value = 0
    errorMessage.value = null
    // Audio needs `RECORD_AUDIO`, which the screen confirmed before reaching GetReady, hence the
    // suppressed lint check. Events arrive on the main executor.
    recording.value = videoCapture.output
        .prepareRecording(context, FileOutputOptions.Builder(file).build())
        .withAudioEnabled()
        .start(ContextCompat.getMainExecutor(context)) { event ->
            if (event is VideoRecordEvent.Finalize) {
                // The take is over, so Stop and the disposer no longer have a handle to act on.
                recording.value = null
                // An error counts as a failure only when no file was written. If a file exists
                // despite the error, it is still previewed.
                if (event.hasError() && !file.exists()) {
                    errorMessage.value = event.cause?.message
                    state.value = ReactState.GetReady
                } else {
                    videoPath.value = file.absolutePath
                    state.value = ReactState.Preview
                }
            }
        }
    // Set right after starting, before any recorder event arrives, so the Stop button shows at
    // once.
    state.value = ReactState.Recording
}

/** The recorded video, mirrored like the front camera's preview, looping. */
@Composable
private fun ReactPreviewVideo(path: String, modifier: Modifier) {
    // The file path becomes a file URI for the player. Volume 1 plays the recorded sound, FIT
    // shows the whole frame, and the layer mirrors it to match the live preview.
    LoopingVideo(
        File(path).toURI().toString(),
        volume = 1f,
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        modifier.fillMaxWidth().graphicsLayer(PreviewMirrorLayer),
    )
}

/**
 * Centred body text for the overlay, white unless a colour such as the theme's error colour is
 * passed.
 */
@Composable
private fun ReactText(text: String, color: Color = Color.White) {
    Text(text, color = color, style = Rensarix.theme.bodyStyle, textAlign = TextAlign.Center)
}

/**
 * The full-width themed button used for each primary action on this screen.
 */
@Composable
private fun ReactButton(text: String, onClick: () -> Unit) {
    val theme = Rensarix.theme
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(theme.buttonCornerRadius),
        colors = ButtonDefaults.buttonColors(containerColor = theme.claimButtonColor),
    ) {
        Text(text, color = theme.claimButtonTextColor, style = theme.buttonStyle)
    }
}
