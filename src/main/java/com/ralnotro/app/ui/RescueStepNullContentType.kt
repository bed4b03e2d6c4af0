/*
 * Function object giving null as the content type for any item.
 */
package com.ralnotro.app.ui

private object RescueStepNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
