/*
 * Re-fetches one project's state and, if asked, both history views, looping until the projection
 * revision settles, the repository generation changes or the project is deleted.
 */
package com.galdaren.androidclient.repository

internal suspend fun ClientRepository.refreshProjectWhileCurrent(
    generation: Long,
    id: String,
    history: Boolean,
) {
    try {
        // A stale generation returns at once, yet finally still clears the entry.
        if (generation != repositoryGeneration) return
        while (true) {
            val before = projectProjection.revision(id)
            val changed = runCatching { refreshProjectState(id) }.getOrDefault(false)
            if (history) {
                runCatching {
                    loadProjectHistory(id, branchOnly = false)
                    loadProjectHistory(id, branchOnly = true)
                }
            }
            val after = projectProjection.revision(id)
            val unchanged = after == before
            // A reported change plus a revision step of exactly one, such as 5 to 6, counts as
            // this refresh's own write.
            val ownWrite = changed && after == before + 1
            // Repeat only while the revision moved for a reason other than this refresh itself.
            if (unchanged || ownWrite || generation != repositoryGeneration || id in deletedProjects) break
        }
    } finally {
        projectRefreshes.remove(id)
    }
}
