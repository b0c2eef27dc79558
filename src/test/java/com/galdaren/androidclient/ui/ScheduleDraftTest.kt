/*
 * Checks ScheduleDraft's payload for each schedule kind and its validation, with no screen. A
 * draft with no kind sends interval_minutes, 60 by default; daily sends time_of_day, weekly a
 * sorted weekdays array, and once scheduled_at, each sending only its own field. from, applied to
 * a payload, rebuilds a draft whose payload prints the same.
 */
package com.galdaren.androidclient.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleDraftTest {
    @Test
    fun eachKindSendsItsOwnScheduleFieldsAndComesBackFromTheHostUnchanged() {
        val base = ScheduleDraft(id = "t1", title = "Digest", prompt = "Sum up mail")
        val drafts = listOf(base, base.copy(kind = "daily", time = "07:30"), base.copy(kind = "weekly", weekdays = setOf(6, 2)), base.copy(kind = "once", at = "2026-05-01T08:00:00Z"))
        val payloads = drafts.map { it.payload() }
        assertEquals(60, payloads[0].getInt("interval_minutes"))
        assertEquals("07:30", payloads[1].getString("time_of_day"))
        // setOf(6, 2) goes out sorted as [2,6].
        assertEquals("[2,6]", payloads[2].getJSONArray("weekdays").toString())
        assertEquals("2026-05-01T08:00:00Z", payloads[3].getString("scheduled_at"))
        assertFalse(payloads[0].has("time_of_day") || payloads[1].has("interval_minutes") || payloads[3].has("weekdays"))
        assertEquals(payloads.map { it.toString() }, payloads.map { ScheduleDraft.from(it).payload().toString() })
        // A draft without an id sends no id key.
        assertFalse(ScheduleDraft(title = "x", prompt = "p").payload().has("id"))
    }

    @Test
    fun validationRefusesABadIntervalTimeWeekdaysDateOrPrompt() {
        val ok = ScheduleDraft(title = "Digest", prompt = "Sum up mail")
        // Intervals from 1 through 10080 pass; 0 and 10081 fail below.
        assertTrue(listOf(ok, ok.copy(interval = "1"), ok.copy(interval = "10080"), ok.copy(kind = "daily"), ok.copy(kind = "once")).all { it.valid })
        // "9:00" fails where "07:30" passes; an empty weekday set, a non-date, a blank prompt and
        // an unknown kind fail too.
        assertTrue(listOf(ok.copy(interval = "0"), ok.copy(interval = "10081"), ok.copy(interval = "ten"), ok.copy(prompt = " "),
            ok.copy(kind = "daily", time = "9:00"), ok.copy(kind = "weekly", weekdays = emptySet()), ok.copy(kind = "once", at = "tomorrow"), ok.copy(kind = "monthly")).none { it.valid })
    }
}
