// Stands in for Health Connect, a device service Robolectric lacks (test sources only): the members
// HealthSync calls, answered from the records it is given; any other member is unsupported.
package com.galdaren.standin

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.lang.reflect.Proxy

class StandInHealthConnect(
    val records: MutableList<Record> = mutableListOf(),
    var granted: Set<String> = emptySet(),
    var backgroundReading: Boolean = true,
) : HealthConnectClient by unsupported {
    override val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions() = granted
        override suspend fun revokeAllPermissions() { granted = emptySet() }
    }
    override val features = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) =
            if (backgroundReading && feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
    }
    // A token is the number of records given so far; the changes after it are the records added since.
    override suspend fun getChangesToken(request: ChangesTokenRequest) = records.size.toString()
    /**
     * Changes always come in one page and the token never expires, unlike Health Connect, which
     * can do both.
     */
    override suspend fun getChanges(changesToken: String) =
        ChangesResponse(records.drop(changesToken.toInt()).map(::UpsertionChange), records.size.toString(), false, false)
    /**
     * Every record of the type is returned in one page, and the request's time range is ignored,
     * unlike Health Connect.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>) =
        ReadRecordsResponse(records.filter(request.recordType::isInstance) as List<T>, null)
    // Only steps are summed, over the request's time range (which AggregateRequest keeps internal).
    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        val range = AggregateRequest::class.java.getDeclaredField("timeRangeFilter").apply { isAccessible = true }.get(request) as TimeRangeFilter
        // Overlapping records from different apps are all summed here, while Health Connect
        // deduplicates them.
        val steps = records.filterIsInstance<StepsRecord>().filter { it.startTime >= range.startTime && it.startTime < range.endTime }
        return AggregationResult(if (steps.isEmpty()) emptyMap() else mapOf(StepsRecord.COUNT_TOTAL.metricKey to steps.sumOf { it.count }), emptyMap(), emptySet())
    }
}

private val unsupported = Proxy.newProxyInstance(HealthConnectClient::class.java.classLoader, arrayOf(HealthConnectClient::class.java)) { _, method, _ ->
    throw UnsupportedOperationException(method.name)
} as HealthConnectClient
