/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package ru.telrerex.app.features.home

private object MyAddressesDefaultItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
