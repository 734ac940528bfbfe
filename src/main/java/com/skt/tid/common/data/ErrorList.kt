/*
 * One error report entry combining the error, version, SDK, device and optional details.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep

@Keep
data class ErrorList(
    val error: Error,
    val versionInfo: VersionInfo,
    val sdkInfo: SdkInfo,
    val deviceInfo: DeviceInfo,
    var optional: Optional?=null
) {

}
