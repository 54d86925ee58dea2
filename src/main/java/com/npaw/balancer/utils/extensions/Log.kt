package com.npaw.balancer.utils.extensions

import com.npaw.shared.extensions.Log as SharedLog

/**
 * One logger is shared by all callers; the extension needs this object's member imported.
 */
object Log {
	private val balancerLogger = SharedLog.Logger("Balancer")

	/** The balancer's logger, reached as `Log.balancer`. */
	val SharedLog.balancer: SharedLog.Logger
		get() = balancerLogger
}
