/*
 * Shows up to ten typed characters of a national number through the mask (###) ###-##-##, while
 * the stored text keeps the raw characters. filter builds the masked string and returns it with an
 * OffsetMapping. The mapping converts cursor and selection positions between the raw and masked
 * text by counting the mask separators in front of a position.
 */
package ru.telrerex.app.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class RuPhoneVisualTransformation : VisualTransformation {
    private val mask = "(###) ###-##-##"

    override fun filter(text: AnnotatedString): TransformedText {
        var out = ""
        // Не более 10 символов: длина национального номера
        val onlyDigits = if (text.text.length >= 10) text.text.substring(0..9) else text.text

        var maskIndex = 0
        // Separators are written only when a digit follows them, so 123 shows as (123 and 1234
        // shows as (123) 4.
        for (i in onlyDigits.indices) {
            val digit = onlyDigits[i]
            while (maskIndex < mask.length && mask[maskIndex] != '#') {
                out += mask[maskIndex]
                maskIndex++
            }
            out += digit
            maskIndex++
        }

        return TransformedText(AnnotatedString(out), object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                if (offset == 0) return 0
                var maskPos = 0
                var inserted = 0
                // Проходим маску, пока не покроем offset символов плюс вставленные разделители
                while (maskPos < offset + inserted && maskPos < mask.length) {
                    if (mask[maskPos] != '#') {
                        inserted++
                    }
                    maskPos++
                }
                // A cursor past the tenth digit stays at the end of the shown text.
                return (offset + inserted).coerceAtMost(out.length)
            }

            // Counts the separators among the first offset mask characters and subtracts them:
            // transformed position 7 in (123) 4 skips (, ) and the space, giving raw position 4.
            override fun transformedToOriginal(offset: Int): Int {
                if (offset == 0) return 0
                var separators = 0
                for (i in 0 until offset.coerceAtMost(mask.length)) {
                    if (mask[i] != '#') {
                        separators++
                    }
                }
                return offset - separators
            }
        })
    }
}
