/*
 * Declares an empty round controller class with no members or behavior.
 */
package com.caltalor.SpinnerApp.game

class RoundController()
