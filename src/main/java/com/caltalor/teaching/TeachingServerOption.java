/*
 * Maps between integer teaching version codes and option constants, where code n corresponds to
 * V(n+1).
 */
package com.caltalor.teaching;

public enum TeachingServerOption {
    V1, V2, V3, V4, V5, V6, V7;

    public static TeachingServerOption from(int version) {
        switch (version) {
            // Any unmapped code, such as -1 or 9, falls back to V7, as does 6.
            default: return TeachingServerOption.V7;
            case 0: return TeachingServerOption.V1;
            case 1: return TeachingServerOption.V2;
            case 2: return TeachingServerOption.V3;
            case 3: return TeachingServerOption.V4;
            case 4: return TeachingServerOption.V5;
            case 5: return TeachingServerOption.V6;
            case 6: return TeachingServerOption.V7;
        }
    }

    /**
     * Inverse of from: V1 gives 0 through V6 giving 5, and V7 gives 6, so from(to(x)) returns x
     * for every constant.
     */
    public static int to(TeachingServerOption version) {
        switch (version) {
            case V1: return 0;
            case V2: return 1;
            case V3: return 2;
            case V4: return 3;
            case V5: return 4;
            case V6: return 5;
            default: return 6;
        }
    }
}
