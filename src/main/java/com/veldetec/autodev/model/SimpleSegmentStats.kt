/*
 * Holds a step count and preformatted duration text for one segment.
 */
package com.veldetec.autodev.model

data class SimpleSegmentStats(val steps: Int, val durationText: String)
