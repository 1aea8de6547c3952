/*
 * Identity predicate used to test the first-frame-rendered flag.
 */
package ru.telrerex.app.features.home

internal suspend fun Boolean.isRendered(): Boolean = this
