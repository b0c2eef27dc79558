/*
 * Pairs a title with a detail and joins the non-empty ones with a newline, so an empty detail
 * leaves just the title.
 */
package com.galdaren.androidclient.ui

data class CompressionPresentation(
    val title: String,
    val detail: String,
) {
    val text: String
        get() = listOf(title, detail).filter(String::isNotEmpty).joinToString("\n")
}
