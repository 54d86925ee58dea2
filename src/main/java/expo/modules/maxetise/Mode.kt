/*
 * Modes selecting placeholder, demo or live ad loading, each carrying its string value.
 */
package expo.modules.maxetise

import expo.modules.kotlin.types.Enumerable

enum class Mode(val value: String) : Enumerable {
  PREVIEW("preview"),
  TEST("test"),
  PRODUCTION("production")
}
