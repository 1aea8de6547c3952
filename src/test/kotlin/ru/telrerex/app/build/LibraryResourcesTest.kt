package ru.telrerex.app.build

import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AARs' resources reach the app under Robolectric: material3 reads its own strings at run time. */
@RunWith(RobolectricTestRunner::class)
class LibraryResourcesTest {
    @get:Rule
    val compose = createComposeRule()

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun material3ReadsItsOwnStrings() {
        compose.setContent { DatePicker(state = rememberDatePickerState()) }
        compose.onNodeWithText("Select date").assertExists()
    }
}
