package ru.telrerex.app.features.invite

internal class InviteUserItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Applies key to the item at index. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
