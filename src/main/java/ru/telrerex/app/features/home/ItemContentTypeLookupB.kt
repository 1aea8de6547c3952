/*
 * Applies contentType to the element at index i; an index outside items throws.
 */
package ru.telrerex.app.features.home

private class ItemContentTypeLookupB(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
