/*
 * Writes a message to Android's info log, then a debug entry giving the caller's class, method and
 * line, taken from the current thread's stack trace. The shorter overloads forward here with a
 * fixed tag and frame offset.
 */
package si.alteto.kobein.Interfaces

import android.util.Log

object LogInterface {

    private var fileExtension = "java"

    /**
     * Logs the message and, in a second entry, the source position of the caller
     * found [frameOffset] frames after the matching writeLog frame.
     */
    fun writeLog(frameOffset: Int, tag: String, message: String?) {

        Log.i(tag, message ?: "null")
        try {

            val thread = Thread.currentThread()
            val stackTrace = thread.stackTrace

            var index = -1
            var willBreak = false
            // Uses the first writeLog frame, or the next one if it is also writeLog: when
            // writeLog(message) forwards here, this frame is at k and that one at k+1, so index
            // ends as k+2, the caller.
            for (i in stackTrace.indices) {
                if (stackTrace[i].methodName.compareTo("writeLog") == 0) {
                    index = i + frameOffset
                    if (willBreak) {
                        break
                    }
                    willBreak = true
                } else if (index != -1 && willBreak) {
                    break
                }
            }

            val classPath = stackTrace[index].className
            // With no period, -1 + 1 gives 0 and the whole path is kept.
            val lastPeriodPosition = classPath.lastIndexOf(".") + 1

            val className = classPath.substring(lastPeriodPosition)
            val methodName = stackTrace[index].methodName
            val lineNumber = stackTrace[index].lineNumber.toString()

            // Inner classes share the source file of their outer class
            Log.d("$tag: position", "at $classPath.$methodName(${className.split("$")[0]}.$fileExtension:$lineNumber)")

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun writeLog(tag: String, message: String?) {
        writeLog(1, tag, message ?: "null")
    }

    fun writeError(message: String?) {
        // Offset 2 skips this wrapper's own frame, so the position shown is its caller's.
        writeLog(2, "ExceptionCaught", message ?: "null")
    }

    fun writeLog(message: String?) {
        writeLog(1, "Log", message ?: "null")
    }

}
