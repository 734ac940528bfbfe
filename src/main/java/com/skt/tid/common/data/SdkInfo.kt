/*
 * Identifies the calling SDK client; clientType is fixed to AND for every instance.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep

@Keep
data class SdkInfo(
    val clientId: String,
    val clientName: String,
    val isChnlLogin: Boolean,
    val isRealName: Boolean
) {
    val clientType: String = "AND"
}
