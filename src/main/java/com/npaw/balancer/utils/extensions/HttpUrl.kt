package com.npaw.balancer.utils.extensions

import okhttp3.HttpUrl

private val videoSegmentExtensions = setOf("ts", "m2ts", "m4s", "m4v", "mp4", "cmfv", "webm", "mkv")

/** True for video media segments, told by their path's extension; manifests, audio and subtitles are not. */
val HttpUrl.isVideo: Boolean
	get() = encodedPath.substringAfterLast('/').substringAfterLast('.', "").lowercase() in videoSegmentExtensions
