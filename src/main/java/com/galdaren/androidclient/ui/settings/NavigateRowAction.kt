/*
 * Builds the same route-forwarding lambda as navigateAction.
 */
package com.galdaren.androidclient.ui.settings

internal fun navigateRowAction(onNavigate: (String) -> Unit): (String) -> Unit = { route -> navigate(onNavigate, route) }
