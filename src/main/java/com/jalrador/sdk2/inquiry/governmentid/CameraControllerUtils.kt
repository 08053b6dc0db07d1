/*
 * Chooses the camera controller for a government ID camera screen. Upload and Stream video capture
 * use a Camera2 controller on the best back camera. Every other method uses the screen's CameraX
 * factory. Both paths are given the same GovernmentIdFeed.
 */
package com.jalrador.sdk2.inquiry.governmentid

import android.content.Context

import androidx.camera.view.PreviewView

import com.jalrador.sdk2.camera.CameraController
import com.jalrador.sdk2.camera.CameraPreview
import com.jalrador.sdk2.camera.CameraXBinder
import com.jalrador.sdk2.camera.GovernmentIdFeed
import com.jalrador.sdk2.camera.NoOpCameraController
import com.jalrador.sdk2.camera.NoSuitableCameraError
import com.jalrador.sdk2.camera.camera2.Camera2Controller
import com.jalrador.sdk2.camera.camera2.Camera2PreviewView
import com.jalrador.sdk2.camera.camera2.CameraDirection
import com.jalrador.sdk2.camera.camera2.getBestCameraChoices
import com.jalrador.sdk2.camera.video.VideoCaptureMethod

fun Screen.CameraScreen.newCameraController(
    context: Context,
    cameraPreview: CameraPreview,
    camera2Preview: Camera2PreviewView,
    cameraXPreview: PreviewView,
    governmentIdFeed: GovernmentIdFeed
): CameraController {
    // Only these two methods take the Camera2 path, which is also given the WebRTC manager and the
    // audio requirement.
    return if (this.videoCaptureMethod in setOf(
            VideoCaptureMethod.Upload,
            VideoCaptureMethod.Stream
        )
    ) {
        val bestCameraFeatures =
            context.applicationContext.getBestCameraChoices(CameraDirection.BACK)
        // When no suitable back camera exists, the error is reported and a no-op controller over
        // the Camera2 preview is returned, so callers still get a controller.
        if (bestCameraFeatures == null) {
            onCameraError.invoke(NoSuitableCameraError())
            NoOpCameraController(camera2Preview)
        } else {
            camera2ManagerFactoryFactory.create(
                bestCameraFeatures,
                camera2Preview,
                governmentIdFeed,
                videoCaptureMethod,
                webRtcManager,
                isAudioRequired
            ).let { factory -> Camera2Controller(factory) }
        }
    } else cameraXControllerFactory.create(
        cameraPreview,
        cameraXPreview,
        object : CameraXBinder {
            // Each bind attaches the back camera to the CameraX preview view, with the ID feed as
            // image analyzer, pinch zoom enabled and errors passed to the screen's callback.
            override fun bind() {
                cameraPreview.rebind(
                    previewView = cameraXPreview,
                    direction = CameraPreview.CameraDirection.BACK,
                    imageAnalyzer = governmentIdFeed,
                    allowPinchZoom = true,
                    onCameraError = onCameraError
                )
            }
        }
    )
}
