package com.jalrador.sdk2.inquiry.featureflag

/**
 * A feature switch: its key and the value it has when nothing sets it.
 */
internal interface FeatureFlag {
    val key: String
    val defaultValue: Boolean
}
