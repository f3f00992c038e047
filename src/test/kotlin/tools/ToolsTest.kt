/*
 * Runs three command-line mains one after another against the shared test home and checks the data
 * they leave behind. The seeding tool must add 1710.0 in total to virtual account balances. The
 * lock-test tool must create one 500.0 expense whose real reception date comes before its date.
 * The migration must report that it has finished.
 */
package tools

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import repository.GlobalExpenseRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv

/** The three command-line mains on the test home (each opens the LOCAL database itself). */
class ToolsTest {
    /** Runs tools.<name>Kt.main as the java command line does, and returns what it printed. */
    private fun run(name: String): String {
        val out = ByteArrayOutputStream()
        val std = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        // Reflection calls the top-level main of the generated file class tools.<name>Kt. The
        // finally block restores System.out even when main throws; the error then reaches the test
        // wrapped in an InvocationTargetException.
        try { Class.forName("tools.${name}Kt").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>()) }
        finally { System.setOut(std) }
        return out.toString("UTF-8")
    }

    @Test fun seedsThenMigration() = runBlocking {
        TestEnv.start()
        val va = TestEnv.get<VirtualAccountRepository>()
        val before = va.getAll().associate { it.name to it.balance }
        val seeded = run("SeedAmountVerification")
        assertTrue(seeded, "1710.0 €" in seeded)
        // Only balances that changed are kept, so accounts the seeder leaves alone drop out. An
        // account that did not exist before counts from zero.
        val delta = va.getAll().associate { it.name to it.balance - (before[it.name] ?: 0.0) }.filterValues { it != 0.0 }
        assertEquals(1710.0, delta.values.sum(), 0.001)
        assertEquals(listOf(100.0, 250.0), listOf("Projet : Achat Tapis", "Projet : Rénovation Toit").map { delta[it] })

        assertTrue(run("SeedFnpLockTest").contains("Dépense de test créée"))
        val expense = TestEnv.get<GlobalExpenseRepository>().getAll().single { it.label.startsWith("TEST Phase K") }
        assertEquals(500.0, expense.amount, 0.001)
        assertTrue(expense.dateReceptionReelle!! < expense.date)
        assertTrue(run("MigrateEngagementHistorique").contains("=== Migration terminée ==="))
    }
}
