/*
 * Reads exercise sessions, sleep sessions and seven days of step totals from Health Connect and
 * uploads them to the paired server through the "health.sync" RPC. sync checks the options,
 * permissions and pairing, copies the stored health state for the current credentials, and then
 * calls collect once for workouts and once for sleep. collect either replays the change feed from
 * a saved token or re-reads the whole window, and upsert and removeEntry keep the upload list, the
 * deleted-id set and a per-type index in step with each other. Batches go out in pages, and the
 * updated tokens and indexes are saved only after every page has been accepted. The companion
 * mutex lets only one sync run at a time across all instances.
 */
package com.galdaren.androidclient.platform

import android.content.Context
import android.content.SharedPreferences
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.data.Credentials
import com.galdaren.androidclient.repository.ClientController
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass

/**
 * Constructor parameters can be replaced; by default credentials come from CredentialStore and
 * health state is read from and written to the "health" key of PlatformState.
 */
class HealthSync(
    private val context: Context,
    private val provider: HealthConnectClient? = null,
    private val loadCredentials: () -> Credentials? = { CredentialStore(context).load() },
    private val readState: (Credentials) -> JSONObject = { PlatformState(context).read(it) },
    private val saveState: (Credentials, JSONObject) -> Unit = { credentials, health ->
        PlatformState(context).update(credentials) { it.put("health", health) }
    },
) {
    // Holds the "health_enabled", "health_background" and "health_last_error" flags that sync
    // reads and clears.
    val options: SharedPreferences = context.getSharedPreferences("platform_options", Context.MODE_PRIVATE)
    // An injected provider counts as available without asking the platform.
    val sdkStatus get() = provider?.let { HealthConnectClient.SDK_AVAILABLE }
        ?: HealthConnectClient.getSdkStatus(context)

    private val client get() = provider ?: HealthConnectClient.getOrCreate(context)
    // Returns an empty set when the SDK is not available, so the containsAll checks in sync fail
    // with a message instead of calling into a missing client.
    suspend fun permissions() = if (sdkStatus == HealthConnectClient.SDK_AVAILABLE)
        client.permissionController.getGrantedPermissions() else emptySet()

    // The && stops early, so the feature is only queried when the SDK is available.
    fun supportsBackground() = sdkStatus == HealthConnectClient.SDK_AVAILABLE &&
        client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    // Each failed check throws IllegalStateException with the quoted message, and nothing is saved
    // when that happens.
    suspend fun sync(controller: ClientController, background: Boolean = false) = mutex.withLock {
        check(options.getBoolean("health_enabled", false)) { "Health sharing is disabled" }
        check(sdkStatus == HealthConnectClient.SDK_AVAILABLE) { "Install or update Health Connect" }
        val granted = permissions()
        check(granted.containsAll(readPermissions)) { "Allow exercise, steps and sleep access in Health Connect" }
        // A background sync also needs the platform feature and the background read permission.
        check(!background || (supportsBackground() && backgroundPermission in granted)) {
            "Health background permission is unavailable"
        }
        val credentials = loadCredentials() ?: throw IllegalStateException("not_paired")
        // Works on a copy made through toString, so the stored state stays untouched until
        // saveState runs at the end.
        val health = JSONObject(readState(credentials).optJSONObject("health")?.toString() ?: "{}")
        // On the first sync the import start is 604,800,000 ms (seven days) before now. It is then
        // stored, so later syncs keep the same lower bound.
        val start = Instant.ofEpochMilli(health.optLong("import_start", System.currentTimeMillis() - 604_800_000L))
        health.put("import_start", start.toEpochMilli())
        val workouts = mutableListOf<JSONObject>(); val sleeps = mutableListOf<JSONObject>()
        val deletedWorkouts = mutableSetOf<String>(); val deletedSleeps = mutableSetOf<String>()
        // Calories and distance are totalled over the session's own time span and only from the
        // session's data origin.
        collect(health, start, ExerciseSessionRecord::class, "workout", workouts, deletedWorkouts) { record ->
            val aggregate = client.aggregate(AggregateRequest(
                setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, DistanceRecord.DISTANCE_TOTAL),
                TimeRangeFilter.between(record.startTime, record.endTime), setOf(record.metadata.dataOrigin),
            ))
            // A metric with no aggregate value is left out of the mapped object rather than sent
            // as zero.
            listOf(HealthMapping.workout(record).apply {
                aggregate[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { put("active_energy_kcal", it.inKilocalories) }
                aggregate[DistanceRecord.DISTANCE_TOTAL]?.let { put("distance_meters", it.inMeters) }
            })
        }
        collect(health, start, SleepSessionRecord::class, "sleep", sleeps, deletedSleeps, HealthMapping::sleep)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Builds seven entries, oldest first: offset 6 gives six days ago and offset 0 gives
        // today, each bounded by local midnights.
        val daily = (6 downTo 0).map { offset ->
            val date = today.minusDays(offset.toLong())
            val dayStart = date.atStartOfDay(zone).toInstant()
            val dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant()
            // Steps are summed across all data origins, and a day with no data reports 0.
            val steps = client.aggregate(AggregateRequest(
                setOf(StepsRecord.COUNT_TOTAL),
                TimeRangeFilter.between(dayStart, dayEnd),
            ))[StepsRecord.COUNT_TOTAL] ?: 0L
            JSONObject()
                .put("local_date", date.toString())
                .put("step_count", steps)
                .put("time_zone", zone.id)
                .put("day_started_at", dayStart.toString())
                .put("day_ended_at", dayEnd.toString())
        }
        // Upload in pages of 200 items; daily steps and completion flags go with the last page
        repeat(maxOf(1, listOf(workouts, sleeps, deletedWorkouts.toList(), deletedSleeps.toList())
            .maxOf { (it.size + 199) / 200 })) { page ->
            check(options.getBoolean("health_enabled", false)) { "Health sharing permission changed" }
            // Permissions and options are checked again before each page because they can change
            // during the upload; a background sync also needs the "health_background" option to
            // still be on.
            val current = permissions()
            check(current.containsAll(if (background) readPermissions + backgroundPermission else readPermissions) &&
                (!background || options.getBoolean("health_background", false))) {
                "Health sharing permission changed"
            }
            // Stops if the device was re-paired or unpaired after the credentials were first
            // loaded.
            check(loadCredentials()?.let { PlatformState.identity(it) } == PlatformState.identity(credentials)) {
                "pairing_changed"
            }
            // Uses the same page count as repeat: for example, 450 workouts give (450+199)/200 = 3
            // pages, so page 2 is last. With no items at all there is still one page, which
            // carries the daily steps.
            val last = page == (maxOf(1, listOf(workouts, sleeps, deletedWorkouts.toList(), deletedSleeps.toList())
                .maxOf { (it.size + 199) / 200 }) - 1)
            // Each list is sliced with drop and take, so a shorter list sends empty arrays on
            // later pages.
            val response = controller.rpc("health.sync", JSONObject()
                .put("schema_version", 1).put("generated_at", Instant.now().toString()).put("source", "android_health_connect")
                .put("workout_upserts", JSONArray(workouts.drop(page * 200).take(200)))
                .put("workout_deleted_ids", JSONArray(deletedWorkouts.drop(page * 200).take(200)))
                .put("sleep_upserts", JSONArray(sleeps.drop(page * 200).take(200)))
                .put("sleep_deleted_ids", JSONArray(deletedSleeps.drop(page * 200).take(200)))
                .put("daily_steps", JSONArray(if (last) daily else emptyList<JSONObject>()))
                .put("workout_query_complete", last).put("sleep_query_complete", last))
            // A rejected page stops the sync before saveState, so the old tokens stay stored and
            // the next sync gathers the same changes again.
            check(response.optBoolean("ok")) { "The paired server did not accept Health Connect data" }
        }
        check(options.getBoolean("health_enabled", false)) { "Health sharing disabled" }
        // The updated tokens, indexes and import start are saved only at this point.
        saveState(credentials, health.put("last_sync", System.currentTimeMillis()))
        options.edit().remove("health_last_error").apply()
    }

    // Fills output and deleted for one record type, then writes the new changes token and index
    // back into health under keys prefixed with name.
    private suspend fun <T : Record> collect(
        health: JSONObject,
        importStart: Instant,
        type: KClass<T>,
        name: String,
        output: MutableList<JSONObject>,
        deleted: MutableSet<String>,
        mapper: suspend (T) -> List<JSONObject>,
    ) {
        // Maps each source record id to {"ids": uploaded item ids, "start": the first item's
        // started_at}.
        val index = health.optJSONObject("${name}_index") ?: JSONObject()
        var token = health.optString("${name}_token").ifEmpty { null }
        // Records are re-read no earlier than the import start and at most 29 days back
        val reconcileStart = maxOf(importStart, Instant.now().minusSeconds(29 * 24 * 3600L))
        if (token != null) {
            var response = client.getChanges(token)
            // An expired token falls through to the full re-read below.
            if (response.changesTokenExpired) {
                token = null
            } else {
                // Set when a workout change cannot be applied from the change feed alone
                var rebuild = false
                while (true) {
                    response.changes.forEach { change ->
                        when (change) {
                            is DeletionChange -> {
                                // The workout token also covers calorie and distance records, so a
                                // deletion whose id is not in the index can change a session's
                                // aggregates; a rebuild recomputes them.
                                if (name == "workout" && !index.has(change.recordId)) rebuild = true
                                removeEntry(index, deleted, output, change.recordId)
                            }
                            is UpsertionChange -> {
                                // The cast is guarded by isInstance. A non-session upsert in the
                                // workout feed is a calorie or distance record and triggers a
                                // rebuild.
                                if (type.isInstance(change.record)) upsert(mapper, output, index, deleted, change.record as T)
                                else if (name == "workout") rebuild = true
                            }
                            else -> Unit
                        }
                    }
                    token = response.nextChangesToken
                    if (!response.hasMore) break
                    response = client.getChanges(token)
                    // An expiry in the middle of paging throws instead of restarting, so changes
                    // already applied are not saved.
                    check(!response.changesTokenExpired) { "Health changes expired; retry sync" }
                }
                // Re-maps every session in the window so their aggregates are fetched again;
                // nothing is removed here.
                if (rebuild) {
                    var page: String? = null
                    do {
                        val records = client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(reconcileStart,
                            Instant.now()), pageSize = 200, pageToken = page))
                        records.records.forEach { upsert(mapper, output, index, deleted, it) }
                        page = records.pageToken
                    } while (page != null)
                }
            }
        }
        if (token == null) {
            // Requests the token before reading so that changes made during the read are replayed
            // on the next sync.
            val requiredTypes = if (name == "workout") {
                setOf(type, ActiveCaloriesBurnedRecord::class, DistanceRecord::class)
            } else setOf(type)
            token = client.getChangesToken(ChangesTokenRequest(requiredTypes))
            // Only index entries whose start parses and falls inside the window can be pruned; an
            // entry with a missing or bad start is never removed here.
            val beforeKeys = index.keys().asSequence().filter { key ->
                runCatching { Instant.parse(index.getJSONObject(key).getString("start")) >= reconcileStart }.getOrDefault(false)
            }.toSet()
            // Index entries in the window that the read did not return are treated as deleted at
            // the source.
            val seenKeys = mutableSetOf<String>()
            var page: String? = null
            do {
                val records = client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(reconcileStart,
                    Instant.now()), pageSize = 200, pageToken = page))
                records.records.forEach { record ->
                    seenKeys += record.metadata.id
                    upsert(mapper, output, index, deleted, record)
                }
                page = records.pageToken
            } while (page != null)
            (beforeKeys - seenKeys).forEach { removeEntry(index, deleted, output, it) }
        }
        health.put("${name}_token", token).put("${name}_index", index)
    }

    // Clears the record's previous items first, then adds the new ones and takes their ids back
    // out of deleted. For example, if "a" maps again to "a", the old copy leaves output and the
    // new copy is uploaded as an upsert, not a deletion.
    private suspend fun <T : Record> upsert(
        mapper: suspend (T) -> List<JSONObject>,
        output: MutableList<JSONObject>,
        index: JSONObject,
        deleted: MutableSet<String>,
        record: T,
    ) {
        val mapped = mapper(record)
        removeEntry(index, deleted, output, record.metadata.id)
        output += mapped
        mapped.forEach { deleted -= it.getString("id") }
        index.put(record.metadata.id, JSONObject()
            .put("ids", JSONArray(mapped.map { it.getString("id") })).put("start", mapped.firstOrNull()?.optString("started_at")))
    }

    // removeAll filters against the whole deleted set, not just this entry's ids; the key is
    // removed even when it had no entry.
    private fun removeEntry(index: JSONObject, deleted: MutableSet<String>, output: MutableList<JSONObject>, key: String) {
        index.optJSONObject(key)?.optJSONArray("ids")?.let { ids ->
            for (i in 0 until ids.length()) deleted += ids.getString(i)
            output.removeAll { it.optString("id") in deleted }
        }
        index.remove(key)
    }

    companion object {
        /**
         * Held in the companion, so it serializes sync across every instance of HealthSync.
         */
        private val mutex = Mutex()
        const val backgroundPermission = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND

        /**
         * Calories and distance are needed because they feed the workout aggregates.
         */
        val readPermissions = setOf(
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class),
        )
    }
}
