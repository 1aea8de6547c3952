/*
 * Top-level Compose Color constants for a blue palette in two sets: light values first, then a
 * Dark-suffixed counterpart for each name. Each role pairs a base color with an On color meant for
 * content drawn over it. Every value is a fixed opaque ARGB literal, with no computation or shared
 * state.
 */
package ru.telrerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color(Long) reads the literal as 0xAARRGGBB, so the leading FF makes every color in this file
 * fully opaque.
 */
val BluePrimary = Color(0xFF005AC1)
val BlueOnPrimary = Color(0xFFFFFFFF)
val BluePrimaryContainer = Color(0xFFD8E2FF)
val BlueOnPrimaryContainer = Color(0xFF001A41)

val BlueSecondary = Color(0xFF535F70)
val BlueOnSecondary = Color(0xFFFFFFFF)
val BlueSecondaryContainer = Color(0xFFD7E3F8)
val BlueOnSecondaryContainer = Color(0xFF101C2B)

val BlueTertiary = Color(0xFF6B5778)
val BlueOnTertiary = Color(0xFFFFFFFF)
val BlueTertiaryContainer = Color(0xFFF2DAFF)
val BlueOnTertiaryContainer = Color(0xFF251431)

val BlueError = Color(0xFFBA1A1A)
val BlueOnError = Color(0xFFFFFFFF)
val BlueErrorContainer = Color(0xFFFFDAD6)
val BlueOnErrorContainer = Color(0xFF410002)

/**
 * In the light set the background DFE7F2 differs from the white surface, while the Dark set uses
 * 0B1016 for both.
 */
val BlueBackground = Color(0xFFDFE7F2)
val BlueOnBackground = Color(0xFF05101A)
val BlueSurface = Color(0xFFFFFFFF)
val BlueOnSurface = Color(0xFF05101A)
val BlueSurfaceVariant = Color(0xFFDFE2EB)
val BlueOnSurfaceVariant = Color(0xFF43474E)
/**
 * The light container tones darken step by step from white at Lowest to E0E7F0 at Highest; the
 * Dark ladder instead rises from 06090D to 2D333E.
 */
val BlueSurfaceContainerLowest = Color(0xFFFFFFFF)
val BlueSurfaceContainerLow = Color(0xFFF2F6FC)
val BlueSurfaceContainer = Color(0xFFECF1F9)
val BlueSurfaceContainerHigh = Color(0xFFE6ECF5)
val BlueSurfaceContainerHighest = Color(0xFFE0E7F0)

val BlueOutline = Color(0xFF74777F)
val BlueOutlineVariant = Color(0xFFC4C6D0)
val BlueScrim = Color(0xFF000000)

val BlueInverseSurface = Color(0xFF2E3135)
val BlueInverseOnSurface = Color(0xFFF0F0F7)
/**
 * Inverse primary reuses the dark primary AFC6FF, and BlueInversePrimaryDark reuses the light
 * primary 005AC1, so the two sets mirror each other.
 */
val BlueInversePrimary = Color(0xFFAFC6FF)

val BluePrimaryDark = Color(0xFFAFC6FF)
val BlueOnPrimaryDark = Color(0xFF002D6D)
val BluePrimaryContainerDark = Color(0xFF004395)
val BlueOnPrimaryContainerDark = Color(0xFFD8E2FF)

val BlueSecondaryDark = Color(0xFFBBC7DB)
val BlueOnSecondaryDark = Color(0xFF253140)
val BlueSecondaryContainerDark = Color(0xFF3B4858)
val BlueOnSecondaryContainerDark = Color(0xFFD7E3F7)

val BlueTertiaryDark = Color(0xFFD6BEE4)
val BlueOnTertiaryDark = Color(0xFF3B2948)
val BlueTertiaryContainerDark = Color(0xFF523F5F)
val BlueOnTertiaryContainerDark = Color(0xFFF2DAFF)

val BlueErrorDark = Color(0xFFFFB4AB)
val BlueOnErrorDark = Color(0xFF690005)
val BlueErrorContainerDark = Color(0xFF93000A)
val BlueOnErrorContainerDark = Color(0xFFFFDAD6)

val BlueBackgroundDark = Color(0xFF0B1016)
val BlueOnBackgroundDark = Color(0xFFE2E2E6)
val BlueSurfaceDark = Color(0xFF0B1016)
val BlueOnSurfaceDark = Color(0xFFE2E2E6)
val BlueSurfaceVariantDark = Color(0xFF44474F)
val BlueOnSurfaceVariantDark = Color(0xFFC4C6D0)
val BlueSurfaceContainerLowestDark = Color(0xFF06090D)
val BlueSurfaceContainerLowDark = Color(0xFF12171E)
val BlueSurfaceContainerDark = Color(0xFF181D26)
val BlueSurfaceContainerHighDark = Color(0xFF222832)
val BlueSurfaceContainerHighestDark = Color(0xFF2D333E)

val BlueOutlineDark = Color(0xFF8E9099)
val BlueOutlineVariantDark = Color(0xFF44474F)
val BlueScrimDark = Color(0xFF000000)

val BlueInverseSurfaceDark = Color(0xFFE2E2E6)
val BlueInverseOnSurfaceDark = Color(0xFF2F3033)
val BlueInversePrimaryDark = Color(0xFF005AC1)
