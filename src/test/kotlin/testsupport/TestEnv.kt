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
        Files.createTempDirectory("amanah-test").toString().also { System.setProperty("user.home", it) }
    }

    @Synchronized
    fun start() {
        home
        if (GlobalContext.getOrNull() == null) {
            DatabaseFactory.init(DbMode.LOCAL)
            startKoin { modules(appModule) }
        }
    }

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()
}
