package app.log

object Logger {
    /**
     * Class name of this logger, used to find the caller in the stack trace.
     */
    private var loggerName: String? = null

    /**
     * The debug mode.
     */
    private var debugEnabled = false

    /**
     * Sets the debugEnabled field.
     *
     * @param flag the debugEnabled to set.
     */
    @JvmStatic
    fun setDebugEnabled(flag: Boolean) {
        debugEnabled = flag
    }

    /**
     * Gets the loggerName field.
     *
     * @return the loggerName.
     */
    private fun getLoggerName(): String? {
        // Resolved on first use and compared against stack frame class names to find the caller.
        if (loggerName == null) {
            loggerName = Logger::class.java.name
        }
        return loggerName
    }

    /**
     * Prints the message, prefixed with "[class::method(line)]" of the caller,
     * if [debugEnabled] is true.
     *
     * @param level   The severity level of the message.
     * @param tag     The tag.
     * @param message the message to log.
     */
    private fun log(level: Int, tag: String, message: String?) {
        var output = ""
        if (message == null) {
            return
        }
        // Returning before the stack walk means disabled logging avoids the cost of capturing a
        // stack trace.
        if (!debugEnabled) {
            return
        }

        // Exceptions while reading the stack are caught here, so they do not reach the caller of
        // debug or error.
        try {
            val elements: Array<StackTraceElement> = Thread.currentThread().stackTrace
            // The caller is the first frame after this logger's own frames.
            var startIndex = 0
            var loopCount = 0
            // Skips frames up to the first Logger frame, then takes the first non-Logger frame
            // after it as the caller. For example, frames [Thread.getStackTrace, Logger.log,
            // Logger.debug, Caller.run] give startIndex 3. With no Logger frame, startIndex stays
            // 0.
            for (i in elements.indices) {
                if (loopCount == 0 && elements[i].className == getLoggerName()) {
                    ++loopCount
                } else if (loopCount == 1 && elements[i].className != getLoggerName()) {
                    startIndex = i
                    break
                }
            }
            // Only one frame, the caller, is printed.
            var endIndex = startIndex + 1
            if (elements.size - startIndex <= 0) {
                endIndex = elements.size
            }
            var stack = ""
            for (i in startIndex until endIndex) {
                stack = if (i == startIndex) {
                    elements[i].className + "::" + elements[i].methodName + "("
                        .toString() +
                            elements[i].lineNumber + ")"
                } else {
                    "$stack <<".toString() + ' ' + elements[i].className + "::" + elements[i].methodName + "("
                        .toString() +
                            elements[i].lineNumber + ")"
                }
            }
            if (stack.length > 0) {
                output = "[$stack] $message"
            }
        } catch (e: Exception) {
        }
        printLog(level, tag, output)
    }

    /**
     * Writes the message to logcat at the given level.
     * WARN is written at the info level.
     *
     * @param logLevel log level
     * @param tag      tag
     * @param message  message
     */
    private fun printLog(logLevel: Int, tag: String, message: String) {
        // A level outside Level prints nothing.
        when (logLevel) {
            Level.VERBOSE -> android.util.Log.v(tag, message)
            Level.DEBUG -> android.util.Log.d(tag, message)
            Level.INFO, Level.WARN -> android.util.Log.i(tag, message)
            Level.ERROR -> android.util.Log.e(tag, message)
        }
    }

    @JvmStatic
    fun getTag(): String {
        return "_SSOCommon_"
    }

    /**
     * Prints the message in [Level.DEBUG] if [debugEnabled] is true.
     *
     * @param tag     The Tag.
     * @param message the message to log.
     */
    fun debug(tag: String, message: String?) {
        log(Level.DEBUG, tag, message)
    }

    /**
     * Prints the message in [Level.ERROR] if [debugEnabled] is true.
     *
     * @param tag     The Tag.
     * @param message the message to log.
     */
    fun error(tag: String, message: String?) {
        log(Level.ERROR, tag, message)
    }


    /**
     * These values are only matched in printLog, and their numeric order does not follow severity
     * (ERROR is 3, WARN is 4).
     */
    object Level {
        /**
         * The DEBUG level.
         */
        const val DEBUG = 1

        /**
         * The INFO level.
         */
        const val INFO = 2

        /**
         * The ERROR level.
         */
        const val ERROR = 3

        /**
         * The WARN level.
         */
        const val WARN = 4

        /**
         * The VERBOSE level.
         */
        const val VERBOSE = 5
    }
}
