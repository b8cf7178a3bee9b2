/*
 * Declares Cache, an empty class with no members or behavior.
 */
package com.caltalor.SpinnerApp.cache

class Cache
