/*
 * Lists a default and a K0000 variant of the selfie, government ID capture and government ID
 * review view controllers.
 */
package com.jalrador.sdk2.inquiry.advancedCustomizations

@Suppress("EnumEntryName")
enum class ViewControllerVersion {
    DefaultSelfie,
    DefaultGovIdCapture,
    DefaultGovIdReview,
    K0000Selfie,
    K0000GovIdCapture,
    K0000GovIdReview,
}
