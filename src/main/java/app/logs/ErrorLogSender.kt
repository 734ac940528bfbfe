/*
 * Turns error reports into ErrorList objects, serializes them to JSON, keeps each one in a local
 * database through DatabaseManager and passes the stored backlog to LoggerTransferTask in batches.
 * ErrorListBuilder gathers the report fields, and build() adds the app version, SDK info and
 * current network type. sendErrorList stores the JSON on an IO coroutine and then calls
 * sendLogSilently, which selects pending rows and hands their JSON to LoggerTransferTask.send
 * along with a LogUploader task. LogUploader deletes the selected ids and reports to a
 * ProgressListener, which frees the single shared send slot and, on a progress of 1, starts
 * another pass for rows still waiting.
 */
package app.logs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.webkit.WebView
import app.callback.ProgressListener
import app.callback.Task
import app.log.AppUtils.CommonUtils
import app.log.Logger
import app.sso.errorlog.DatabaseManager
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.DeviceInfo
import com.skt.tid.common.data.Error
import com.skt.tid.common.data.ErrorList
import com.skt.tid.common.data.Optional
import com.skt.tid.common.data.SdkInfo
import com.skt.tid.common.data.VersionInfo
import com.skt.tid.common.network.LoggerTransferTask
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The environment and sendJob in the companion object are shared by every instance. Constructing a
 * new ErrorLogSender re-selects the environment for all instances, and only one send pipeline can run
 * per process.
 */
class ErrorLogSender(private val context: Context, private val host: String) {
    /**
     * Created on the first transfer of this instance and reused for every later one.
     */
    private var transferTask: LoggerTransferTask? = null
    companion object {
        internal var environment = Environment.PROD
        /**
         * Non-null while a select-and-send pass is active, so it acts as the single send slot for
         * the process; it is only read or written while holding the companion monitor.
         */
        private var sendJob: Job? = null
        @JvmStatic
        fun setDebugMode(isDebug: Boolean) {
            Logger.setDebugEnabled(isDebug)
        }
    }

    /**
     * Holds the pending error logs between sendErrorList and a successful transfer; LogUploader
     * reaches it through its sender.
     */
    private val logStore: DatabaseManager = DatabaseManager(context)

    enum class Environment(val url : String) {
        DEV("https://statlog-dev.service.example"),
        STG("https://statlog-stg.service.example"),
        PROD("https://statlog.service.example");
    }

    init {
        environment = when {
            host.startsWith("dev.") -> Environment.DEV
            host.startsWith("stg.") || host.startsWith("qa.") -> Environment.STG
            else -> Environment.PROD
        }
        Logger.debug(Logger.getTag(), "statDomain:${environment.url}")
    }

    /**
     * Each with-method returns the builder for chaining and ignores an invalid value, so an
     * earlier accepted value stays in place.
     */
    class ErrorListBuilder(val context: Context, private val code: String, private val subCode: String)  {
        var sdkName: String?=null
        var sdkId: String?=null
        var cause: Throwable? = null
        var loginId: String? = null
        var requestUri: String? = null
        var fidoDeviceId: String? = null
        var accessTokenInfo: String? = null
        var requestData: String? = null
        /**
         * Passed with the cause to CommonUtils.getStackTraceString when build fills errorContent.
         */
        private val stackDepth: Int = 5
        var sdkVersion: String = ""
        var deviceId: String = ""
        /**
         * Default to false, and withSdkInfo only overwrites them with non-null values, so build's
         * non-null checks on these two always pass.
         */
        var debugEnabled: Boolean? = false
        var secureEnabled: Boolean? = false
        var browserPkgName: String = ""
        var inAppBrowserVer: String = ""

        fun withSdkVersion(version: String): ErrorListBuilder {
            this.sdkVersion = version
            return this
        }

        fun withDeviceId(deviceId: String): ErrorListBuilder {
            this.deviceId = deviceId
            return this
        }

        fun withCause(cause: Throwable?): ErrorListBuilder {
            if(cause!=null) {
                this.cause = cause
            }
            return this
        }

        /**
         * Rejects null, any casing of the text "null" and strings that are blank after trimming;
         * "NULL" and "   " both give false.
         */
        fun isValid(param : String?) : Boolean {
            return !(param==null || param.equals("null", ignoreCase = true) || param.trim().isEmpty())
        }

        fun withLoginId(loginId: String?): ErrorListBuilder {
            if(isValid(loginId)) {
                this.loginId = loginId
            }
            return this
        }

        fun withAccessToken(accessToken: String?):  ErrorListBuilder {
            if(isValid(accessToken)) {
                this.accessTokenInfo = accessToken
            }
            return this
        }

        fun withRequestUri(requestUri: String?): ErrorListBuilder {
            if(isValid(requestUri)) {
                this.requestUri = requestUri
            }
            return this
        }

        fun withSdkInfo(sdkName: String?, sdkId: String?, debugEnabled: Boolean?, secureEnabled: Boolean?): ErrorListBuilder {
            if(isValid(sdkName)) {
                this.sdkName = sdkName
            }
            if(isValid(sdkId)) {
                this.sdkId = sdkId
            }
            if(debugEnabled!=null)
                this.debugEnabled = debugEnabled
            if(secureEnabled!=null)
                this.secureEnabled = secureEnabled

            return this
        }

        fun withFidoDeviceId(fidoDeviceId: String?): ErrorListBuilder {
            if(isValid(fidoDeviceId)) {
                this.fidoDeviceId = fidoDeviceId
            }
            return this
        }

        fun withRequestData(requestData: String?): ErrorListBuilder {
            if(isValid(requestData)) {
                this.requestData = requestData
            }
            return this
        }

        /**
         * An invalid id is recorded as "N", and "N", whether defaulted or passed in, means the
         * system WebView version is reported instead of a browser package's version.
         */
        fun withBrowserInfo(browserId: String?): ErrorListBuilder {
            if(isValid(browserId)) {
                this.browserPkgName = browserId!!
            } else {
                this.browserPkgName = "N"
            }

            if(browserPkgName.equals("N")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and later can ask WebView for its current provider package; older
                    // releases look up the version of the fixed WebView package name.
                    this.inAppBrowserVer = WebView.getCurrentWebViewPackage()?.versionName ?: ""
                } else {
                    this.inAppBrowserVer = CommonUtils.getVersionName(context, "com.google.android.webview")
                }
            } else {
                inAppBrowserVer = CommonUtils.getVersionName(context, browserPkgName)
            }
            return this
        }

        /**
         * Precondition: withSdkInfo must have stored a valid sdkName and sdkId, otherwise the
         * non-null assertions below throw NullPointerException.
         */
        fun build(): ErrorList {
            val error = Error(code, subCode)
            val versionName = CommonUtils.getVersionName(context, context.packageName)
            val version = VersionInfo(appVer = versionName, sdkVer = sdkVersion)
            val sdk = SdkInfo(sdkName!!, sdkId!!, debugEnabled!!, secureEnabled!!)
            val deviceId = this.deviceId
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // null when there is no active network, "" when the legacy network info is not connected
            val networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                when {
                    capabilities == null -> null
                    // VPN is tested first, so a VPN running over Wi-Fi is reported as "vpn" rather
                    // than "wifi".
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "else"
                }
            } else {
                val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
                when {
                    networkInfo == null -> null
                    !networkInfo.isConnected -> ""
                    else -> when (networkInfo.type) {
                        ConnectivityManager.TYPE_VPN -> "vpn"
                        ConnectivityManager.TYPE_MOBILE -> "cellular"
                        ConnectivityManager.TYPE_WIFI -> "wifi"
                        ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                        else -> "else"
                    }
                }
            }

            // No active network and a disconnected legacy network both end up as an empty
            // networkType here.
            val deviceInfo = DeviceInfo(deviceId = deviceId, networkType = networkType ?: "")

            val optional = Optional()
            cause?.let {
                optional.errorContent = CommonUtils.getStackTraceString(it, stackDepth)
            }

            loginId?.let {
                optional.loginId = it
            }
            requestUri?.let {
                optional.requestURI = it
            }
            fidoDeviceId?.let {
                optional.fidoDeviceId = it
            }

            accessTokenInfo?.let {
                optional.accessTokenInfo = it
            }

            requestData?.let {
                optional.requestData = it
            }

            // Browser fields are always written, even when withBrowserInfo was never called, in
            // which case both are empty strings.
            optional.browserPkgName = browserPkgName
            optional.inAppBrowserVer = inAppBrowserVer

            return ErrorList(error, version, sdk, deviceInfo, optional)
        }
    }

    /**
     * Does nothing when errorList is null or serializes to null; the send pass starts only after
     * the database returns a row id above zero.
     */
    fun sendErrorList(errorList: ErrorList?) {
        if (errorList == null) return
        try {
            val errorLog = CommonUtils.toJson(errorList)
            if (errorLog == null) return
            CoroutineScope(Dispatchers.IO).launch {
                val insertedId = logStore.insertErrorLog(errorLog)
                if (insertedId > 0) {
                    sendLogSilently()
                }
            }
        } catch (e : Exception) {
            Logger.error(Logger.getTag(), e.message)
        }
    }

    fun sendLogSilently() {
        try {
            // Checking and setting sendJob under the companion monitor lets only one pass start,
            // even when several instances call at once.
            synchronized(ErrorLogSender) {
                if (sendJob != null) {
                    Logger.debug(Logger.getTag(), "senderLogJob is Running")
                    return
                }
                // The launched coroutine may reach cancelJob before this assignment, but cancelJob
                // needs the same monitor, so it waits and then clears the finished assignment
                // instead of being overwritten by it.
                sendJob = CoroutineScope(Dispatchers.IO).launch {
                    val convertData: ConvertData? = logStore.selectErrorLog()
                    val idList = convertData?.id
                    if (convertData == null || idList == null || idList.isEmpty()) {
                        Logger.debug(Logger.getTag(), "No logs to send.")
                        // Frees the send slot so that the next stored log can start a new pass.
                        cancelJob()
                    } else {
                        Logger.debug(Logger.getTag(), "Total number of logs : ${idList.size}")
                        transferLogs(convertData)
                    }
                }
            }
        } catch (e : Exception) {
            Logger.error(Logger.getTag(), e.message)
        }
    }

    private fun transferLogs(convertData: ConvertData) {
        val errors = CommonUtils.toJson(convertData) ?: return
        Logger.debug(Logger.getTag(), "errorString:$errors")

        val progressListener: ProgressListener = object : ProgressListener {
            override fun onProgress(progress: Int) {
                // The slot is freed before a retry, because sendLogSilently returns at once while
                // sendJob is still set.
                cancelJob()
                if(progress == 1) {
                    Logger.debug(Logger.getTag(), "selected logs have been deleted. Retry send remain logs.")
                    // Each successful pass selects again, so the loop repeats until the select
                    // returns no ids.
                    sendLogSilently()
                } else {
                    Logger.debug(Logger.getTag(), "send fail")
                }
            }
        }

        // The uploader carries the same ConvertData whose ids were selected, so only those rows
        // are deleted after a send.
        val task = LogUploader(convertData, this, progressListener)

        if (transferTask == null) {
            transferTask = LoggerTransferTask(context)
        }
        transferTask?.send(errors, task)
    }

    private fun cancelJob() {
        synchronized(ErrorLogSender) {
            sendJob?.cancel()
            sendJob = null
        }
    }

    class LogUploader(private val data: ConvertData, private val sender: ErrorLogSender, private val callback: ProgressListener) : Task {
        @Throws(IOException::class)
        override fun run() {
            // Ids are converted to Int and joined with commas, for example 3, 7 and 9 become
            // "3,7,9".
            val temp:String = data.id.map { id -> id.toInt() }.joinToString(",")
            sender.logStore.deleteErrorLogsByList(temp, callback)
        }

        override fun cancel() {
            // Reuses the delete call with an empty id string and the same callback, so the
            // listener that frees the send slot is still handed to the store.
            sender.logStore.deleteErrorLogsByList("", callback)
        }
    }
}
