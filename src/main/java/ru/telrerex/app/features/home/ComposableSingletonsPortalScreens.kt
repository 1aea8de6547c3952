/*
 * Builds each slot value once, as a property of a single object, so every read returns the same
 * lambda instance and a screen can pass it to a slot without creating a new lambda on each
 * recomposition. Every lambda draws fixed content only: a Text with a literal string, a Material
 * rounded icon, or a short row of both. None reads state or takes parameters. The receiver type
 * decides where a value fits: RowScope ones go into Row-based slots such as button content,
 * LazyItemScope ones into lazy list items, and plain ones into title, label, placeholder or icon
 * slots.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.telrerex.app.ui.components.TelreRexEmptyState
import ru.telrerex.app.ui.components.TelreRexLoadingState

// Shared static composable content used by the portal screens.
internal object ComposableSingletonsPortalScreens {
    /**
     * The lambda holds nothing but the icon, so this content description is the only text
     * accessibility services can read for it.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, contentDescription = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0430\u0434\u0440\u0435\u0441\u0430")
    }

    /**
     * Shows the same literal string as addressNameLabel, but the two are separate values, so
     * editing one leaves the other unchanged.
     */
    internal val addressNameTitle: @Composable () -> Unit = {
        Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0430\u0434\u0440\u0435\u0441\u0430")
    }

    internal val addressNotificationsTitle: @Composable () -> Unit = {
        Text("\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f")
    }

    /**
     * The RowScope receiver lets this be passed straight to a button's content slot, which lays
     * its children out in a Row.
     */
    internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
    }

    /**
     * Its text is identical to cancelButtonLabel and `lambda$_403726113`. All three are
     * independent copies, so a wording change must be made in each.
     */
    internal val notificationsCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val addressNameLabel: @Composable () -> Unit = {
        Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0430\u0434\u0440\u0435\u0441\u0430")
    }

    /**
     * Placeholder content for a text field; the string is a fixed literal and is not localised
     * through resources here.
     */
    internal val addressNamePlaceholder: @Composable () -> Unit = {
        Text("\u0414\u043e\u043c, \u041e\u0444\u0438\u0441, \u0420\u043e\u0434\u0438\u0442\u0435\u043b\u0438\u2026")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val addAddressTitle: @Composable () -> Unit = {
        Text("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0430\u0434\u0440\u0435\u0441")
    }

    internal val catalogRetryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
    }

    internal val apartmentLabel: @Composable () -> Unit = {
        Text("\u041a\u0432\u0430\u0440\u0442\u0438\u0440\u0430 / \u043f\u043e\u043c\u0435\u0449\u0435\u043d\u0438\u0435")
    }

    internal val commentLabel: @Composable () -> Unit = {
        Text("\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439")
    }

    /**
     * Being a LazyItemScope lambda, it can be handed directly to a lazy list item call and renders
     * a single Text entry.
     */
    internal val `lambda$_1344016991`: @Composable LazyItemScope.() -> Unit = {
        Text("\u0414\u043e\u0431\u0430\u0432\u044c\u0442\u0435 \u0434\u0432\u0435\u0440\u044c \u043d\u0430 \u0440\u0430\u0431\u043e\u0447\u0438\u0439 \u0441\u0442\u043e\u043b. \u0412\u0438\u0434\u0436\u0435\u0442 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u0435\u0451 \u0432 \u0444\u043e\u043d\u0435 \u043f\u043e\u0441\u043b\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0432\u0445\u043e\u0434\u0430 \u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430.")
    }

    /**
     * Calls TelreRexLoadingState with no arguments, so this list item looks however that component
     * looks when called without arguments.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        TelreRexLoadingState()
    }

    /**
     * Passes a literal string first, then a modifier that fills the item's width and fixes its
     * height at 160 dp, so the item takes that height whatever its content measures.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        TelreRexEmptyState(
            "\u041d\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d\u043d\u044b\u0445 \u0434\u043e\u043c\u043e\u0444\u043e\u043d\u043e\u0432 \u0434\u043b\u044f \u0432\u0438\u0434\u0436\u0435\u0442\u0430",
            Modifier.fillMaxWidth().height(160.dp)
        )
    }

    /**
     * A null content description marks the icon as decorative, which leaves the Text beside it as
     * the spoken label. The 8 dp spacer keeps icon and text apart inside the Row.
     */
    internal val widgetButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Widgets, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432\u0438\u0434\u0436\u0435\u0442")
    }

    internal val `lambda$_1232522219`: @Composable RowScope.() -> Unit = {
        Text("\u041a\u0430\u043a \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432\u0438\u0434\u0436\u0435\u0442 \u0432\u0440\u0443\u0447\u043d\u0443\u044e")
    }

    internal val `lambda$_750322642`: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u043d\u044f\u0442\u043d\u043e")
    }

    internal val `lambda$_319477881`: @Composable () -> Unit = {
        Text("\u0412\u0438\u0434\u0436\u0435\u0442 \u043d\u0430 \u0440\u0430\u0431\u043e\u0447\u0435\u043c \u0441\u0442\u043e\u043b\u0435")
    }

    /**
     * A long literal. Text wraps it over several lines by default, since no maxLines or softWrap
     * override is set.
     */
    internal val `lambda$760064166`: @Composable () -> Unit = {
        Text("\u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e \u043d\u0430 \u0440\u0430\u0431\u043e\u0447\u0435\u043c \u0441\u0442\u043e\u043b\u0435 \u0438 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0432\u0438\u0434\u0436\u0435\u0442\u043e\u0432. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u00ab\u041f\u0435\u0440\u0438\u0441\u043a\u043e\u043f GO\u00bb \u2192 \u00ab\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u0432\u0435\u0440\u044c\u00bb, \u0437\u0430\u0442\u0435\u043c \u0443\u043a\u0430\u0436\u0438\u0442\u0435 \u043d\u0443\u0436\u043d\u044b\u0439 \u0434\u043e\u043c\u043e\u0444\u043e\u043d \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u0432\u0438\u0434\u0436\u0435\u0442\u0430.")
    }

    internal val `lambda$_403726113`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    internal val `lambda$_373204060`: @Composable () -> Unit = {
        Text("\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f")
    }

    /**
     * This description is read for the icon because the lambda contains no other text.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    /**
     * Uses a RowScope receiver, so it fits a Row-based slot rather than a plain () -> Unit one.
     */
    internal val unviewedEventBadge: @Composable RowScope.() -> Unit = {
        Text("\u041d\u043e\u0432\u043e\u0435")
    }

    internal val loadOlderButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0435\u0449\u0451")
    }

    internal val messagePlaceholder: @Composable () -> Unit = {
        Text("\u0412\u0430\u0448\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435")
    }

    /**
     * The description gives the icon a spoken label when it is shown without text.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Send, contentDescription = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c")
    }

    /**
     * A plain () -> Unit lambda matches slots such as Tab's text parameter.
     */
    internal val chargesTabLabel: @Composable () -> Unit = {
        Text("\u041d\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u044f")
    }

    internal val paymentsTabLabel: @Composable () -> Unit = {
        Text("\u041f\u043b\u0430\u0442\u0435\u0436\u0438")
    }

    internal val unpublishedDocumentLabel: @Composable () -> Unit = {
        Text("\u0414\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u0433\u043e\u0442\u043e\u0432\u0438\u0442\u0441\u044f \u043a \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u0438")
    }

    /**
     * A null content description makes accessibility services skip this icon.
     */
    internal val openDocumentIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.OpenInNew, contentDescription = null)
    }
}
