/*
 * Possible row states; each new ImportRow starts as VALID by default.
 */
package model

enum class ImportRowStatus {
    VALID, ERROR, DUPLICATE, IGNORED
}
