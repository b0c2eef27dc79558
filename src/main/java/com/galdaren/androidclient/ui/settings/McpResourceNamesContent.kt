/*
 * Shows each entry of the profile's resourceNames array as its own Text line, in array order,
 * without using the column scope.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.strings
import org.json.JSONObject

internal class McpResourceNamesContent(
    private val profile: JSONObject
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        for (str in profile.strings("resourceNames")) Text(str)
    }
}
