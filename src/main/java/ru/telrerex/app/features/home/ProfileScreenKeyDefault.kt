/*
 * Key function that ignores its item and always returns null.
 */
package ru.telrerex.app.features.home

internal object ProfileScreenKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
