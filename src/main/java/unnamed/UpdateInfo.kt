/*
 * Two strings kept together, compared by value as a data class.
 */
package unnamed

data class UpdateInfo(val latestVersion: String, val downloadUrl: String)
