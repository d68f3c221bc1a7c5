/*
 * Filters candidate positions down to bed foot halves whose partner is a head half of the same
 * bed. Every block lookup goes through a caller-supplied View, so the rule needs no concrete world
 * type.
 */
package fr.pelrinia.invillagers.patch;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

public final class BedPairRules {
   private BedPairRules() {
   }

   // Returns the foot positions whose head half belongs to the same bed, or empty if any needed position is unloaded.
   public static <P, S> Optional<Set<P>> completeFeet(Iterable<P> positions, View<P, S> view) {
      Set<P> feet = new HashSet<>();
      Iterator<P> iterator = positions.iterator();

      while(iterator.hasNext()) {
         P pos = iterator.next();
         // An unloaded position, here or at a partner, discards every match found so far.
         if (!view.loaded(pos)) {
            return Optional.empty();
         }

         S state = view.get(pos);
         if (view.foot(state)) {
            P partner = view.partner(pos, state);
            if (!view.loaded(partner)) {
               return Optional.empty();
            }

            S partnerState = view.get(partner);
            // A foot whose partner is not a head, or belongs to another bed, is skipped without
            // failing the call.
            if (view.head(partnerState) && view.sameBed(state, partnerState)) {
               feet.add(pos);
            }
         }
      }

      // Duplicate inputs collapse into one entry, and the returned set is unmodifiable.
      return Optional.of(Set.copyOf(feet));
   }

   public interface View<P, S> {
      boolean loaded(P pos);

      S get(P pos);

      boolean foot(S state);

      boolean head(S state);

      P partner(P pos, S state);

      boolean sameBed(S foot, S head);
   }
}
