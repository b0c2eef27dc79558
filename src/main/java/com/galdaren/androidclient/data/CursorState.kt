/*
 * Pairs an epoch string with a contiguous count and a list of gap values.
 */
package com.galdaren.androidclient.data

data class CursorState(val epoch: String, val contiguous: Long, val gaps: List<Long>)
