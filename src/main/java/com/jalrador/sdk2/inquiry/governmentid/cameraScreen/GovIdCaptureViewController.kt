package com.jalrador.sdk2.inquiry.governmentid.cameraScreen

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.jalrador.sdk2.camera.CameraController
import com.jalrador.sdk2.camera.CameraPreview
import com.jalrador.sdk2.camera.GovernmentIdFeed
import com.jalrador.sdk2.inquiry.advancedCustomizations.ViewControllerFactory
import com.jalrador.sdk2.inquiry.featureflag.FeatureFlagManager
import com.jalrador.sdk2.inquiry.governmentid.IdConfig
import com.jalrador.sdk2.inquiry.governmentid.OverlayAssets
import com.jalrador.sdk2.inquiry.governmentid.Screen
import com.jalrador.sdk2.inquiry.governmentid.captureTips.CaptureTipsViewModel
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.components.RemoteImage
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyles
import com.jalrador.sdk2.inquiry.shared.navigation.NavigationState

/**
 * View controller for the government id capture screen. A factory supplies the views, and callers
 * drive them only through bind and the hooks below.
 */
internal interface GovIdCaptureViewController {
    val root: View
    val pointOfInterestView: View
    /**
     * Camera controller tied to this screen's preview.
     */
    val cameraController: CameraController

    /**
     * Sets the state of the government id capture views.
     *
     * @param onCancelClick Invoked when the cancel button is clicked.
     * @param onFlashlightToggleClick Clicked to toggle the flash on the camera.
     * @param onCaptureClick Clicked when manual capture is enabled and the capture button is
     * clicked.
     * @param onViewfinderClick Invoked when the camera's viewfinder is clicked.
     */
    fun bind(
        messageText: String,
        disclaimerText: String?,
        titleText: String,
        hintText: String?,
        captureButtonState: Screen.CameraScreen.ManualCapture,
        captureSide: IdConfig.Side,
        overlayImage: Screen.Overlay,
        overlayAssets: OverlayAssets?,
        iconAsset: RemoteImage,
        waitingOnWebRtcSetup: Boolean,
        showFinalizeUi: Boolean,
        navigationState: NavigationState,
        captureTipsViewModel: CaptureTipsViewModel?,
        assetConfig: NextStep.GovernmentId.AssetConfig.CapturePage?,
        playSideTransition: Boolean,
        onBackClick: () -> Unit,
        onCancelClick: () -> Unit,
        onFlashlightToggleClick: (Boolean) -> Unit,
        onCaptureClick: () -> Unit,
        onViewfinderClick: (() -> Unit)?,
        styles: StepStyles.GovernmentIdStepStyle?
    )

    /**
     * Hook to run once the controller's views have been created.
     */
    fun onViewCreated()

    /**
     * Haptic feedback to play when an image is captured.
     */
    fun performImageCaptureHapticFeedback()

    /**
     * Builds a controller from the first rendering of the camera screen. Later state arrives
     * through bind.
     */
    interface Factory : ViewControllerFactory {
        fun newViewController(
            governmentIdFeed: GovernmentIdFeed,
            cameraPreview: CameraPreview,
            featureFlagManager: FeatureFlagManager,
            initialRendering: Screen.CameraScreen,
            context: Context,
            container: ViewGroup
        ): GovIdCaptureViewController
    }
}
