/*
 * Stateless rules for task priority, task retention, supply targets, retry timing and crew sizing.
 */
package fr.pelrinia.invillagers.patch;

public final class VillageDecisionRules {
    private VillageDecisionRules() {
    }

    public static int priority(
            boolean complete, boolean workplace, boolean raw, boolean materialsReady, boolean home) {
        if (complete) return 0;
        if (materialsReady && home) return 1;
        // Lower numbers rank first, and complete outranks every other flag.
        return workplace ? 2 : raw ? 3 : 4;
    }

    public static boolean keepTask(
            long now, long assigned, boolean hasAssignment, boolean currentTask) {
        // Keeps a task assigned within the last 120 units but not in the future.
        return hasAssignment && !currentTask && now >= assigned
                && now - assigned <= 120L;
    }

    public static int supplyTarget(int demand, int available) {
        // Available is clamped to 0..256 but never below demand; demand 300 yields 300.
        return Math.max(demand, Math.min(256, Math.max(0, available)));
    }

    public static boolean retry(long now, long required) {
        return now >= required;
    }

    public static int crewLimit(int availableWorkers, int constructionNeed) {
        // Ceiling division with a floor of 1: 10 workers, need 4, gives 3.
        return Math.max(1, (Math.max(0, availableWorkers)
                + Math.max(1, constructionNeed) - 1) / Math.max(1, constructionNeed));
    }
}
