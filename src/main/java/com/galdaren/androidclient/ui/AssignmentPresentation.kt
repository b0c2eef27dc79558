/*
 * Holds a status string, a working flag and a nullable action key.
 */
package com.galdaren.androidclient.ui

data class AssignmentPresentation(
    val status: String,
    val isWorking: Boolean,
    val actionKey: String?,
)
