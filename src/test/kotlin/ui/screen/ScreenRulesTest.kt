/*
 * Checks the money rules behind the collections, cash register, expense and loan screens, calling
 * the repositories directly without composing any UI. Each test runs after the @Before start,
 * takes its repository from TestEnv and drives it inside runBlocking, because the repository
 * methods are suspending. Accounts come from account(), which uses getOrCreate for a PROJECT
 * virtual account under a key that differs in each test, so each test works on its own account.
 * Amounts are doubles and are compared with a 0.001 tolerance.
 */
package ui.screen

import kotlinx.coroutines.runBlocking
import model.CashMovement
import model.CashRegister
import model.GlobalExpense
import model.GlobalExpenseCategory
import model.GlobalExpensePayment
import model.Loan
import model.LoanDirection
import model.LoanRepayment
import model.LoanStatus
import model.MosqueeCollection
import model.MovementType
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import repository.CashRepository
import repository.CollectionRepository
import repository.FiscalYearRepository
import repository.GlobalExpenseRepository
import repository.LoanRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv

/** The repository rules that the Collections, CashRegisters, Expenses and Loans screens rest on. */
class ScreenRulesTest {
    /**
     * A getter rather than a stored value, so each access asks TestEnv again after start() has
     * run.
     */
    private val va get() = TestEnv.get<VirtualAccountRepository>()
    private fun account(key: String) = runBlocking { va.getOrCreate(VirtualAccountType.PROJECT, key, key) }

    @Before fun start() = TestEnv.start()

    @Test fun collectionDepositTotalsCountCashOnlyUntilDepositedAndValidationNeedsBothNames() = runBlocking {
        val repo = TestEnv.get<CollectionRepository>()
        repo.deleteAll()
        // Coins of 10 plus bills of 20 make the 30 expected below, and the card amount of 5 is not
        // counted. With only one validator name, the collection still shows as not validated.
        val id = repo.insert(MosqueeCollection(eventName = "A", date = 1L, amountCoins = 10.0, amountBills = 20.0, amountCard = 5.0, validator1 = "Ali"))
        assertEquals(30.0, repo.sumToDeposit(), 0.001)
        assertEquals(listOf(id), repo.getNotValidated().map { it.id })
        // Once the collection is deposited it no longer counts toward the sum, which falls back to
        // 0.
        repo.markDeposited(id, 2L, null)
        assertEquals(0.0, repo.sumToDeposit(), 0.001)
    }

    @Test fun cashBalanceAddsBudgetAndReturnedBudgetNeverGoesBelowZero() = runBlocking {
        val repo = TestEnv.get<CashRepository>()
        val acc = account("RULE_CASH")
        val id = repo.insertRegister(CashRegister(poleName = "R", initialBalance = 50.0))
        repo.allocateBudget(id, 100.0, acc.id)
        repo.insertMovement(CashMovement(cashRegisterId = id, date = 1L, type = MovementType.EXPENSE, label = "x", amount = 30.0))
        // The initial 50 plus the 100 allocated, minus the 30 expense, gives 120.
        assertEquals(120.0, repo.computeBalance(id), 0.001)
        // Returning 150 against only 100 allocated leaves the allocated budget at 0 rather than
        // -50. It also leaves no budget sources.
        repo.returnBudget(id, listOf(acc.id to 150.0))
        assertEquals(0.0, repo.getRegisterById(id)!!.allocatedBudget, 0.001)
        assertTrue(repo.getBudgetSources(id).isEmpty())
    }

    @Test fun expensePaymentsAreCappedAndLockedYearsRefused() = runBlocking {
        val repo = TestEnv.get<GlobalExpenseRepository>()
        val acc = account("RULE_EXP")
        // The whole expense of 100 is assigned to one account, with a share of 1.0.
        val id = repo.insert(GlobalExpense(label = "E", amount = 100.0, date = System.currentTimeMillis(), category = GlobalExpenseCategory.OTHER), listOf(acc.id to 1.0), false)
        repo.addPayment(GlobalExpensePayment(expenseId = id, virtualAccountId = acc.id, amount = 60.0, date = System.currentTimeMillis()))
        // The 60 already paid plus 41 would exceed the 100 owed, so the repository refuses the
        // payment with IllegalArgumentException.
        assertTrue(runCatching { repo.addPayment(GlobalExpensePayment(expenseId = id, virtualAccountId = acc.id, amount = 41.0, date = System.currentTimeMillis())) }
            .exceptionOrNull() is IllegalArgumentException)
        // Closing and then locking a year makes any payment dated inside that year fail with
        // IllegalStateException, whatever its amount.
        TestEnv.get<FiscalYearRepository>().run { closeYear(1998, 1L, 0.0); lockYear(1998) }
        val locked = java.util.Calendar.getInstance().apply { set(1998, 5, 1) }.timeInMillis
        assertTrue(runCatching { repo.addPayment(GlobalExpensePayment(expenseId = id, virtualAccountId = acc.id, amount = 1.0, date = locked)) }
            .exceptionOrNull() is IllegalStateException)
        // Neither refused payment was stored, so only the first 60 remains.
        assertEquals(listOf(60.0), repo.getPayments(id).map { it.amount })
    }

    @Test fun loanTurnsRepaidWhenFullyRepaidAndActiveAgainWhenARepaymentGoes() = runBlocking {
        val repo = TestEnv.get<LoanRepository>()
        val acc = account("RULE_LOAN")
        val before = va.getBalance(acc.id)
        // The outgoing loan takes its full 300 off the account balance, as the next line checks.
        val id = repo.insert(Loan(direction = LoanDirection.OUTGOING, personName = "P", amount = 300.0, startDate = 1L, maxDueDate = 2L), listOf(acc.id to 100.0))
        assertEquals(before - 300.0, va.getBalance(acc.id), 0.001)
        repo.insertRepayment(LoanRepayment(loanId = id, amount = 100.0, date = 3L, virtualAccountId = acc.id))
        // Repayments of 100 and 200 cover the 300 in full, so the loan turns REPAID and the
        // account returns to its starting balance.
        val last = repo.insertRepayment(LoanRepayment(loanId = id, amount = 200.0, date = 4L, virtualAccountId = acc.id))
        assertEquals(LoanStatus.REPAID, repo.getById(id)!!.status)
        assertEquals(before, va.getBalance(acc.id), 0.001)
        // Removing the last repayment leaves only 100 of the 300 repaid, so the status goes back
        // to ACTIVE.
        repo.deleteRepayment(last)
        assertEquals(LoanStatus.ACTIVE, repo.getById(id)!!.status)
    }
}
