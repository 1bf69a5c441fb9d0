/*
 * Checks that Version.getVersion() reports the module version 6.14.0.
 */
package org.brarimex.filters3.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void isTheModuleVersion() {
        assertEquals("6.14.0", Version.getVersion());
    }
}
