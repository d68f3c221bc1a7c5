/*
 * Clamps ordinary reputation into -300..0, then offsets it by 200 for display.
 */
package fr.pelrinia.invillagers.patch;

public final class ReputationStartRules {
    private ReputationStartRules() {
    }

    public static int normalizeOrdinary(int value) {
        return Math.max(-300, Math.min(0, value));
    }

    public static int displayOrdinary(int reputation) {
        // Example: -500 clamps to -300, displaying -100.
        return 200 + normalizeOrdinary(reputation);
    }
}
