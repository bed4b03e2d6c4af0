package com.ralnotro.app.ui

// Default content type: every item has none.
object ClusterSheetNullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so all items share one null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
