package com.galdaren.androidclient.repository

import com.galdaren.androidclient.model.ApprovalRequest
import org.json.JSONObject

// Drops the approval's pending query when the lookup fails.
internal suspend fun ClientRepository.checkApprovalVersion(approval: ApprovalRequest) {
    // The response is ignored; success leaves approvalQueries untouched.
    runCatching { rpc("app.version.get", JSONObject().put("approval_id", approval.id)) }
        .onFailure { approvalQueries.remove(approval.id) }
}
