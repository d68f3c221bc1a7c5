/*
 * Declares no fields or methods, and its private constructor means no instance can ever be
 * created.
 */
package com.allavio.invrepbridge;

public final class BridgeIntegrationNotes {
    private BridgeIntegrationNotes() {
    }
}
