package com.galdaren.androidclient.repository

/**
 * Swallows every failure, including coroutine cancellation, so callers never see it.
 */
private suspend fun ClientRepository.refreshProjectsQuietly() { runCatching { refreshProjects() } }
