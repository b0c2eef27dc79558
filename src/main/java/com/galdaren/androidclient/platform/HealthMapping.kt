/*
 * Converts Health Connect exercise and sleep session records into JSON objects with deterministic
 * ids and label codes. workout and sleep both build on base, which fills id, times, duration,
 * source package and time zone. sleep yields one object per stage, or one for the whole session
 * when it has no stages. Ids come from stableId, so converting the same record again gives the
 * same ids.
 */
package com.galdaren.androidclient.platform

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

object HealthMapping {
    // Name-based UUID, so the same record always maps to the same id.
    fun stableId(kind: String, recordId: String, part: String = ""): String =
        UUID.nameUUIDFromBytes("galdaren.health-connect.v1:$kind:$recordId:$part".toByteArray(Charsets.UTF_8)).toString()

    /**
     * All three awake-like codes collapse to "awake"/2, and unknown codes fall to
     * "asleep_unspecified"/1, the same pair used for stage-less sessions.
     */
    fun sleepStage(stage: Int): Pair<String, Int> = when (stage) {
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "core" to 3
        SleepSessionRecord.STAGE_TYPE_DEEP -> "deep" to 4
        SleepSessionRecord.STAGE_TYPE_REM -> "rem" to 5
        SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED, SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> "awake" to 2
        else -> "asleep_unspecified" to 1
    }

    /**
     * An unmapped code N becomes "health_connect_activity_N", so the raw type is never lost.
     */
    fun activity(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "traditional_strength_training"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING, ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_DANCING -> "dance"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING, ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "high_intensity_interval_training"
        else -> "health_connect_activity_$type"
    }

    /**
     * The package name fills both source fields. Duration is whole milliseconds over 1000.0, so a
     * 90,500 ms span gives 90.5, and an end before the start gives a negative value.
     */
    private fun base(id: String, start: Instant, end: Instant, source: String, zone: String) = JSONObject()
        .put("id", id).put("started_at", start.toString()).put("ended_at", end.toString())
        .put("duration_seconds", Duration.between(start, end).toMillis() / 1000.0)
        .put("source_bundle_id", source).put("source_name", source).put("time_zone", zone)

    /**
     * Falls back to the device's default zone id when the record has no start offset.
     */
    fun workout(r: ExerciseSessionRecord) = base(
        stableId("workout", r.metadata.id), r.startTime, r.endTime,
        r.metadata.dataOrigin.packageName, r.startZoneOffset?.id ?: ZoneId.systemDefault().id,
    ).put("activity_type", activity(r.exerciseType)).put("activity_type_raw", r.exerciseType)

    fun sleep(r: SleepSessionRecord): List<JSONObject> = if (r.stages.isEmpty()) {
        listOf(base(stableId("sleep", r.metadata.id), r.startTime, r.endTime,
            r.metadata.dataOrigin.packageName, r.startZoneOffset?.id ?: ZoneId.systemDefault().id)
            .put("stage", "asleep_unspecified").put("stage_raw", 1))
    } else r.stages.map { stage ->
        val (name, raw) = sleepStage(stage.stage)
        // The part joins stage start, end and code, so each stage in a session gets its own id.
        // Every stage uses the session's start offset for its zone.
        base(stableId("sleep", r.metadata.id, "${stage.startTime}:${stage.endTime}:${stage.stage}"),
            stage.startTime, stage.endTime, r.metadata.dataOrigin.packageName,
            r.startZoneOffset?.id ?: ZoneId.systemDefault().id)
            .put("stage", name).put("stage_raw", raw)
    }
}
