/*
 * Defines three tabs, each holding the display text in label.
 */
package com.ralnotro.app.ui

private enum class MemTab(val label: String) {
    TIMELINE("Timeline"), ON_THIS_DAY("On this day"), MAP("Map")
}
