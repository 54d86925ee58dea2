/*
 * Keeps the running statistics for one content source that the balancer can route requests
 * through, while subclasses do the actual probing and fetching. A subclass calls
 * onSuccessfulResponse when a video response's headers arrive, which stores the header
 * Content-Length per URL. It later calls addSuccessfulResponse with the measured body size and
 * time, which reads and removes that stored length. Latency probes feed addSuccessfulLatencyProbe.
 * Window counters are cleared by resetOnPing, while download totals, min/avg/max bandwidth, ping
 * averages and the EMA estimates survive across pings.
 */
package com.npaw.balancer.providers

import android.os.SystemClock
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.balancer.utils.extensions.isVideo
import com.npaw.bolina.BolinaService
import com.npaw.shared.extensions.Log
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.headersContentLength

/**
 * name is used in log messages, and provider is the type code matched by isCodavel; options
 * supplies probing defaults whenever the matching field in settings is null.
 */
internal abstract class Provider(private val options: BalancerOptions, private val settings: Settings, val name: String, val provider: String) {

	/**
	 * Null means no switch has been counted yet, and the first increment turns it into 1; unlike
	 * the other switch counters, the setter is public.
	 */
	var switches: Int? = null
	var switchesDueToQuality: Int? = null
		private set
	var switchesDueToErrors: Int? = null
		private set
	var switchesDueToConnectivity: Int? = null
		private set
	var errors: Int = 0

	var http1xxResponses: Int? = null
	var http2xxResponses: Int? = null
	var http3xxResponses: Int? = null
	var http4xxResponses: Int? = null
	var http5xxResponses: Int? = null

	// statistics
	// `sum` measures of the *current* time window (between pings):
	var sumResponseBytes: Long? = null
		private set
	var sumResponseTime: Long? = null
		private set
	var sumVideoBytes: Long? = null
		private set
	var sumVideoTime: Long? = null
		private set
	var sumThroughput: Long? = null
		private set
	var sumNetworkLatency: Long? = null
		private set

	// `probe` measures:
	var minPingTime: Long? = null
		private set
	var probeTotalCount: Int = 0
		private set
	var avgPingTime: Double? = null
		private set
	var maxPingTime: Long? = null
		private set

	// `min` measures:
	var minimumResponseBytes: Long? = null
		private set
	var minimumResponseTime: Long? = null
		private set
	var minBandwidth: Double? = null
		private set
	var minThroughput: Long? = null
		private set
	var minNetworkLatency: Long? = null
		private set

	// `max` measures:
	var maximumResponseBytes: Long? = null
		private set
	var maximumResponseTime: Long? = null
		private set
	var maxBandwidth: Double? = null
		private set
	var maxThroughput: Long? = null
		private set
	var maxNetworkLatency: Long? = null
		private set

	// `avg` measures are calculated as recursive averaging
	var avgBandwidth: Double? = null
		private set

	// `ref` measures (reset on ping):
	var requestCountRef: Int? = null
		private set
	var videoRequestCountRef: Int? = null
		private set
	var probeCountRef: Int? = null
		private set

	/**
	 * Content-Length per video URL, written in onSuccessfulResponse and removed in
	 * addSuccessfulResponse; a second response for the same URL before removal overwrites the
	 * earlier value.
	 */
	private var requestToLength: MutableMap<HttpUrl, Long> = mutableMapOf()
	var videoCompressedBytes: Long? = null
		private set
	var videoUncompressedBytes: Long? = null
		private set

	// `downloaded` measures are of historical data:
	var downloadedBytes: Long = 0
		private set
	var downloadedChunks: Int = 0
		private set
	var videoDownloadedBytes: Long = 0
		private set
	var videoDownloadedChunks: Int = 0
		private set
	var cacheHitResponseCount: Int = 0
	var cacheMissResponseCount: Int = 0

	// `weighted` measures
	var time: Long = 0  // time difference
		private set
	var videoTime: Long = 0
		private set
	var bannedTime: Long = 0
	var unbannedTime: Long = 0
	var bannedCount: Int = 0
		private set
	var unbannedCount: Int = 0
		private set

	// Counts the transitions between banned and unbanned
	var isBanned: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
		if (oldValue != newValue) {
			// Only real transitions count: assigning false, true, true, false in turn leaves
			// bannedCount 1 and unbannedCount 1.
			if (newValue) bannedCount++ else unbannedCount++
		}
	}

	/**
	 * The first value, or any value set while the field is null, is stored as is, and assigning
	 * null clears it; after that, values blend by lastMeasurementWeight, so with weight 0.25 a
	 * stored 100 and a new 200 give 100*0.75 + 200*0.25 = 125.
	 */
	var emaLatencyMilliseconds: Double? = null
		private set(value) {
			field = if (value != null && field != null) {
				field!! * (1.0 - settings.cdnBandwidthEstimationSettings.lastMeasurementWeight) + value * settings.cdnBandwidthEstimationSettings.lastMeasurementWeight
			} else {
				value
			}
		}

	/**
	 * Same blending as emaLatencyMilliseconds, but it is fed only by video responses that are
	 * larger than minRequestSizeForBwEstimateKB.
	 */
	var emaBandwidthBitsPerSecond: Double? = null
		private set(value) {
			field = if (value != null && field != null) {
				field!! * (1.0 - settings.cdnBandwidthEstimationSettings.lastMeasurementWeight) + value * settings.cdnBandwidthEstimationSettings.lastMeasurementWeight
			} else {
				value
			}
		}

	var lastDownloadedVideoElapsedTimeMilliseconds: Long = 0
		private set

	var lastDownloadedVideoSegmentRequest: Request? = null
		private set

	/**
	 * Subclasses may add conditions; the base version rejects only banned providers.
	 */
	open val isValid: Boolean
		get() {
			return !this.isBanned
		}

	open val isValidForTesting: Boolean
		get() {
			val probeOnlyOnBanned: Boolean = settings.probeOnlyOnBanned ?: options.probeOnlyOnBanned
			val noProbing: Boolean = settings.noProbing ?: options.noProbing

			// Non-null values in settings override options; noProbing makes every provider
			// eligible, otherwise probeOnlyOnBanned selects banned providers only and its absence
			// selects unbanned ones only.
			return noProbing || (probeOnlyOnBanned && this.isBanned) || (!probeOnlyOnBanned && !this.isBanned)
		}

	var probingEnabled = true

	/**
	 * Monotonic reference point for banned/unbanned time accounting, restarted by resetOnPing.
	 */
	var bannedRefTicToc: Long = SystemClock.elapsedRealtime()

	// Users of the SDK can specify a custom probe method:
	var probeMethod = "GET"

	abstract suspend fun probe(lastDownloadedVideoSegmentRequest: Request?, probeHTTPClient: OkHttpClient, bolinaProxyReference: AtomicReference<BolinaService.Proxy?>, ioDispatcher: CoroutineDispatcher)

	/**
	 * For video URLs this records the time, the request that a later probe may reuse, and the
	 * header length; headersContentLength gives -1 when the header is missing, and
	 * addSuccessfulResponse later ignores that value.
	 */
	open fun onSuccessfulResponse(originalRequest: Request, response: Response) {
		if (originalRequest.url.isVideo) {
			val contentLength = response.headersContentLength()

			lastDownloadedVideoElapsedTimeMilliseconds = SystemClock.elapsedRealtime()
			lastDownloadedVideoSegmentRequest = originalRequest

			requestToLength[originalRequest.url] = contentLength
		}
	}

	open fun onCallFailed(call: Call, ioe: IOException) {}

	open fun onCallEnd(call: Call) {}
	open fun onResponseBodyEnd(call: Call, request: Request, responseTimeMilliseconds: Long, responseBodyBytes: Long) {}
	open fun onResponseBodyStart(
		chain: Interceptor.Chain,
		call: Call,
		response: Response
	) {}

	/**
	 * Returns null when this provider yields no response for the request; lastProvider and
	 * statsCollector are passed for the subclass to use.
	 */
	@Throws(InterruptedException::class, ExecutionException::class)
	abstract fun getResponseOrNull(
		chain: Interceptor.Chain,
		call: Call,
		request: Request,
		bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
		lastProvider: Provider?,
		statsCollector: StatsCollector
	): Response?

	protected fun addSuccessfulResponse(requestUrl: HttpUrl, responseTimeMilliseconds: Long, responseBodyBytes: Long) {
		// Every successful response updates the totals and the per-window sum/min/max fields; only
		// video URLs go past the early return below.
		downloadedChunks += 1
		requestCountRef = requestCountRef?.plus(1) ?: 1

		downloadedBytes += responseBodyBytes

		time += responseTimeMilliseconds

		sumResponseBytes = (sumResponseBytes?.plus(responseBodyBytes)) ?: responseBodyBytes
		minimumResponseBytes = minimumResponseBytes?.coerceAtMost(responseBodyBytes) ?: responseBodyBytes
		maximumResponseBytes = maximumResponseBytes?.coerceAtLeast(responseBodyBytes) ?: responseBodyBytes

		sumResponseTime = (sumResponseTime?.plus(responseTimeMilliseconds)) ?: responseTimeMilliseconds
		minimumResponseTime = minimumResponseTime?.coerceAtMost(responseTimeMilliseconds) ?: responseTimeMilliseconds
		maximumResponseTime = maximumResponseTime?.coerceAtLeast(responseTimeMilliseconds) ?: responseTimeMilliseconds

		if (!requestUrl.isVideo) {
			return
		}

		videoDownloadedChunks += 1
		videoRequestCountRef = videoRequestCountRef?.plus(1) ?: 1
		videoDownloadedBytes += responseBodyBytes

		// The stored length is the size from the header, and responseBodyBytes is the size
		// measured for the body; both are added to the video totals only when a positive header
		// length was stored.
		val compressedBytes = requestToLength[requestUrl] ?: 0L

		if (compressedBytes > 0) {
			videoCompressedBytes = videoCompressedBytes?.plus(compressedBytes) ?: compressedBytes
			videoUncompressedBytes = videoUncompressedBytes?.plus(responseBodyBytes) ?: responseBodyBytes
		}

		// Removing the entry even when no length was stored keeps the map from growing with
		// finished URLs.
		requestToLength.remove(requestUrl)

		videoTime += responseTimeMilliseconds
		sumVideoBytes = sumVideoBytes?.plus(responseBodyBytes) ?: responseBodyBytes
		sumVideoTime = sumVideoTime?.plus(responseTimeMilliseconds) ?: responseTimeMilliseconds

		// actual bits = responseBodyBytes*8
		// bits/s = responseBodyBytes*8/responseTimeMilliseconds*1000

		val throughput = 8 * responseBodyBytes * 1000 / responseTimeMilliseconds

		// throughput uses integer bits per second, so 500000 bytes in 400 ms gives
		// 8*500000*1000/400 = 10,000,000; a responseTimeMilliseconds of 0 makes the Long division
		// throw.
		minBandwidth = minBandwidth?.coerceAtMost(throughput * 1.0) ?: (throughput * 1.0)
		// Incremental mean over all video chunks, because videoDownloadedChunks was already
		// incremented: an average of 8e6 and a second chunk of 12e6 give 8e6 + 4e6/2 = 10e6.
		avgBandwidth = avgBandwidth?.let { it + ((throughput * 1.0) - it) / videoDownloadedChunks } ?: (throughput * 1.0)
		maxBandwidth = maxBandwidth?.coerceAtLeast(throughput * 1.0) ?: (throughput * 1.0)

		sumThroughput = sumThroughput?.plus(throughput) ?: (throughput)
		minThroughput = minThroughput?.coerceAtMost(throughput) ?: (throughput)
		maxThroughput = maxThroughput?.coerceAtLeast(throughput) ?: (throughput)

		// Strictly greater than KB*1000 bytes, so small segments, whose timing is dominated by
		// latency, leave the EMA unchanged.
		if (responseBodyBytes > settings.minRequestSizeForBwEstimateKB * 1000) {
			emaBandwidthBitsPerSecond = throughput * 1.0
			// Dividing by 10000, truncating, then dividing by 100.0 prints Mbps with two decimals:
			// 12,345,678 bits/s shows as 12.34.
			Log.balancer.debug("[QA] Updated bandwidth for ${this.name} to ${((emaBandwidthBitsPerSecond ?: 0.0) / 10000).toInt() / 100.0}Mbps (after $requestUrl at ${(throughput / 10000).toInt() / 100.0}Mbps / ${(8 * responseBodyBytes / 1000)}kb in $responseTimeMilliseconds" + "ms)")
		} else {
			Log.balancer.debug("[QA] Ignoring response for bandwidth estimate purposes, response bytes: $responseBodyBytes, minimum required bytes: ${settings.minRequestSizeForBwEstimateKB * 1000}")
		}
	}

	internal val isCodavel: Boolean
		get() {
			return listOf("CODAVEL", "STREBOOS", "STREBOPX").contains(provider)
		}

	/**
	 * probeCountRef counts probes in the current window, while probeTotalCount is never reset and
	 * serves as the divisor of the lifetime avgPingTime.
	 */
	protected fun addSuccessfulLatencyProbe(latencyMilliseconds: Long) {
		probeCountRef = probeCountRef?.plus(1) ?: 1
		probeTotalCount += 1
		emaLatencyMilliseconds = latencyMilliseconds.toDouble()
		minPingTime = minPingTime?.coerceAtMost(latencyMilliseconds) ?: latencyMilliseconds
		avgPingTime = avgPingTime?.let { it + (latencyMilliseconds - it) / probeTotalCount } ?: latencyMilliseconds.toDouble()
		maxPingTime = maxPingTime?.coerceAtLeast(latencyMilliseconds) ?: latencyMilliseconds

		minNetworkLatency = minNetworkLatency?.coerceAtMost(latencyMilliseconds) ?: latencyMilliseconds
		sumNetworkLatency = sumNetworkLatency?.plus(latencyMilliseconds) ?: latencyMilliseconds
		maxNetworkLatency = maxNetworkLatency?.coerceAtLeast(latencyMilliseconds) ?: latencyMilliseconds

		Log.balancer.debug("Latency Probe: Updated latency for ${this.name} to ${"%.2f".format(emaLatencyMilliseconds ?: 0)}ms (after a successful probe of ${latencyMilliseconds}ms)")
	}

	internal fun incrementSwitches() {
		// Callers decide which reason counter, if any, also gets incremented.
		switches = switches?.plus(1) ?: 1
	}

	internal fun incrementSwitchesDueToQuality() {
		switchesDueToQuality = switchesDueToQuality?.plus(1) ?: 1
	}

	internal fun incrementSwitchesDueToError() {
		switchesDueToErrors = switchesDueToErrors?.plus(1) ?: 1
	}

	internal fun incrementSwitchesDueToConnectivity() {
		switchesDueToConnectivity = switchesDueToConnectivity?.plus(1) ?: 1
	}

	/**
	 * Clears only per-window fields; download totals, min/avg/max bandwidth, ping statistics, both
	 * EMAs, compressed/uncompressed totals and the ban counts are kept.
	 */
	fun resetOnPing() {
		probeCountRef = null
		requestCountRef = null
		videoRequestCountRef = null

		minimumResponseBytes = null
		minimumResponseTime = null
		minThroughput = null
		minNetworkLatency = null

		sumResponseBytes = null
		sumResponseTime = null
		sumThroughput = null
		sumNetworkLatency = null

		maximumResponseBytes = null
		maximumResponseTime = null
		maxThroughput = null
		maxNetworkLatency = null

		/* leave the avgBandwidth */
		unbannedTime = 0
		bannedTime = 0
		bannedRefTicToc = SystemClock.elapsedRealtime()
		sumVideoBytes = null
		sumVideoTime = null
	}
}
