/*
 * Stateless helpers for Gson JSON conversion, reading and closing streams, timestamps, package
 * version lookup, stack-trace trimming, connectivity checks and finding a local IPv4 address. The
 * members share no state and need no call order. The Gson helpers and the version and IP lookups
 * catch their failures and return a fallback instead of throwing.
 */
package app.log

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

import com.google.gson.Gson
import com.skt.tid.common.data.ErrorList

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date

class AppUtils {

    companion object CommonUtils {
        /**
         * Any parse failure is logged through Logger.error, which prints only when debug is on,
         * and yields null.
         */
        fun parseErrorList(jsonString: String): ErrorList? {
            return try {
                val gson = Gson()
                gson.fromJson(jsonString, ErrorList::class.java)
            } catch (e: Exception) {
                Logger.error("CommonUtils", e.message)
                null
            }
        }

        fun currentDateTime(): String {
            // The formatter is built on each call with the default locale and time zone.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
            return formatter.format(Date())
        }

        fun getVersionName(context: Context, packageName: String): String {
            try {
                val pInfo = context.packageManager.getPackageInfo(packageName, 0)
                return pInfo.versionName!!
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
            // An unknown package yields an empty string rather than an exception.
            return ""
        }

        @Throws(IOException::class)
        fun readStream(stream: InputStream?): String {
            if (stream == null) {
                throw IOException("Input stream must not be null")
            }
            // This reader is never closed here, so closing the stream stays with the caller, for
            // example through closeQuietly.
            val reader = BufferedReader(InputStreamReader(stream))
            val buffer = CharArray(1024)
            var builder= StringBuilder()
            while (true) {
                // Each read fills up to 1024 chars; -1 marks the end of the stream, so a 2500-char
                // stream takes three reads plus one final read.
                val size = reader.read(buffer)
                if (size == -1) {
                    break
                }
                builder.append(buffer, 0, size)
            }
            return builder.toString()
        }

        fun toJson(instance: Any?): String? {
            return try {
                val gson = Gson()
                gson.toJson(instance)
            } catch (e: Exception) {
                Logger.error("CommonUtils", e.message)
                null
            }
        }

        fun getStackTraceString(t: Throwable, line: Int): String {
            val sw = StringWriter()
            t.printStackTrace(PrintWriter(sw))
            val stacktrace = sw.toString().trim()
            // Splitting on newlines gives one entry per trace line, starting with the exception's
            // own message line.
            val stacktraceArray = stacktrace.split("\n").toTypedArray()
            var stacktraceString = StringBuilder()
            var i = 0
            for (s in stacktraceArray) {
                // With line = 3 only the first three trace lines are kept; with line <= 0 the
                // result is empty.
                if (i++ >= line) {
                    break
                }
                stacktraceString.append(s)
            }
            return stacktraceString.toString()
        }

        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // On API 23 and up, an active network with non-null capabilities counts as
                // connected; older APIs use the NetworkInfo state instead.
                if (cm.activeNetwork == null || cm.getNetworkCapabilities(cm.activeNetwork) == null) {
                    return false
                }
            } else {
                val info = cm.activeNetworkInfo
                if (info == null) {
                    return false
                } else if (!info.isConnectedOrConnecting) {
                    return false
                }
            }
            return true
        }

        /**
         * Returns the first non-loopback IPv4 address of this device.
         *
         * @return local ip address
         */
        fun getLocalIpAddress(): String {
            try {
                // Interfaces are scanned in enumeration order and the first non-loopback IPv4
                // address wins; any exception falls through to the fixed string below.
                for (en in NetworkInterface.getNetworkInterfaces()) {
                    for (enumIpAddr in en.inetAddresses) {
                        if (!enumIpAddr.isLoopbackAddress && enumIpAddr is java.net.Inet4Address) {
                            val inetAddress: java.net.InetAddress = enumIpAddr
                            return inetAddress.hostAddress
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
            return "No IP Address"
        }

        /**
         * A null stream is ignored and an IOException on close is swallowed.
         */
        fun closeQuietly(c: InputStream?) {
            if (c == null) {
                return
            }
            try {
                c.close()
            } catch (ignored: IOException) {
            }
        }
    }
}
