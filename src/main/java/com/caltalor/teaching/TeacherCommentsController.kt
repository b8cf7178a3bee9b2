/*
 * Holds four mutable flags for showing teacher comments; clear() resets all four to false, the
 * same as the constructor defaults.
 */
package com.caltalor.teaching

data class TeacherCommentsController(
    var shownDialogOnce: Boolean = false,
    var showTeachersLead: Boolean = false,
    var showTeachersComments: Boolean = false,
    var shouldShowLeadButtons: Boolean = false) {

    fun clear() {
        shownDialogOnce = false
        showTeachersLead = false
        showTeachersComments = false
        shouldShowLeadButtons = false
    }
}
