/*
 * Checks that beginTimer(1) followed by endTimer(1) throws nothing.
 */
package jp.zallatro.avoidbugs.timer.kb821893;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class KB821893Test {

    @Test
    void theNativeLibraryHoldsAndReleasesTheTimerResolution() {
        assertDoesNotThrow(() -> {
            KB821893.beginTimer(1);
            KB821893.endTimer(1);
        });
    }
}
