/*
 * Holds one Data value; Moshi generates its JSON adapter and Parcelize its parceling code.
 */
package com.jalrador.sdk2.inquiry.network.dto

import android.os.Parcelable

import com.squareup.moshi.JsonClass

import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
class Device(
    val data: Data
) : Parcelable
