/*
 * Holds an error code and sub-code, stamped with the time the object is created.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep
import app.log.AppUtils

@Keep
data class Error(
    val errorCode: String,
    val errorSubCode: String

) {
    private val errorTime: String = AppUtils.CommonUtils.currentDateTime()
}
