/*
 * Checks that InvoiceFieldExtractor reads amounts whole, including decimal commas and
 * space-separated thousands, and never takes a dotted date for an amount.
 */
package service

import org.junit.Assert.assertEquals
import org.junit.Test

class InvoiceFieldExtractorTest {
    private fun amount(text: String) = InvoiceFieldExtractor.extract(text).amount

    @Test fun amountsAreReadWholeAndDatesAreNoAmounts() {
        assertEquals(1234.56, amount("Total TTC 1234,56")!!, 0.001)
        assertEquals(12345.0, amount("Net à payer : 12345,00 €")!!, 0.001)
        assertEquals(1234.56, amount("Total 1 234,56")!!, 0.001)
        assertEquals(8.5, amount("Facture du 05.03.2024\nTotal TTC 8,50")!!, 0.001)
        // The only number here is a date, so no amount is found.
        assertEquals(null, amount("Émise le 05.03.2024"))
    }
}
