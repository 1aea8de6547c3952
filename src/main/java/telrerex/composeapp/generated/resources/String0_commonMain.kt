/*
 * Declares lazily built string-resource accessors on Res.string for the Compose resources library.
 * Each accessor gives its key twice: prefixed with "string:" as the resource id, and bare as the
 * key. Each points at a single ResourceItem with an empty qualifier set, so the same bytes serve
 * every locale and configuration. All items read from one shared file under the MD directory
 * prefix.
 */
package telrerex.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * This directory prefix is joined to each item's relative path. It must match where the resources
 * are packed, or every item here points at a missing file.
 */
private const val MD: String = "composeResources/telrerex.composeapp.generated.resources/"

/**
 * Each accessor names one record of values/strings.commonMain.cvr by its byte offset and size; the
 * record is "string|<key>|<Base64 of the UTF-8 text>". Changing a text means rewriting the file and
 * the offsets and sizes of that record and every one after it.
 */
@OptIn(InternalResourceApi::class)
internal val Res.string.address_actions_add: StringResource by lazy {
      // Each offset follows from the previous record plus one separating byte. For example, 0 + 63
      // + 1 = 64 for the next accessor, then 64 + 68 + 1 = 133 after that.
      StringResource(
    "string:address_actions_add", "address_actions_add",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 63),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.address_actions_nickname: StringResource by lazy {
      // by lazy builds the StringResource on first access and returns the same object afterwards.
      StringResource(
    "string:address_actions_nickname", "address_actions_nickname",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64, 68),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.address_actions_notifications: StringResource by lazy {
      StringResource(
    "string:address_actions_notifications", "address_actions_notifications",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133, 93),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.address_actions_open: StringResource by lazy {
      StringResource(
    "string:address_actions_open", "address_actions_open",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 227, 76),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.dialog_cancel: StringResource by lazy {
      StringResource(
    "string:dialog_cancel", "dialog_cancel",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 304, 37),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.invite_cancel: StringResource by lazy {
      StringResource(
    "string:invite_cancel", "invite_cancel",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 342, 73),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.invite_cancel_title: StringResource by lazy {
      StringResource(
    "string:invite_cancel_title", "invite_cancel_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 416, 83),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.resident_remove_confirm: StringResource by lazy {
      StringResource(
    "string:resident_remove_confirm", "resident_remove_confirm",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 500, 51),
    )
)
    }

@OptIn(InternalResourceApi::class)
internal val Res.string.resident_remove_title: StringResource by lazy {
      // The last record starts at 500 + 51 + 1 = 552 and ends at byte 552 + 81 = 633.
      StringResource(
    "string:resident_remove_title", "resident_remove_title",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 552, 81),
    )
)
    }
