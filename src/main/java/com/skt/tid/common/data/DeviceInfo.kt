/*
 * Describes the device with a caller-supplied ID and network type, plus the model, locale and time
 * zone read from the system.
 */
package com.skt.tid.common.data

import android.os.Build
import androidx.annotation.Keep
import java.util.Locale
import java.util.TimeZone

@Keep
data class DeviceInfo(
    val deviceId: String,
    val networkType: String
) {
    /**
     * These are left out of equals and copy, and are read once at construction.
     */
    val deviceModel: String = Build.MODEL
    val currentLocale: String = "${Locale.getDefault().language}-${Locale.getDefault().country}"
    val currentTimeZone: String = TimeZone.getDefault().id
}
