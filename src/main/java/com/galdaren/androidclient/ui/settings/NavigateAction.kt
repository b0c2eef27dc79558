/*
 * Turns navigate into a plain function that takes a route.
 */
package com.galdaren.androidclient.ui.settings

internal fun navigateAction(onNavigate: (String) -> Unit): (String) -> Unit = { route -> navigate(onNavigate, route) }
