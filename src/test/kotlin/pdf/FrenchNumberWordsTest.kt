/*
 * Checks French amount spelling: cent and vingt take an s only when multiplied and ending the
 * number, and a following millions, a noun, keeps it.
 */
package pdf

import org.junit.Assert.assertEquals
import org.junit.Test

class FrenchNumberWordsTest {
    @Test fun centAndVingtTakeTheirSOnlyAtTheEndOfTheNumber() {
        assertEquals("deux cents euros", amountToWords(200.0))
        assertEquals("deux cent mille euros", amountToWords(200_000.0))
        assertEquals("quatre-vingt mille quatre-vingts euros", amountToWords(80_080.0))
        assertEquals("trois mille euros", amountToWords(3_000.0))
        assertEquals("deux cents millions euros", amountToWords(200_000_000.0))
        assertEquals("soixante et onze euros et un centime", amountToWords(71.01))
    }
}
