/*
 * Lists the three modes a search panel can take: NONE, PAGE and GLOBAL.
 */
package ui.component

enum class SearchPanelMode { NONE, PAGE, GLOBAL }
