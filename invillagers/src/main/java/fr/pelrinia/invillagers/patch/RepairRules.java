package fr.pelrinia.invillagers.patch;

/**
 * Pure invariants used for the infrastructure repair pass.
 */
public final class RepairRules
{
    private RepairRules()
    {
    }

    public static int transferable(int carried, int needed, int missing)
    {
        // Never more than carried, nor more than needed minus missing; carried 5, needed 8,
        // missing 6 gives 2, and negatives clamp to 0.
        return Math.min(Math.max(0, carried), Math.max(0, needed - missing));
    }

    public static int housingCapacity(int beds)
    {
        return Math.max(0, beds);
    }
}
