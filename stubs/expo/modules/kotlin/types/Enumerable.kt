// Stand-in for Expo's modules API: an enum that JavaScript hands over as its `value` string.
package expo.modules.kotlin.types

interface Enumerable
