/*
 * Refreshes projects, discarding any exception refreshProjects throws instead of propagating it.
 */
package com.galdaren.androidclient.repository

internal suspend fun ClientRepository.refreshProjectsQuietly() { runCatching { refreshProjects() } }
