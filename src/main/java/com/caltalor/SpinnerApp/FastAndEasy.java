/*
 * Integer codes 1, 2, 3, 24 and 5 under fixed names. IndiRef is 24, so the values do not form a
 * contiguous range.
 */
package com.caltalor.SpinnerApp;

public class FastAndEasy {
    final public static int OneTable = 1;
    final public static int TwoTables = 2;
    final public static int Indi = 3;
    final public static int IndiRef = 24;
    final public static int Ref = 5;
}
