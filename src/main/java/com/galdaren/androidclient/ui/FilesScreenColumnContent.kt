package com.galdaren.androidclient.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Locale

// Files summary and filter rows; every filter change resets paging to the first page.
internal class FilesScreenColumnContent(
    private val rpc: RpcScreenState,
    private val context: Context,
    private val categoryState: MutableState<String>,
    private val offsetState: MutableIntState,
    private val statusState: MutableState<String>,
    private val sortState: MutableState<String>,
    private val descendingState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        ValueRow(tr("Files"), text(rpc.data, "total_file_count"))
        // optLong yields 0 when the field is absent or not numeric, so a missing size is shown as
        // zero bytes.
        ValueRow(tr("Size"), fileSize(context, rpc.data.optLong("total_size_bytes")))
        // The empty key stands for no category filter.
        val categoryOptions = mapOf<String, String>("" to tr("ios.all_categories.060be00f4f"))
        // Category keys shown with spaces and a capitalised first letter.
        val categoryNames = fileCategories.associateWith { key ->
            val nice = key.replace('_', ' ')
            // Example: "raw_audio" becomes "Raw audio" before translation; an empty key is passed
            // through unchanged, so substring is never taken on an empty string.
            tr(if (nice.length > 0) nice.substring(0, 1).uppercase(Locale.ROOT) + nice.substring(1) else nice)
        }
        // Map addition keeps insertion order, so the all-categories entry stays first; a key also
        // present in categoryNames would take that later label.
        val allCategoryOptions = categoryOptions + categoryNames
        // Callbacks are remembered so they keep their identity across recompositions. Changing
        // the category also sets the offset back to 0, so results restart at the first page.
        ChoiceRow(tr("Category"), categoryState.value, allCategoryOptions, remember { { category: String -> categoryState.value = category; offsetState.intValue = 0 } })
        // The empty key stands for no status filter.
        val statusOptions = mapOf(
            "" to tr("ios.all_states.1740d80893"),
            "available" to tr("Available"),
            "missing" to tr("Missing"),
            "orphaned" to tr("Orphaned"),
            "protected" to tr("Protected"),
        )
        // Status, sort and direction changes reset the offset the same way as a category change.
        ChoiceRow(tr("Status"), statusState.value, statusOptions, remember { { status: String -> statusState.value = status; offsetState.intValue = 0 } })
        val sortOptions = mapOf(
            "modified_at" to tr("Modified"),
            "name" to tr("Name"),
            "size" to tr("Size"),
        )
        ChoiceRow(tr("Sort by"), sortState.value, sortOptions, remember { { sort: String -> sortState.value = sort; offsetState.intValue = 0 } })
        SwitchRow(tr("Descending"), descendingState.value, onCheckedChange = remember { { enabled: Boolean -> descendingState.value = enabled; offsetState.intValue = 0 } })
    }
}
