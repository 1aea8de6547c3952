/*
 * Defines the app's two Material 3 color schemes and picks one per composition from the system
 * dark-mode setting. Each scheme maps 33 color roles to named constants of this package, the light
 * ones by plain name and the dark ones with a Dark suffix. Roles not listed keep the defaults of
 * lightColorScheme or darkColorScheme. Content wrapped in IntercomTheme reads these colors through
 * MaterialTheme.colorScheme, as TelreRexErrorMessage does for its error color.
 */
package ru.telrerex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once and shared by every composition. A role added here also needs its counterpart in
 * DarkColors, or dark mode keeps the library default for that role.
 */
private val LightColors = lightColorScheme(
    primary = BluePrimary,
    onPrimary = BlueOnPrimary,
    primaryContainer = BluePrimaryContainer,
    onPrimaryContainer = BlueOnPrimaryContainer,
    inversePrimary = BlueInversePrimary,
    secondary = BlueSecondary,
    onSecondary = BlueOnSecondary,
    secondaryContainer = BlueSecondaryContainer,
    onSecondaryContainer = BlueOnSecondaryContainer,
    tertiary = BlueTertiary,
    onTertiary = BlueOnTertiary,
    tertiaryContainer = BlueTertiaryContainer,
    onTertiaryContainer = BlueOnTertiaryContainer,
    background = BlueBackground,
    onBackground = BlueOnBackground,
    surface = BlueSurface,
    onSurface = BlueOnSurface,
    surfaceVariant = BlueSurfaceVariant,
    onSurfaceVariant = BlueOnSurfaceVariant,
    inverseSurface = BlueInverseSurface,
    inverseOnSurface = BlueInverseOnSurface,
    error = BlueError,
    onError = BlueOnError,
    errorContainer = BlueErrorContainer,
    onErrorContainer = BlueOnErrorContainer,
    outline = BlueOutline,
    outlineVariant = BlueOutlineVariant,
    scrim = BlueScrim,
    surfaceContainerLowest = BlueSurfaceContainerLowest,
    surfaceContainerLow = BlueSurfaceContainerLow,
    surfaceContainer = BlueSurfaceContainer,
    surfaceContainerHigh = BlueSurfaceContainerHigh,
    surfaceContainerHighest = BlueSurfaceContainerHighest,
)

/**
 * Lists the same roles in the same order as LightColors, so the two can be compared line by line
 * when a color changes.
 */
private val DarkColors = darkColorScheme(
    primary = BluePrimaryDark,
    onPrimary = BlueOnPrimaryDark,
    primaryContainer = BluePrimaryContainerDark,
    onPrimaryContainer = BlueOnPrimaryContainerDark,
    inversePrimary = BlueInversePrimaryDark,
    secondary = BlueSecondaryDark,
    onSecondary = BlueOnSecondaryDark,
    secondaryContainer = BlueSecondaryContainerDark,
    onSecondaryContainer = BlueOnSecondaryContainerDark,
    tertiary = BlueTertiaryDark,
    onTertiary = BlueOnTertiaryDark,
    tertiaryContainer = BlueTertiaryContainerDark,
    onTertiaryContainer = BlueOnTertiaryContainerDark,
    background = BlueBackgroundDark,
    onBackground = BlueOnBackgroundDark,
    surface = BlueSurfaceDark,
    onSurface = BlueOnSurfaceDark,
    surfaceVariant = BlueSurfaceVariantDark,
    onSurfaceVariant = BlueOnSurfaceVariantDark,
    inverseSurface = BlueInverseSurfaceDark,
    inverseOnSurface = BlueInverseOnSurfaceDark,
    error = BlueErrorDark,
    onError = BlueOnErrorDark,
    errorContainer = BlueErrorContainerDark,
    onErrorContainer = BlueOnErrorContainerDark,
    outline = BlueOutlineDark,
    outlineVariant = BlueOutlineVariantDark,
    scrim = BlueScrimDark,
    surfaceContainerLowest = BlueSurfaceContainerLowestDark,
    surfaceContainerLow = BlueSurfaceContainerLowDark,
    surfaceContainer = BlueSurfaceContainerDark,
    surfaceContainerHigh = BlueSurfaceContainerHighDark,
    surfaceContainerHighest = BlueSurfaceContainerHighestDark,
)

/** The app's Material theme: the light or dark blue scheme of Color.kt, following the system setting. */
@Composable
fun IntercomTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so the scheme swaps and the content
    // recomposes when the system setting changes. No dynamic wallpaper colors are used.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
