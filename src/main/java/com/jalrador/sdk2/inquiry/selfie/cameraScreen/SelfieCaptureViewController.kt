/*
 * Declares the contract for a selfie capture screen's view controller: a factory builds one inside
 * a parent container, and the controller exposes its root view plus two camera preview surfaces,
 * one for CameraX and one for Camera2. Callers push all screen state and click callbacks through
 * bind. Countdown, capture and flash effects have their own methods, outside bind.
 */
package com.jalrador.sdk2.inquiry.selfie.cameraScreen

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.camera.view.PreviewView

import com.squareup.workflow1.ui.ViewEnvironment
import com.jalrador.sdk2.camera.camera2.Camera2PreviewView
import com.jalrador.sdk2.camera.selfie.SelfieBrightnessInfo
import com.jalrador.sdk2.inquiry.advancedCustomizations.ViewControllerFactory
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyles
import com.jalrador.sdk2.inquiry.selfie.view.SelfieOverlayView
import com.jalrador.sdk2.inquiry.shared.navigation.NavigationState

internal interface SelfieCaptureViewController {
    val root: View
    val cameraXPreviewView: PreviewView
    val camera2PreviewView: Camera2PreviewView
    val pointOfInterestView: View

    /**
     * Returns the processor settings that the implementation picks for the given strictSelfie
     * flag.
     */
    fun getSelfieProcessorConfig(strictSelfie: Boolean): SelfieProcessorConfig

    /**
     * Takes the whole screen state in one call: texts, visibility and enabled flags, overlay
     * state, pose score, brightness info and styles. The trailing lambdas carry button clicks back
     * to the caller.
     */
    fun bind(
        viewEnvironment: ViewEnvironment,
        titleText: String,
        autoCaptureText: String,
        realTimeHintText: String,
        hintMessage: String,
        hintDescription: String,
        captureSuccessText: String,
        hintAutoCaptureTimeoutText: String,
        hintVerifyingText: String,
        isAutoCaptureOn: Boolean,
        isFlashEnabled: Boolean,
        mirrorPreview: Boolean,
        isInitializing: Boolean,
        showCameraCover: Boolean,
        isFinalizing: Boolean,
        isNextCameraButtonVisible: Boolean,
        isNextCameraButtonEnabled: Boolean,
        isToggleFlashButtonVisible: Boolean,
        isToggleFlashButtonEnabled: Boolean,
        isCaptureButtonVisible: Boolean,
        isCaptureButtonEnabled: Boolean,
        isCountingDown: Boolean,
        isCapturing: Boolean,
        navigationState: NavigationState,
        overlayState: SelfieOverlayView.State,
        poseScore: Float,
        brightnessInfo: SelfieBrightnessInfo,
        styles: StepStyles.SelfieStepStyle,
        onNextCameraClick: () -> Unit,
        onToggleFlashClick: () -> Unit,
        onBackClick: () -> Unit,
        onCancelClick: () -> Unit,
        onCaptureClick: () -> Unit,
    )

    fun playCountdownAnimation(
        countdownNumber: Int
    )

    /**
     * onComplete hands control back to the caller after the animation. The next hint texts are
     * passed in with the call.
     */
    fun playCaptureAnimation(
        nextHintMessage: String,
        nextHintDescription: String,
        onComplete: () -> Unit
    )

    fun showFlashView()

    fun hideFlashView()

    fun onViewCreated()

    /**
     * As a fun interface, a single lambda taking a Context and the parent ViewGroup can serve as
     * this factory wherever a ViewControllerFactory is expected.
     */
    fun interface Factory : ViewControllerFactory {
        fun newViewController(context: Context, container: ViewGroup): SelfieCaptureViewController
    }
}
