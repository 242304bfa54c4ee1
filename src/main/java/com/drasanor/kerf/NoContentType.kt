/*
 * A content-type function that returns null for every item.
 */
package com.drasanor.kerf

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
