package app.callback

import java.io.IOException

/**
 * A unit of work that can be run, throwing IOException, and cancelled.
 */
interface Task {
    /**
     * Run the [Task].
     */
    @Throws(IOException::class)
    fun run()

    /**
     * Cancel the [Task].
     */
    fun cancel()
}
