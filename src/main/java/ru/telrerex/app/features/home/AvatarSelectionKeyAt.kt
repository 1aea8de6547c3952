/*
 * Returns the stable key of the item found at a grid index.
 */
package ru.telrerex.app.features.home

internal class AvatarSelectionKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
