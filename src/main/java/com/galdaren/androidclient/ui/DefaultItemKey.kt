package com.galdaren.androidclient.ui

object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so lazy lists fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
