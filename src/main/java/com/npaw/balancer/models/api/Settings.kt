package com.npaw.balancer.models.api

/**
 * Settings from the balancer's API. A null probeOnlyOnBanned or noProbing leaves the option of
 * BalancerOptions in force.
 */
class Settings(
	val probeOnlyOnBanned: Boolean? = null,
	val noProbing: Boolean? = null,
	val minRequestSizeForBwEstimateKB: Long = 100,
	val cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings = CdnBandwidthEstimationSettings()
) {
	/**
	 * This is the newest measurement's share of the moving average: 4 Mbps then 6 gives
	 * 4*0.7+6*0.3 = 4.6 Mbps.
	 */
	class CdnBandwidthEstimationSettings(val lastMeasurementWeight: Double = 0.3)
}
