// Stand-in for the Prebid Mobile SDK (an ad service; not served here): how its start ended.
package org.prebid.mobile.api.data

/**
 * Only success exists here; the SDK's enum also has failure states.
 */
enum class InitializationStatus(val description: String) {
    SUCCEEDED("Prebid SDK initialized")
}
