/*
 * Maps index i to key(items[i]); an index outside the list throws.
 */
package ru.telrerex.app.features.home

private class ItemKeyLookupA(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
