/*
 * Defines a feature flag, off by default and looked up by its key string.
 */
package com.jalrador.sdk2.inquiry.featureflag

internal object K0000DesignFlag : FeatureFlag {
    override val key: String = "enable_custom_capture_flow_k0000_mobile_sdk"
    override val defaultValue: Boolean = false
}
