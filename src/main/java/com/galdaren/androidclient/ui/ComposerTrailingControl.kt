/*
 * Chooses the trailing composer control from two flags: whether there is content and whether work
 * is in progress.
 */
package com.galdaren.androidclient.ui

enum class ComposerTrailingControl {
    Send,
    Stop,
    SendAndStop,
    DisabledSend;

    val showsStop: Boolean get() = this == Stop || this == SendAndStop
    /**
     * DisabledSend also counts as showing send, so only Stop hides it.
     */
    val showsSend: Boolean get() = this != Stop

    companion object {
        /**
         * The checks run in order, so content with work in progress gives SendAndStop before plain
         * Send is considered.
         */
        fun resolve(hasContent: Boolean, isWorking: Boolean): ComposerTrailingControl = when {
            hasContent && isWorking -> SendAndStop
            hasContent -> Send
            isWorking -> Stop
            else -> DisabledSend
        }
    }
}
