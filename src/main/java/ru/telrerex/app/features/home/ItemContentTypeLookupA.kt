/*
 * Maps index i to contentType(items[i]); an index outside the list throws.
 */
package ru.telrerex.app.features.home

private class ItemContentTypeLookupA(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
