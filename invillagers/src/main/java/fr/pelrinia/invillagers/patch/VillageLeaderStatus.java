/*
 * Defines three states a village leader can hold, each pairing a stored id with a title key and a
 * title-state string, and looks a state back up from its stored id.
 */
package fr.pelrinia.invillagers.patch;

enum VillageLeaderStatus {
    ESTABLISHED("established", "leader.invillagers.chief", "title_state.established"),
    REGENT("regent", "leader.invillagers.regent", "title_state.regent"),
    NEW_CHIEF("new_chief", "leader.invillagers.new_chief", "title_state.new_chief");

    private final String id;
    private final String titleKey;
    private final String titleState;

    VillageLeaderStatus(String id, String titleKey, String titleState) {
        this.id = id;
        this.titleKey = titleKey;
        this.titleState = titleState;
    }

    String id() {
        return id;
    }

    String titleKey() {
        return titleKey;
    }

    String titleState() {
        return titleState;
    }

    static VillageLeaderStatus byId(String id) {
        for (VillageLeaderStatus status : values()) {
            if (status.id.equals(id)) {
                return status;
            }
        }
        // An id that matches no constant, including null (String.equals returns false for it),
        // falls back to ESTABLISHED instead of throwing.
        return ESTABLISHED;
    }
}
