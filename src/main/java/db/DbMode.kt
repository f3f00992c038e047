/*
 * Declares a closed set of three database modes: LOCAL, SERVER and CLIENT.
 */
package db

enum class DbMode { LOCAL, SERVER, CLIENT }
