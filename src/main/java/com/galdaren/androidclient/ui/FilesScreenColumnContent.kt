package com.galdaren.androidclient.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.util.Locale

// Files summary and filter rows; every filter change resets paging to the first page.
@Suppress("UNCHECKED_CAST")
internal class FilesScreenColumnContent(
    private val rpc: RpcScreenState,
    private val context: Context,
    private val categoryState: MutableState<String>,
    private val offsetState: MutableIntState,
    private val statusState: MutableState<String>,
    private val sortState: MutableState<String>,
    private val descendingState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C86@5418L11,86@5409L56,86@5476L10,86@5467L64,87@5554L14,87@5592L35,87@5724L29,87@5544L209,88@5776L12,88@5810L31,88@5858L15,88@5888L13,88@5917L14,88@5948L15,88@5966L27,88@5766L227,89@6016L13,89@6060L14,89@6086L10,89@6108L10,89@6121L25,89@6006L140,90@6169L16,90@6199L31,90@6159L71:StorageScreens.kt#72d29a")
        // When the caller reports no changed inputs and the composer can skip, the previous output
        // is kept and nothing below runs.
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(627314059, changed, -1, "com.galdaren.androidclient.ui.FilesScreen.<anonymous>.<anonymous>.<anonymous> (StorageScreens.kt:86)")
        }
        ValueRow(tr("Files", composer, 6), text(rpc.data, "total_file_count"), composer, 0)
        // optLong yields 0 when the field is absent or not numeric, so a missing size is shown as
        // zero bytes.
        ValueRow(tr("Size", composer, 6), filesSize(context, rpc.data.optLong("total_size_bytes")), composer, 0)
        val categoryLabel = tr("Category", composer, 6)
        val selectedCategory = categoryState.value
        // The empty key stands for no category filter.
        val categoryOptions = mapOf<String, String>("" to tr("ios.all_categories.060be00f4f", composer, 6))
        composer.startReplaceGroup(1553397367)
        sourceInformation(composer, "*87@5662L58")
        // Category keys shown with spaces and a capitalised first letter.
        val categoryNames = fileCategories.associateWith { key ->
            val nice = key.replace('_', ' ')
            // Example: "raw_audio" becomes "Raw audio" before translation; an empty key is passed
            // through unchanged, so substring is never taken on an empty string.
            tr(if (nice.length > 0) nice.substring(0, 1).uppercase(Locale.ROOT) + nice.substring(1) else nice, composer, 0)
        }
        composer.endReplaceGroup()
        // Map addition keeps insertion order, so the all-categories entry stays first; a key also
        // present in categoryNames would take that later label.
        val allCategoryOptions = categoryOptions + categoryNames
        // Callbacks are remembered so they keep their identity across recompositions.
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):StorageScreens.kt#9igjgp")
        var onCategoryChange = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet, so the callback is built on the first
        // composition only and reused afterwards.
        if (onCategoryChange === Composer.Empty) {
            // Changing the category also sets the offset back to 0, so results restart at the
            // first page.
            onCategoryChange = { category: String ->
                categoryState.value = category
                offsetState.intValue = 0
            }
            composer.updateRememberedValue(onCategoryChange)
        }
        composer.endReplaceGroup()
        ChoiceRow(categoryLabel, selectedCategory, allCategoryOptions, onCategoryChange as (String) -> Unit, composer, 3072)
        val statusLabel = tr("Status", composer, 6)
        val selectedStatus = statusState.value
        // The empty key stands for no status filter.
        val statusOptions = mapOf(
                "" to tr("ios.all_states.1740d80893", composer, 6),
                "available" to tr("Available", composer, 6),
                "missing" to tr("Missing", composer, 6),
                "orphaned" to tr("Orphaned", composer, 6),
                "protected" to tr("Protected", composer, 6)
            )
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):StorageScreens.kt#9igjgp")
        var onStatusChange = composer.rememberedValue()
        if (onStatusChange === Composer.Empty) {
            // Status, sort and direction changes reset the offset the same way as a category
            // change.
            onStatusChange = { status: String ->
                statusState.value = status
                offsetState.intValue = 0
            }
            composer.updateRememberedValue(onStatusChange)
        }
        composer.endReplaceGroup()
        ChoiceRow(statusLabel, selectedStatus, statusOptions, onStatusChange as (String) -> Unit, composer, 3072)
        val sortLabel = tr("Sort by", composer, 6)
        val selectedSort = sortState.value
        val sortOptions = mapOf(
                "modified_at" to tr("Modified", composer, 6),
                "name" to tr("Name", composer, 6),
                "size" to tr("Size", composer, 6)
            )
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):StorageScreens.kt#9igjgp")
        var onSortChange = composer.rememberedValue()
        if (onSortChange === Composer.Empty) {
            onSortChange = { sort: String ->
                sortState.value = sort
                offsetState.intValue = 0
            }
            composer.updateRememberedValue(onSortChange)
        }
        composer.endReplaceGroup()
        ChoiceRow(sortLabel, selectedSort, sortOptions, onSortChange as (String) -> Unit, composer, 3072)
        val descendingLabel = tr("Descending", composer, 6)
        val descending = descendingState.value
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):StorageScreens.kt#9igjgp")
        var onDescendingChange = composer.rememberedValue()
        if (onDescendingChange === Composer.Empty) {
            onDescendingChange = { enabled: Boolean ->
                descendingState.value = enabled
                offsetState.intValue = 0
            }
            composer.updateRememberedValue(onDescendingChange)
        }
        composer.endReplaceGroup()
        SwitchRow(descendingLabel, descending, false, null, onDescendingChange as (Boolean) -> Unit, composer, 24576, 12)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
