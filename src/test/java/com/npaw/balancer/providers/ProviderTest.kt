/*
 * Checks the figures Provider keeps as ExampleProvider feeds it synthetic responses and timed
 * probes: all versus video counts and sizes, throughput and bandwidth with its moving average,
 * probe latencies, ban transitions, Settings over BalancerOptions, what resetOnPing clears, and
 * Codavel names and video URLs. Each test builds a fresh provider through the provider helper, so
 * no state carries over; only the probe test starts a loopback server.
 */
package com.npaw.balancer.providers

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.utils.extensions.isVideo
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
	private val client = OkHttpClient()

	private fun provider(options: BalancerOptions = BalancerOptions(), settings: Settings = Settings(), provider: String = "AKAMAI") =
		ExampleProvider(options, settings, "cdn-a", provider)

	@Test
	fun responsesCountAllThenVideoOnlyWithCompressedPairsFromPositiveLengths() {
		val provider = provider()
		provider.respond(client, "https://cdn.example/live/master.m3u8", 2_000, 40, contentLength = 2_000)
		provider.respond(client, "https://cdn.example/live/seg1.ts", 500_000, 1_000, contentLength = 400_000)
		provider.respond(client, "https://cdn.example/live/seg2.ts", 300_000, 400)
		provider.respond(client, "https://cdn.example/live/seg3.ts", 100_000, 100, contentLength = 0)

		with(provider) {
			// All four responses count: 2_000 + 500_000 + 300_000 + 100_000 = 902_000 bytes and 40
			// + 1_000 + 400 + 100 = 1_540 ms, with sizes ranging 2_000..500_000.
			assertEquals(listOf<Number>(4, 902_000L, 1_540L, 4, 2_000L, 500_000L), listOf(downloadedChunks, downloadedBytes, time, requestCountRef, minimumResponseBytes, maximumResponseBytes))
			// Dropping master.m3u8 leaves 900_000 bytes in 1_500 ms.
			assertEquals(listOf<Number>(3, 900_000L, 1_500L, 3), listOf(videoDownloadedChunks, videoDownloadedBytes, videoTime, videoRequestCountRef))
			// Only seg1 yields a compressed pair: seg2 sends no Content-Length, seg3 sends zero,
			// and the manifest is not video.
			assertEquals(400_000L to 500_000L, videoCompressedBytes to videoUncompressedBytes)
		}
	}

	@Test
	fun bandwidthAndThroughputOfVideoWithTheMovingAverageAboveTheThreshold() {
		val provider = provider(settings = Settings(minRequestSizeForBwEstimateKB = 100, cdnBandwidthEstimationSettings = Settings.CdnBandwidthEstimationSettings(0.3)))
		provider.respond(client, "https://cdn.example/seg1.m4s", 500_000, 1_000)
		provider.respond(client, "https://cdn.example/seg2.m4s", 300_000, 400)
		provider.respond(client, "https://cdn.example/seg3.m4s", 100_000, 400)

		with(provider) {
			// Per segment, 500_000 × 8 / 1 s = 4_000_000, 300_000 × 8 / 0.4 s = 6_000_000 and
			// 100_000 × 8 / 0.4 s = 2_000_000 bits/s, for a sum of 12_000_000.
			assertEquals(listOf<Number>(12_000_000L, 2_000_000L, 6_000_000L), listOf(sumThroughput, minThroughput, maxThroughput))
			assertEquals(listOf<Number>(2_000_000.0, 4_000_000.0, 6_000_000.0), listOf(minBandwidth, avgBandwidth, maxBandwidth))
			// 4 Mbps, then 4 * 0.7 + 6 * 0.3; 100000 bytes is not above 100 KB.
			assertEquals(4_600_000.0, emaBandwidthBitsPerSecond!!, 1e-6)
		}
	}

	@Test
	fun probesGivePingFiguresAndTheLatencyMovingAverage() {
		val cdn = slowCdn(30, 50, 70)
		val provider = provider()
		provider.respond(client, cdn.url("/seg1.ts").toString(), 1_000, 10)
		repeat(3) {
			runBlocking { provider.probe(provider.lastDownloadedVideoSegmentRequest, client, AtomicReference(null), Dispatchers.IO) }
		}
		cdn.shutdown()

		with(provider) {
			// slowCdn's 30, 50 and 70 ms give a sum of 150, with the first as minimum and the last
			// as maximum.
			assertEquals(listOf<Number>(3, 3, 30L, 70L, 30L, 150L, 70L), listOf(probeTotalCount, probeCountRef, minPingTime, maxPingTime, minNetworkLatency, sumNetworkLatency, maxNetworkLatency))
			assertEquals(50.0, avgPingTime!!, 1e-9)
			// 30, then 30 × 0.7 + 50 × 0.3 = 36, then 36 × 0.7 + 70 × 0.3 = 46.2.
			assertEquals(46.2, emaLatencyMilliseconds!!, 1e-9)
		}
	}

	@Test
	fun banTransitionsAndTestingEligibilityWithSettingsOverOptions() {
		val provider = provider()
		provider.isBanned = true
		// A second true is no new transition, so bannedCount stays 1.
		provider.isBanned = true
		assertFalse(provider.isValid)
		assertFalse(provider.isValidForTesting)
		provider.isBanned = false
		assertEquals(1 to 1, provider.bannedCount to provider.unbannedCount)
		assertTrue(provider.isValid && provider.isValidForTesting)

		val bannedOnly = provider(options = BalancerOptions(probeOnlyOnBanned = true))
		// probeOnlyOnBanned alone makes an unbanned provider ineligible for testing.
		assertFalse(bannedOnly.isValidForTesting)
		// A non-null Settings value wins over the option.
		assertTrue(provider(options = BalancerOptions(probeOnlyOnBanned = true), settings = Settings(probeOnlyOnBanned = false)).isValidForTesting)
		assertTrue(provider(options = BalancerOptions(probeOnlyOnBanned = true), settings = Settings(noProbing = true)).isValidForTesting)
		assertFalse(provider(options = BalancerOptions(probeOnlyOnBanned = true, noProbing = true), settings = Settings(noProbing = false)).isValidForTesting)
	}

	@Test
	fun resetOnPingClearsTheWindowAndKeepsTotals() {
		val provider = provider()
		provider.respond(client, "https://cdn.example/seg1.ts", 500_000, 1_000)
		provider.incrementSwitches()
		provider.resetOnPing()

		with(provider) {
			// resetOnPing nulls the windowed figures but keeps cumulative totals, bandwidth
			// averages and the switch count.
			listOf(requestCountRef, videoRequestCountRef, sumResponseBytes, minimumResponseBytes, maxThroughput, sumVideoBytes).forEach(::assertNull)
			// avgBandwidth is seg1's 500_000 × 8 bits over 1 s and survives the reset.
			assertEquals(listOf<Number>(1, 500_000L, 4_000_000.0, 4_000_000.0, 1), listOf(downloadedChunks, downloadedBytes, avgBandwidth, emaBandwidthBitsPerSecond, switches))
		}
	}

	@Test
	fun codavelProvidersAndVideoUrls() {
		// Names match case-sensitively, so a lowercase codavel is not a Codavel provider.
		assertEquals(listOf(true, true, true, false, false), listOf("CODAVEL", "STREBOOS", "STREBOPX", "codavel", "AKAMAI").map { provider(provider = it).isCodavel })
		val urls = listOf("seg.ts", "seg.m4s", "chunk.MP4", "master.m3u8", "manifest.mpd", "audio.aac", "subs.vtt", "init")
		// Only the path's last extension counts, whatever its case and the query; init has no
		// extension at all.
		assertEquals(listOf(true, true, true, false, false, false, false, false), urls.map { "https://cdn.example/v/$it?token=1".toHttpUrl().isVideo })
	}
}
