package com.galdaren.androidclient.repository

/**
 * Swallows every failure, including coroutine cancellation, so callers never see it.
 */
private suspend fun ClientRepository.refreshProjectsQuietly() { runCatching { refreshProjects() } }

// The same private helper stands in two other files, so ClientRepository reaches this one under its own name.
internal suspend fun ClientRepository.refreshProjectsInBackground() = refreshProjectsQuietly()
