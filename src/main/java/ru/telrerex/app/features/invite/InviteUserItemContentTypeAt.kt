package ru.telrerex.app.features.invite

internal class InviteUserItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same as the key lookup, but for content type. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
