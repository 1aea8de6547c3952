/*
 * Turns free-form phone input into the ten-digit Russian national number and builds +7 forms from
 * it. nationalDigitsFromInput is lenient and suits text still being typed. parseNationalDigits is
 * strict and returns null unless the input holds exactly one such number. toE164 and format build
 * output from the ten digits.
 */
package ru.telrerex.app.utils

object RussianPhoneNumber {
    const val CountryPrefix = "+7"
    const val NationalNumberLength = 10

    fun nationalDigitsFromInput(value: String): String {
        val digits = value.filter(Char::isDigit)
        // A plus sign followed by another country code clears the input. A leading +7, or eleven
        // or more digits starting with 7 or 8, drops the first digit: 8 912 345 67 89 gives
        // 9123456789.
        val withoutDialingPrefix =
            if (value.trimStart().startsWith("+") && !value.trimStart().startsWith(CountryPrefix)) {
                ""
            } else if (
                value.trimStart().startsWith(CountryPrefix) ||
                digits.length > NationalNumberLength && digits.firstOrNull() in setOf('7', '8')
            ) {
                digits.drop(1)
            } else {
                digits
            }
        return withoutDialingPrefix.take(NationalNumberLength)
    }

    fun parseNationalDigits(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.startsWith("+") && !trimmed.startsWith(CountryPrefix)) {
            return null
        }
        val digits = trimmed.filter(Char::isDigit)
        val national = when {
            digits.length == NationalNumberLength -> digits
            digits.length == NationalNumberLength + 1 && digits.first() in setOf('7', '8') -> digits.drop(1)
            else -> return null
        }
        return national.takeIf(::isSupported)
    }

    fun isSupported(nationalDigits: String): Boolean =
        nationalDigits.length == NationalNumberLength && nationalDigits.all(Char::isDigit)

    fun toE164(nationalDigits: String): String = "$CountryPrefix$nationalDigits"

    fun format(nationalDigits: String): String {
        // Anything other than ten digits is shown unformatted after +7 and a space.
        if (!isSupported(nationalDigits)) return "$CountryPrefix $nationalDigits"
        val area = nationalDigits.take(3)
        val middle = nationalDigits.substring(3, 6)
        val firstPair = nationalDigits.substring(6, 8)
        val lastPair = nationalDigits.takeLast(2)
        return "$CountryPrefix ($area) $middle-$firstPair-$lastPair"
    }
}
