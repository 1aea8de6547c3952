/*
 * Returns key applied to items[i]; an index past the list's bounds throws.
 */
package ru.telrerex.app.features.home

private class ItemKeyLookupB(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
