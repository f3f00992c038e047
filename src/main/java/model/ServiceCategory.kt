/*
 * Lists the service categories, each with a French display label; OTHER is ServiceItem's default.
 */
package model

enum class ServiceCategory(val label: String) {
    TEACHING("Cours / Enseignement"),
    FUNERAL("Pompes funèbres"),
    EVENTS("Événements"),
    OTHER("Autre")
}
