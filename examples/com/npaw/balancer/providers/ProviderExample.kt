/*
 * Drives a balancer Provider by hand, with no player around it. ExampleProvider overrides
 * Provider's hooks so that respond pushes made-up responses through onSuccessfulResponse and
 * onResponseBodyEnd without sending them, while probe really requests the last video segment.
 * slowCdn's dispatcher moves Robolectric's shadowed clock by one scripted latency per request, so
 * each probe measures exactly that number. run feeds four responses, then three probes, and prints
 * what Provider derived from them.
 */
package com.npaw.balancer.providers

import android.os.SystemClock
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.stats.StatsCollector
import com.npaw.bolina.BolinaService
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/**
 * One CDN of a balancer: its response hook and its latency probe feed Provider's statistics.
 */
internal class ExampleProvider(options: BalancerOptions, settings: Settings, name: String, provider: String) : Provider(options, settings, name, provider) {

	override fun onResponseBodyEnd(call: Call, request: Request, responseTimeMilliseconds: Long, responseBodyBytes: Long) {
		addSuccessfulResponse(request.url, responseTimeMilliseconds, responseBodyBytes)
	}

	/** Requests the last video segment again with the probe method, and feeds the time it took. */
	override suspend fun probe(lastDownloadedVideoSegmentRequest: Request?, probeHTTPClient: OkHttpClient, bolinaProxyReference: AtomicReference<BolinaService.Proxy?>, ioDispatcher: CoroutineDispatcher) {
		// With no video segment downloaded yet there is nothing to probe and no figure is added;
		// the copy keeps the segment's URL and headers but uses Provider's probeMethod with no
		// body.
		val request = lastDownloadedVideoSegmentRequest?.newBuilder()?.method(probeMethod, null)?.build() ?: return
		// execute blocks, hence the IO dispatcher; the shadowed clock moves only when slowCdn's
		// dispatcher advances it between the two reads, so slowCdn(30, 50, 70) yields probes of
		// 30, 50 and 70 ms, and a failing request throws before anything is added.
		withContext(ioDispatcher) {
			val start = SystemClock.elapsedRealtime()
			probeHTTPClient.newCall(request).execute().close()
			addSuccessfulLatencyProbe(SystemClock.elapsedRealtime() - start)
		}
	}

	override fun getResponseOrNull(chain: Interceptor.Chain, call: Call, request: Request, bolinaProxyReference: AtomicReference<BolinaService.Proxy?>, lastProvider: Provider?, statsCollector: StatsCollector): Response? {
		// Passes the request on unchanged, so no other provider or proxy is tried.
		return chain.proceed(request)
	}

	/** A response as the balancer's interceptor and its event listener report it. */
	fun respond(client: OkHttpClient, url: String, responseBodyBytes: Long, responseTimeMilliseconds: Long, contentLength: Long? = null) {
		val request = Request.Builder().url(url).build()
		val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
			.apply { if (contentLength != null) header("Content-Length", contentLength.toString()) }
			.build()
		onSuccessfulResponse(request, response)
		// The Call is never executed, so respond reaches no server; only probes do.
		onResponseBodyEnd(client.newCall(request), request, responseTimeMilliseconds, responseBodyBytes)
	}
}

/** A CDN on loopback whose answers take the given milliseconds on the device's clock. */
internal fun slowCdn(vararg latenciesMilliseconds: Long) = MockWebServer().apply {
	// One latency per incoming request, in order; a request beyond the scripted ones makes
	// removeFirst throw NoSuchElementException.
	val latencies = ArrayDeque(latenciesMilliseconds.toList())
	dispatcher = object : Dispatcher() {
		override fun dispatch(request: RecordedRequest): MockResponse {
			ShadowSystemClock.advanceBy(Duration.ofMillis(latencies.removeFirst()))
			return MockResponse()
		}
	}
}

/**
 * Feeds a provider responses and probes and prints its figures. It is no test; run it with
 * mvn test -Dtest=ProviderExample
 */
@RunWith(RobolectricTestRunner::class)
class ProviderExample {
	@Test
	fun run() {
		val client = OkHttpClient()
		val cdn = slowCdn(30, 50, 70)
		val provider = ExampleProvider(BalancerOptions(), Settings(), "cdn-a", "AKAMAI")

		// Totals: 2_000 + 500_000 + 300_000 + 50_000 = 852_000 bytes in 40 + 1_000 + 400 + 200 =
		// 1_640 ms over four responses; the probes then fetch the last video segment from cdn.
		provider.respond(client, cdn.url("/live/master.m3u8").toString(), 2_000, 40)
		provider.respond(client, cdn.url("/live/seg1.ts").toString(), 500_000, 1_000, contentLength = 400_000)
		provider.respond(client, cdn.url("/live/seg2.ts").toString(), 300_000, 400)
		provider.respond(client, cdn.url("/live/seg3.m4s").toString(), 50_000, 200, contentLength = 50_000)
		repeat(3) {
			runBlocking { provider.probe(provider.lastDownloadedVideoSegmentRequest, client, AtomicReference(null), Dispatchers.IO) }
		}
		cdn.shutdown()

		with(provider) {
			println("responses: $downloadedChunks, $downloadedBytes bytes in $time ms (window: $requestCountRef, sizes $minimumResponseBytes..$maximumResponseBytes, times $minimumResponseTime..$maximumResponseTime ms)")
			println("video: $videoDownloadedChunks, $videoDownloadedBytes bytes in $videoTime ms; compressed $videoCompressedBytes of uncompressed $videoUncompressedBytes")
			// Video throughputs are 500_000 × 8 bits over 1 s = 4_000_000, then 6_000_000 and
			// 2_000_000 bits/s; the moving average goes 4_000_000, then 4_000_000 × 0.7 +
			// 6_000_000 × 0.3 = 4_600_000, because seg3's 50_000 bytes stay under the default 100
			// KB minimum.
			println("throughput bits/s: sum $sumThroughput, min $minThroughput, max $maxThroughput")
			println("bandwidth bits/s: min $minBandwidth, avg $avgBandwidth, max $maxBandwidth; moving average $emaBandwidthBitsPerSecond")
			// Pings of 30, 50 and 70 ms average 50, and the latency moving average runs 30, 36,
			// then 46.2 with weight 0.3.
			println("probes: $probeTotalCount, ping ms min $minPingTime, avg $avgPingTime, max $maxPingTime; latency moving average $emaLatencyMilliseconds")
		}
	}
}
