package app.callback

/**
 * Declared as a fun interface so callers can pass a lambda.
 */
fun interface ProgressListener {

    /**
     * Callback interface for receiving progress information.
     *
     * @param progress the progress value.
     */
    fun onProgress(progress: Int)
}
