/*
 * Local probing switches; a non-null value in Settings overrides each.
 */
package com.npaw.balancer

class BalancerOptions(
	var probeOnlyOnBanned: Boolean = false,
	var noProbing: Boolean = false
)
