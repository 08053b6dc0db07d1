/*
 * Holds one Device relationship; Moshi generates its JSON adapter and Parcelize its Parcelable
 * implementation.
 */
package com.jalrador.sdk2.inquiry.network.dto

import android.os.Parcelable

import com.squareup.moshi.JsonClass

import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
class Relationships(
    val device: Device
) : Parcelable
