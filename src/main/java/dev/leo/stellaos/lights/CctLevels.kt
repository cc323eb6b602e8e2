/*
 * Pairs a brightness level with a warmth level as one value.
 */
package dev.leo.stellaos.lights

data class CctLevels(val brightness: Float, val warmth: Float)
