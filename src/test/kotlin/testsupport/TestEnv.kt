/*
 * Gives every test one shared environment. Reading the lazy home starts the hang watchdog and
 * points user.home at a new temporary folder. start reads home before it opens the database and
 * Koin, so the database, settings and files all land under that folder. Callers after the first
 * find Koin already running and skip the setup.
 */
package testsupport

import db.DatabaseFactory
import db.DbMode
import di.appModule
import java.nio.file.Files
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/**
 * One fresh home per test JVM: ~/.amanah-compta (database, settings) and ~/Amanah Compta (files) land in
 * a temporary folder. [start] opens the LOCAL database and Koin with the program's module, once.
 */
object TestEnv {
    val home: String by lazy {
        watchdog()
        Files.createTempDirectory("amanah-test").toString().also { System.setProperty("user.home", it) }
    }

    @Synchronized
    fun start() {
        home
        // GlobalContext is null only before the first start, so the LOCAL database and the
        // program's module are set up once per JVM.
        if (GlobalContext.getOrNull() == null) {
            DatabaseFactory.init(DbMode.LOCAL)
            startKoin { modules(appModule) }
        }
    }

    /** A test JVM still running after 8 minutes is hung: print its threads and halt (Surefire's fork timeout does not stop it). */
    private fun watchdog() = Thread {
        Thread.sleep(480_000)
        Thread.getAllStackTraces().forEach { (t, st) -> System.err.println("$t\n  " + st.joinToString("\n  ")) }
        Runtime.getRuntime().halt(3)
    }.apply { isDaemon = true }.start()

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()
}
