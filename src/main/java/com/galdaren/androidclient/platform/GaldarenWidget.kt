/*
 * Draws the home-screen widget from per-pairing PlatformState and lets a background worker bring
 * in new widget events. onUpdate paints at once and queues a refresh. refresh runs on the IO
 * dispatcher, replays every stored widget event through WidgetOrdering inside one
 * PlatformState.update, and then repaints. update reads the state fresh on every call and falls
 * back to defaults when the device is unpaired or the state is unreadable, so it can run before or
 * after refresh.
 */
package com.galdaren.androidclient.platform

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.widget.RemoteViews
import com.galdaren.androidclient.MainActivity
import com.galdaren.androidclient.R
import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.CredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The home-screen widget: renders the `widget` JSON kept in PlatformState for the current pairing. */
class GaldarenWidget : AppWidgetProvider() {
    // Paints the stored state now; a one-off worker run folds in the synced widget events.
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) { update(context); PlatformWorker.enqueueRefresh(context) }

    companion object {
        /** Folds the synced widget events into PlatformState with WidgetOrdering's rules, then repaints. */
        suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
            // Without a stored pairing, error() throws IllegalStateException("not_paired") and
            // nothing is written.
            val credentials = CredentialStore(context).load() ?: error("not_paired")
            val application = context.applicationContext as GaldarenApplication
            val events = application.repository.database.widgetEvents()
            PlatformState(context).update(credentials) { state ->
                events.forEach { (epoch, sequence, event) ->
                    val widget = JSONObject(event.content.toStringUtf8())
                    val push = DecodedPush(BridgeCrypto.uuid(event.eventId.toByteArray()), epoch, sequence, null, null, widget)
                    // The foreground flag and the current wall-clock time are passed to
                    // WidgetOrdering along with each event.
                    WidgetOrdering.apply(state, push, application.getForeground(), System.currentTimeMillis())
                }
            }
            // The repaint runs after update has committed and released the lock, so it reads the
            // folded state.
            update(context)
        }

        fun update(context: Context) {
            // Returns early when there is no widget manager or no placed widget, so nothing is
            // read.
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, GaldarenWidget::class.java))
            if (ids.isEmpty()) return
            // Any failure while loading credentials or state leaves widget null, and the defaults
            // below are drawn.
            val widget = runCatching { CredentialStore(context).load()?.let { PlatformState(context).read(it).optJSONObject("widget") } }.getOrNull()
            val views = RemoteViews(context.packageName, R.layout.galdaren_widget)
            val items = widget?.optJSONArray("items")
            val lines = (0 until (items?.length() ?: 0)).map { items!!.getJSONObject(it) }
                .map { item -> listOf(item.optString("highlight"), item.optString("text")).filter(String::isNotBlank).joinToString(" ") }
            views.setTextViewText(R.id.widget_header, widget?.optString("header")?.ifBlank { null } ?: "Galdaren")
            // The widget's own text comes first when not blank, followed by one line per item.
            views.setTextViewText(R.id.widget_text, (listOfNotNull(widget?.optString("text")?.ifBlank { null }) + lines).joinToString("\n"))
            val updated = widget?.optLong("updated_at") ?: 0L
            // A missing or zero updated_at gives an empty time; otherwise a relative span such as
            // "5 minutes ago" is shown.
            val time = if (updated > 0) DateUtils.getRelativeTimeSpanString(updated).toString() else ""
            views.setTextViewText(R.id.widget_status, if (widget?.optBoolean("unread") == true) "● $time" else time)
            // Request code 0 and an intent without data, so a tap opens MainActivity with no link.
            val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_root, open)
            manager.updateAppWidget(ids, views)
        }
    }
}
