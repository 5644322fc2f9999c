package com.britelix.gate.data

sealed class BackupDecision {
    /** The GET failed: nothing is known of the cloud, so nothing is pushed. */
    data object AbortGetFailed : BackupDecision()
    /** Local history is empty and the cloud has entries: restore them, push nothing. */
    data class RestoreNoPush(val cloud: List<WeighIn>) : BackupDecision()
    /** Neither the local nor the existing cloud snapshot has a weigh-in. */
    data object SkipEmptyLocal : BackupDecision()
    /** Local lacks much of the cloud: keep the union, then push it. */
    data class MergeThenPush(val merged: List<WeighIn>) : BackupDecision()
    data object PushLocal : BackupDecision()
}

/** Decides what a backup does with the cloud copy, so that a local loss never overwrites it. */
object BackupGuard {
    fun decide(
        localHistory: List<WeighIn>,
        pullOk: Boolean,
        remoteMissing: Boolean,
        remoteHistory: List<WeighIn>,
        hasSnapshotBody: Boolean,
    ): BackupDecision {
        if (!pullOk && !remoteMissing) return BackupDecision.AbortGetFailed
        // No cloud snapshot yet: the first backup carries the plan and settings, even with no weigh-in.
        if (remoteMissing) return BackupDecision.PushLocal
        val remote = if (hasSnapshotBody) remoteHistory else emptyList()
        return when {
            localHistory.isEmpty() && remote.isNotEmpty() -> BackupDecision.RestoreNoPush(remote)
            localHistory.isEmpty() -> BackupDecision.SkipEmptyLocal
            HistoryMerge.looksLikeDataLoss(localHistory, remote) ->
                BackupDecision.MergeThenPush(HistoryMerge.union(remote, localHistory))
            else -> BackupDecision.PushLocal
        }
    }
}
