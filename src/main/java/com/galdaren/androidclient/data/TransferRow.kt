/*
 * One transfer record: direction flag, attachment manifest, file path, bitmap bytes, local and
 * remote revisions, and a state string.
 */
package com.galdaren.androidclient.data

import galdaren.bridge.v2.GaldarenBridgeV2

data class TransferRow(
    val id: String,
    val sending: Boolean,
    val manifest: GaldarenBridgeV2.AttachmentManifest,
    val path: String,
    val bitmap: ByteArray,
    val revision: Int,
    val remoteRevision: Int,
    val state: String,
)
