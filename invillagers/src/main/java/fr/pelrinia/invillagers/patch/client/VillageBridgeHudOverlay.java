/*
 * An empty, final, package-private class with no fields or methods.
 */
package fr.pelrinia.invillagers.patch.client;

final class VillageBridgeHudOverlay {
    /**
     * Being private, this constructor stops code outside the class from creating instances.
     */
    private VillageBridgeHudOverlay() {
    }

}
