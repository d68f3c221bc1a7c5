/*
 * Chooses a two-cell bed position on a room grid without cutting any walkable cell off from a
 * door. Cells are stored row by row in flat arrays of a given width. For each open door cell it
 * flood-fills the open cells reachable from it, then tries candidate foot cells with an adjacent
 * head cell and keeps the first pair whose removal loses only those two cells while the foot still
 * borders reachable space.
 */
package fr.pelrinia.invillagers.patch;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Optional;
import java.util.function.IntPredicate;

public final class ExtraBedPlanner {
    private ExtraBedPlanner() {}
    public record Placement(int foot, int head) {}

    /**
     * Returns left, right, previous row and next row in that order, with -1 off the grid; with
     * width 4 and 12 cells, index 4 gives {-1, 5, 0, 8}.
     */
    private static int[] neighbours(int index, int width, int cells) {
        int x = index % width;
        return new int[] { x > 0 ? index - 1 : -1, x < width - 1 ? index + 1 : -1,
                index >= width ? index - width : -1, index + width < cells ? index + width : -1 };
    }

    /**
     * Breadth-first fill over open cells in which ignoredA and ignoredB act as walls; a blocked or
     * negative start gives an empty set.
     */
    private static BitSet reach(boolean[] open, int width, int start, int ignoredA, int ignoredB) {
        BitSet result = new BitSet(open.length);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        if (start < 0 || start == ignoredA || start == ignoredB || !open[start]) return result;
        result.set(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            for (int next : neighbours(queue.removeFirst(), width, open.length))
                if (next >= 0 && next != ignoredA && next != ignoredB && open[next] && !result.get(next)) {
                    result.set(next); queue.add(next);
                }
        }
        return result;
    }

    public static Optional<Placement> choose(int width, boolean[] open, boolean[] candidates, boolean[] door) {
        return choose(width, open, candidates, door, index -> true);
    }
    public static Optional<Placement> choose(int width, boolean[] open, boolean[] candidates, boolean[] door,
                                      IntPredicate allow) {
        if (width < 3 || open.length % width != 0 || candidates.length != open.length || door.length != open.length)
            throw new IllegalArgumentException("Invalid room grid");
        for (int entrance = 0; entrance < open.length; entrance++) {
            if (!door[entrance] || !open[entrance]) continue;
            BitSet base = reach(open, width, entrance, -1, -1);
            // A door that reaches fewer than 6 cells is skipped.
            if (base.cardinality() < 6) continue;
            for (int foot = base.nextSetBit(0); foot >= 0; foot = base.nextSetBit(foot + 1)) {
                if (!candidates[foot] || !allow.test(foot) || nearDoor(foot, width, door)) continue;
                for (int head : neighbours(foot, width, open.length)) {
                    if (head < 0 || !base.get(head) || !candidates[head] || !allow.test(head) || nearDoor(head, width, door)) continue;
                    BitSet after = reach(open, width, entrance, foot, head);
                    boolean stillConnected = false;
                    for (int n : neighbours(foot, width, open.length))
                        stillConnected |= n >= 0 && n != head && after.get(n);
                    // Cardinality checks that only the two bed cells were lost: with 10 reachable
                    // cells before, exactly 8 must remain, so no cell behind the bed was cut off.
                    if (after.cardinality() == base.cardinality() - 2 && stillConnected) return Optional.of(new Placement(foot, head));
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<Placement> chooseReusable(int width, boolean[] open, boolean[] candidates, boolean[] door,
                                              IntPredicate allow) {
        return choose(width, open, candidates, door, allow)
                // Fall back to ignoring the filter when every allowed spot is taken.
                .or(() -> choose(width, open, candidates, door));
    }

    /**
     * True when the cell itself or any of its four neighbours is a door, which keeps beds out of
     * doorways.
     */
    private static boolean nearDoor(int index, int width, boolean[] door) {
        if (door[index]) return true;
        for (int n : neighbours(index, width, door.length)) if (n >= 0 && door[n]) return true;
        return false;
    }
}
