/*
 * Pins RussianPhoneNumber's rules. Input is reduced to ten national digits with a leading +7 or 8
 * dropped. Parsing returns null for short or non-Russian numbers. The "+7 (…)" mask is built only
 * for ten digits. The field's visual transformation clips extra digits.
 */
package ru.telrerex.app.utils

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RussianPhoneNumberTest {
    @Test
    fun inputKeepsTenNationalDigitsAndDropsTheDialingPrefix() {
        assertEquals("9001234567", RussianPhoneNumber.nationalDigitsFromInput("+7 (900) 123-45-67"))
        assertEquals("9001234567", RussianPhoneNumber.nationalDigitsFromInput("89001234567"))
        // A foreign country code gives an empty string rather than null.
        assertEquals("", RussianPhoneNumber.nationalDigitsFromInput("+380501234567"))
    }

    @Test
    fun parsingRefusesWhatIsNotARussianNumber() {
        assertEquals("9001234567", RussianPhoneNumber.parseNationalDigits("8 900 123 45 67"))
        assertNull(RussianPhoneNumber.parseNationalDigits("900123456"))
        assertNull(RussianPhoneNumber.parseNationalDigits("+19001234567"))
    }

    @Test
    fun formatsTheMaskOnlyForTenDigits() {
        assertEquals("+7 (900) 123-45-67", RussianPhoneNumber.format("9001234567"))
        // With fewer than ten digits no brackets or dashes are added.
        assertEquals("+7 900", RussianPhoneNumber.format("900"))
        assertEquals("+79001234567", RussianPhoneNumber.toE164("9001234567"))
    }

    @Test
    fun theFieldMaskKeepsACursorPastTheTenthDigitInsideTheShownText() {
        val shown = RuPhoneVisualTransformation().filter(AnnotatedString("900123456789"))
        assertEquals("(900) 123-45-67", shown.text.text)
        // Original offset 12 lies past two surplus digits; it maps to 15, the end of the
        // 15-character shown text, so the cursor stays inside it.
        assertEquals(15, shown.offsetMapping.originalToTransformed(12))
    }
}
