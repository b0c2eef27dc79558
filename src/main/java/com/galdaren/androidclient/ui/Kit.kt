/*
 * Shared Compose building blocks for every screen. Several functions are thin overloads that
 * forward to one implementation with defaults, so spacing and padding are set in one place each.
 * RpcStatus and RpcStateBlock read an RpcScreenState to choose between error, loading, empty and
 * content. The only state held here is ChoiceRow's open flag and the scroll states that Form and
 * SegmentedControl remember.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import android.media.AudioManager
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

const val IOS_INSTALL_URL = "https://www.client-app.example/install"

/**
 * Destructive makes SettingsLink color its title with the theme's error color; Default leaves the
 * title color unspecified.
 */
enum class ButtonRole { Default, Destructive }

/**
 * For example, a Throwable with no message shows its simple class name, such as
 * IllegalStateException.
 */
object ErrorPresentation {
    /** The failure's own message, or its type when it has none. */
    fun message(failure: Throwable): String = failure.localizedMessage ?: failure.javaClass.simpleName
}

/**
 * A read-only composable getter, so screens can write typography.bodyLarge without naming
 * MaterialTheme.
 */
val typography: Typography @Composable @ReadOnlyComposable get() = MaterialTheme.typography

/** A catalog key of the app's own strings; keys the catalog lacks stay as they are. */
@Composable
fun localOrServerString(key: String): String = tr(key)

/**
 * identifier holds the device id as text, and localizedName holds the product name the system
 * reports.
 */
class MicrophoneInputEntry(val identifier: String, val localizedName: String)

/**
 * Lists the input devices AudioManager reports when composed; nothing here listens for devices
 * that connect or disconnect later.
 */
@Composable
fun microphoneInputEntries(): List<MicrophoneInputEntry> =
    LocalContext.current.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_INPUTS)
        .map { MicrophoneInputEntry(it.id.toString(), it.productName.toString()) }

/**
 * One refresh icon is shown, for refresh or else onAction; when both are given, only refresh is
 * used. Any extra actions follow it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Page(
    title: String,
    back: () -> Unit,
    refresh: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = emptyRowScopeLambda,
    onAction: (() -> Unit)? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(back, content = backIconLambda) },
            actions = { (refresh ?: onAction)?.let { IconButton(it, content = refreshIconLambda) }; actions() },
        )
    }, content = content)
}

/**
 * Scrolls vertically and spaces rows 12 dp apart. contentPadding is applied inside the scroll and
 * then 16 dp more, so the Scaffold's insets scroll with the content.
 */
@Composable
fun Form(
    contentPadding: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    testTag: String? = null,
    screen: String? = null,
    rowsContent: @Composable ColumnScope.() -> Unit,
) {
    // testTag is used when given, else screen; with neither, no tag is added.
    Column(
        modifier.fillMaxWidth().verticalScroll(scrollState).then((testTag ?: screen)?.let { Modifier.testTag(it) } ?: Modifier).padding(contentPadding).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = rowsContent,
    )
}

/**
 * Covers callers that have only a modifier: the padding is zero and a new scroll state is
 * remembered.
 */
@Composable
fun Form(modifier: Modifier, rowsContent: @Composable ColumnScope.() -> Unit) = Form(PaddingValues(0.dp), modifier, rowsContent = rowsContent)

/**
 * Any title is shown uppercased and indented above a surface that holds the rows as one block.
 */
@Composable
fun Group(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        title?.let { Text(it.uppercase(), Modifier.padding(horizontal = 14.dp), style = typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) { Column(content = content) }
    }
}

/**
 * Forwards to Group; the title must be passed but may be null.
 */
@Composable
fun SettingsGroup(title: String?, content: @Composable ColumnScope.() -> Unit) = Group(title, content)

/**
 * The label and the value split the width equally, with the value end-aligned and muted.
 */
@Composable
fun ValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(1f), style = typography.bodyLarge)
        Text(value, Modifier.weight(1f), style = typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End)
    }
}

@Composable
fun LabeledText(label: String, value: String) = ValueRow(label, value)

@Composable
fun Paragraph(text: String) = Text(text, Modifier.padding(horizontal = 14.dp), style = typography.bodyMedium)

/**
 * The transparent container lets the row take the enclosing Group's surface color.
 */
@Composable
fun SettingsInfo(title: String, detail: String) {
    ListItem(headlineContent = { Text(title) }, supportingContent = { Text(detail) }, colors = ListItemDefaults.colors(containerColor = Color.Transparent))
}

/** A tappable row; [value] or [time] shows at the end before the chevron. */
@Composable
fun NavRow(
    title: String,
    icon: ImageVector? = null,
    subtitle: String? = null,
    value: String? = null,
    time: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    titleColor: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // A blank subtitle adds no supporting line. value wins over time when both are set, and long
    // values are cut to one line with an ellipsis at 160 dp.
    ListItem(
        headlineContent = { Text(title, color = titleColor) },
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        supportingContent = subtitle?.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        leadingContent = icon?.let { { Icon(it, null) } },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                (value ?: time)?.let { Text(it, Modifier.widthIn(max = 160.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // The chevron shows even when the row is disabled.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
fun SettingsLink(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    value: String? = null,
    showDivider: Boolean = false,
    enabled: Boolean = true,
    role: ButtonRole = ButtonRole.Default,
    tag: String? = null,
) {
    // A destructive role colors only the title; the icon and the chevron keep their default
    // colors.
    val color = if (role == ButtonRole.Destructive) MaterialTheme.colorScheme.error else Color.Unspecified
    NavRow(title, icon, subtitle, value, enabled = enabled, modifier = tag?.let { Modifier.testTag(it) } ?: Modifier, titleColor = color, onClick = onClick)
    // The divider is indented 56 dp from the start and drawn only on request, so the last link of
    // a group can leave it off.
    if (showDivider) HorizontalDivider(Modifier.padding(start = 56.dp))
}

/**
 * A body that is null or empty adds no second line under the title.
 */
@Composable
fun SwitchRow(title: String, value: Boolean, enabled: Boolean = true, body: String? = null, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = typography.bodyLarge)
            body?.takeIf { it.isNotEmpty() }?.let { Text(it, style = typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Switch(value, onCheckedChange, enabled = enabled)
    }
}

/**
 * This overload and the next forward to the full SwitchRow with no body; this one is always
 * enabled.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) = SwitchRow(label, checked, true, null, onCheckedChange)

@Composable
fun SwitchRow(title: String, value: Boolean, enabled: Boolean = true, onToggle: (Boolean) -> Unit) = SwitchRow(title, value, enabled, null, onToggle)

/**
 * The callback comes before the optional description here, unlike SwitchRow's argument order.
 */
@Composable
fun SettingsToggle(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, description: String? = null) =
    SwitchRow(title, checked, true, description, onCheckedChange)

/** Shows the selected option's label; tapping opens the options. */
@Composable
fun ChoiceRow(title: String, selected: String, options: Map<String, String>, onSelect: (String) -> Unit) {
    // The open flag is local, so each ChoiceRow's menu opens on its own.
    var open by remember { mutableStateOf(false) }
    Box {
        // An id that has no option label is shown as the id itself.
        ValueRowButton(title, options[selected] ?: selected) { open = true }
        DropdownMenu(open, { open = false }) {
            // Picking an option closes the menu before calling onSelect.
            options.forEach { (id, label) -> DropdownMenuItem({ Text(label) }, { open = false; onSelect(id) }) }
        }
    }
}

@Composable
private fun ValueRowButton(label: String, value: String, onClick: () -> Unit) = Box(Modifier.clickable(onClick = onClick)) { ValueRow(label, value) }

/** The options show at once as chips under the title. */
@Composable
fun InlineChoiceRow(title: String, selected: String, options: Map<String, String>, onSelect: (String) -> Unit) {
    // The keys and labels keep the map's iteration order, so a chip index maps back to its id. A
    // selected id that is not in the map gives -1, and no chip shows as selected.
    val ids = options.keys.toList()
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(title, Modifier.padding(horizontal = 14.dp), style = typography.bodyLarge)
        SegmentedControl(ids.indexOf(selected), options.values.toList()) { onSelect(ids[it]) }
    }
}

@Composable
fun SegmentedControl(selected: Int, options: List<String>, onSelect: (Int) -> Unit) {
    // Scrolls sideways, so a long list of chips stays on one line instead of squeezing.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEachIndexed { index, label -> FilterChip(index == selected, { onSelect(index) }, { Text(label) }) }
    }
}

/** Confirming closes the dialog first, then runs [confirm]. */
@Composable
fun Confirm(title: String, text: String, onDismiss: () -> Unit, confirm: () -> Unit) {
    // The dismiss button, a tap outside and the back gesture all run onDismiss without confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDismiss(); confirm() }, content = confirmErrorTextLambda) },
        dismissButton = { TextButton(onDismiss, content = cancelButtonTextLambda) },
        title = { Text(title) },
        text = text.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
    )
}

@Composable
fun ConfirmDisconnectDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) =
    Confirm(tr("ios.server.ui.disconnect_device_question"), tr("shared.client.disconnect_confirmation"), onDismiss, onConfirm)

@Composable
fun ErrorCard(message: String) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer)) {
        Text(message, Modifier.padding(14.dp), style = typography.bodyMedium)
    }
}

/** Nothing shows for a null or blank message. */
@Composable
fun ErrorNotice(message: String?) {
    // ErrorCard fills the width and uses the theme's error container colors.
    if (!message.isNullOrBlank()) ErrorCard(message)
}

@Composable
fun LoadingNotice() = LinearProgressIndicator(Modifier.fillMaxWidth())

@Composable
fun LoadingBody() = Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

/**
 * Both can show at once: the progress bar while busy, with any error beneath it.
 */
@Composable
fun RpcStatus(rpc: RpcScreenState) {
    if (rpc.busy) LoadingNotice()
    ErrorNotice(rpc.error)
}

/** Receiver of [RpcStateBlock]'s empty content. */
object RpcEmptyScope {
    @Composable
    fun emptyMessage(message: String) = Text(message, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** An error (with retry when [refresh] is given), else loading, else the empty content, else [content]. */
@Composable
fun RpcStateBlock(rpc: RpcScreenState, empty: Boolean, emptyContent: @Composable RpcEmptyScope.() -> Unit, refresh: (() -> Unit)? = null, content: @Composable () -> Unit = {}) {
    // Copied to a local so the smart cast to non-null holds for ErrorNotice.
    val error = rpc.error
    when {
        // The error takes precedence, so a failed load shows the error and the retry button
        // instead of the content. Loading is checked before empty, so an empty result is not
        // reported while a fetch is running.
        error != null -> { ErrorNotice(error); refresh?.let { TextButton(it, content = retryButtonTextLambda) } }
        rpc.loading -> LoadingBody()
        empty -> RpcEmptyScope.emptyContent()
        else -> content()
    }
}

/** Bold for **text** and heading lines, a bullet for "- " lines. */
@Composable
fun MarkdownText(text: String) {
    Text(markdown(text), style = typography.bodyMedium)
}

/**
 * Works line by line and keeps the line breaks. Heading lines, even indented ones, lose their
 * leading # marks and are bold throughout.
 */
private fun markdown(source: String): AnnotatedString = buildAnnotatedString {
    source.lines().forEachIndexed { index, raw ->
        if (index > 0) append('\n')
        val heading = raw.trimStart().startsWith("#")
        // Only lines that start with "- " at the very beginning become bullets; indented ones stay
        // as written.
        val line = if (heading) raw.trimStart().trimStart('#').trim() else if (raw.startsWith("- ")) "• " + raw.drop(2) else raw
        // Splitting on ** makes the odd-numbered pieces bold. For example, "a **b** c" becomes a,
        // b, c with only b bold, and an unclosed ** bolds the rest of the line.
        line.split("**").forEachIndexed { part, piece -> if (heading || part % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(piece) } else append(piece) }
    }
}

@Composable
fun Field(value: String, onValueChange: (String) -> Unit, label: String, options: List<String> = emptyList(), optionValues: List<String> = options) {
    // optionValues pairs with options by position, and zip drops the extras of the longer list.
    // Selecting stores the value, not its label.
    if (options.isEmpty()) OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) })
    else ChoiceRow(label, value, optionValues.zip(options).toMap(), onValueChange)
}

/** A labelled text field that is disabled while [busy]. */
@Composable
fun field(label: String, value: String, busy: Boolean, onValueChange: (String) -> Unit) =
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(label) })

/** Searching runs [refresh]; the clear icon runs [clear]. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, label: String, refresh: () -> Unit, clear: () -> Unit, modifier: Modifier = Modifier) {
    // The clear icon shows only when there is text. Both the search icon and the keyboard's search
    // action run refresh.
    OutlinedTextField(
        value, onValueChange, modifier, label = { Text(label) }, singleLine = true,
        trailingIcon = { Row { if (value.isNotEmpty()) IconButton(clear) { Icon(Icons.Default.Clear, null) }; IconButton(refresh) { Icon(Icons.Default.Search, null) } } },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { refresh() }),
    )
}

@Composable
fun SortControls(sortBy: String, direction: String, options: List<Pair<String, String>>, onSort: (String) -> Unit, onDirection: (String) -> Unit) {
    // The sort options are pairs of a stored value and a shown label.
    ChoiceRow(tr("Sort by"), sortBy, options.toMap(), onSort)
    // Any direction other than "desc" shows as Ascending.
    SegmentedControl(if (direction == "desc") 1 else 0, listOf(tr("Ascending"), tr("Descending"))) { onDirection(if (it == 1) "desc" else "asc") }
}

@Composable
fun Pagination(result: JSONObject?, previous: () -> Unit, next: () -> Unit) {
    // No buttons appear until a result exists, and both buttons are always enabled once one does.
    if (result == null) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        TextButton(previous) { Text(tr("Previous")) }
        TextButton(next) { Text(tr("Next")) }
    }
}

/** One row per object: [title] and [body] of each, optional [actions] at the end; tapping runs [onClick]. */
@Composable
fun JsonList(items: JSONArray, body: (JSONObject) -> String, title: (JSONObject) -> String, actions: @Composable RowScope.(JSONObject) -> Unit = {}, onClick: ((JSONObject) -> Unit)? = null) {
    (0 until items.length()).mapNotNull { items.optJSONObject(it) }.forEach { row ->
        ListItem(
            headlineContent = { Text(title(row)) },
            modifier = onClick?.let { Modifier.clickable { it(row) } } ?: Modifier,
            supportingContent = { Text(body(row)) },
            trailingContent = { Row(verticalAlignment = Alignment.CenterVertically) { actions(row) } },
        )
    }
}

/** Lists the first array the reply holds. */
@Composable
fun JsonList(reply: JSONObject, body: (JSONObject) -> String, title: (JSONObject) -> String, actions: @Composable RowScope.(JSONObject) -> Unit = {}, onClick: ((JSONObject) -> Unit)? = null) =
    JsonList(reply.keys().asSequence().firstNotNullOfOrNull { reply.optJSONArray(it) } ?: JSONArray(), body, title, actions, onClick)

@Composable
fun AppCard(title: String, onPress: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The title doubles as the click label that accessibility services announce.
    Card(Modifier.fillMaxWidth().clickable(onClickLabel = title, onClick = onPress)) { Column(Modifier.padding(14.dp), content = content) }
}

/** [decorative] text is hidden from accessibility services. */
@Composable
fun AppText(text: String, fillMaxWidth: Boolean = true, style: TextStyle = LocalTextStyle.current, decorative: Boolean = false) {
    // clearAndSetSemantics with an empty block removes the text from the semantics tree.
    Text(text, (if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier).then(if (decorative) Modifier.clearAndSetSemantics {} else Modifier), style = style)
}

@Composable
fun GaldarenButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Fills the width, unlike IconButtonText.
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
}

@Composable
fun DestructiveButton(text: String, onClick: () -> Unit, disabled: Boolean = false) {
    // Takes disabled rather than enabled and inverts it for Button.
    Button(onClick, Modifier.fillMaxWidth(), enabled = !disabled, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)) { Text(text) }
}

@Composable
fun IconButtonText(text: String, onClick: () -> Unit) {
    // A plain TextButton that wraps its text instead of filling the width.
    TextButton(onClick) { Text(text) }
}
