/*
 * Looks up the item at a grid index and returns its content type.
 */
package ru.telrerex.app.features.home

internal class AvatarSelectionContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
