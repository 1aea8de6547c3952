/*
 * Key function that ignores its argument and returns null for any item given.
 */
package ru.telrerex.app.features.home

private object MyAddressesDefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
