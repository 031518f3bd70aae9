// Stand-in for the maker's licence service that checks unlock codes (a server; not rebuilt here).
// It has no codes, so it refuses every code.
package com.gallatra.licence;

public class UnlockCodeService {
    /** Whether code unlocks productId; this stand-in knows no code. */
    public static boolean isValidCode(String productId, String code) {
        return false;
    }
}
