// Stand-in for the maker's shared logging library: loggers that write through android.util.Log.
package com.npaw.shared.extensions

object Log {
	class Logger(private val tag: String) {
		fun debug(message: String) {
			android.util.Log.d(tag, message)
		}
	}
}
