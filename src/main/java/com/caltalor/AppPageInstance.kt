package com.caltalor

/**
 * Holds the current page so it can be checked across files
 */
object AppPageInstance {
    /**
     * Starts as Main; one shared value that any file may reassign.
     */
    var page: AppPage = AppPage.Main
}
