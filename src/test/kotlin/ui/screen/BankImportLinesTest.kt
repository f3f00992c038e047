/*
 * Exercises processLine and resolvePointableLineIds without the UI. Each row pairs a parsed bank
 * transaction dated 3 June 2030 with a chosen action and field inputs. processLine creates a
 * record or links an existing one, returning its type and id, or null for an ignored line. The
 * second test checks that the bank journal line of a created service can be pointed only once.
 */
package ui.screen

import java.util.Calendar
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import model.BankAccount
import model.Donation
import model.DonationCategory
import model.LineAction
import model.PaymentMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import repository.AccountingRepository
import repository.BankAccountRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.GoodsSaleRepository
import repository.LoanRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import service.ParsedBankTransaction
import testsupport.TestEnv

class BankImportLinesTest {
    /**
     * clear() zeroes the time fields, so the date is local midnight and compares equal when read
     * back from records.
     */
    private val date = Calendar.getInstance().apply { clear(); set(2030, Calendar.JUNE, 3) }.timeInMillis
    private val batchId = 9001

    /**
     * setup runs on the row after the action is set and fills inputs such as text1 or
     * quantityInput.
     */
    private fun row(action: LineAction, amount: Double, label: String, setup: LineRowState.() -> Unit = {}) =
        LineRowState(ParsedBankTransaction(date, amount, label)).apply { this.action = action; setup() }

    /**
     * Koin resolves every repository and service argument by type inference from processLine's
     * parameters.
     */
    private suspend fun process(row: LineRowState) = processLine(
        row, batchId, TestEnv.get(), TestEnv.get(), TestEnv.get(), TestEnv.get(), TestEnv.get(), TestEnv.get(),
        TestEnv.get(), TestEnv.get(), TestEnv.get(), TestEnv.get(), TestEnv.get(),
    )

    @Test fun eachActionCreatesOrLinksItsRecordAsDepositedOnTheStatementDate() = runBlocking<Unit> {
        TestEnv.start()
        val cotisation = process(row(LineAction.CREATE_COTISATION, 30.0, "VIR ADHESION") { text1 = "Sara"; text2 = "Ben" })!!
        assertEquals("COTISATION", cotisation.first)
        // The cotisation takes its period from the year of the statement date. It keeps that date
        // as its deposit date and records the batch id.
        TestEnv.get<CotisationRepository>().getAll().single { it.id == cotisation.second }.let {
            assertEquals("2030", it.period); assertEquals(date, it.bankDepositDate); assertEquals(batchId, it.importBatchId)
        }
        val service = process(row(LineAction.CREATE_SERVICE, 45.0, "COURS ARABE") { text1 = "Durand" })!!
        assertEquals("Durand", TestEnv.get<ServiceRepository>().getAll().single { it.id == service.second }.clientName)
        val goods = process(row(LineAction.CREATE_GOODS, 20.0, "VENTE LIVRES") { quantityInput = "4" })!!
        TestEnv.get<GoodsSaleRepository>().getAll().single { it.id == goods.second }.let {
            // A sale of 20.0 with quantity 4 gives a unit price of 20 / 4 = 5.0, and the line
            // label becomes the item name.
            assertEquals("GOODS_SALE", goods.first); assertEquals(5.0, it.unitPrice, 0.001); assertEquals("VENTE LIVRES", it.itemName)
        }
        val revenu = process(row(LineAction.CREATE_REVENUS_DIVERS, 12.0, "INTERETS"))!!
        assertEquals(12.0, TestEnv.get<RevenusDiversRepository>().getAll().single { it.id == revenu.second }.amount, 0.001)
        val collection = process(row(LineAction.CREATE_COLLECTION, 80.0, "REMISE CB") { amountInput = "75" })!!
        // The amount input 75 is stored as the card amount, not the line's 80.0.
        assertEquals(75.0, TestEnv.get<CollectionRepository>().getAll().single { it.id == collection.second }.amountCard, 0.001)
        val loan = process(row(LineAction.CREATE_LOAN_IN, 500.0, "QARD HASSAN") { text1 = "M. Ali" })!!
        assertEquals("LOAN_IN" to "M. Ali", loan.first to TestEnv.get<LoanRepository>().getAll().single { it.id == loan.second }.personName)

        val donations = TestEnv.get<DonationRepository>()
        val cashDonation = donations.insert(Donation(amount = 50.0, date = date, paymentMethod = PaymentMethod.CHECK, category = DonationCategory.GENERAL, isAnonymous = true))
        // Linking returns the existing donation's id unchanged and sets its deposit date to the
        // statement date.
        assertEquals("DONATION" to cashDonation, process(row(LineAction.LINK_DONATION, 50.0, "REMISE CHEQUE") { linkedId = cashDonation }))
        assertEquals(date, donations.getAll().single { it.id == cashDonation }.bankDepositDate)

        assertNull(process(row(LineAction.IGNORE, 3.0, "FRAIS")))
        // An expense link row with no linkedId set is expected to fail with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { process(row(LineAction.LINK_EXPENSE, -9.0, "PRLV")) }
    }

    @Test fun theBankLineOfAnImportedRecordIsPointableOnce() = runBlocking<Unit> {
        TestEnv.start()
        val accounts = TestEnv.get<BankAccountRepository>()
        val accounting = TestEnv.get<AccountingRepository>()
        // The new account is made the default, so the service's bank line uses its PCG number, as
        // the assertion below checks.
        val bank = accounts.insert(BankAccount(name = "Banque Pointage", pcgNumber = "")).also { accounts.setDefault(it) }
        val (type, id) = process(row(LineAction.CREATE_SERVICE, 60.0, "COURS CORAN") { text1 = "Martin" })!!
        val ids = resolvePointableLineIds(type, id, accounting, TestEnv.get(), TestEnv.get())
        assertEquals(listOf(accounts.getById(bank)!!.pcgNumber), accounting.getLinesByPieceRef("SERVICE:$id").filter { it.id in ids }.map { it.accountNumber })
        // Once pointed on the statement date, the same lines are no longer returned.
        accounting.markLinesPointed(ids, date)
        assertEquals(emptyList<Int>(), resolvePointableLineIds(type, id, accounting, TestEnv.get(), TestEnv.get()))
    }
}
