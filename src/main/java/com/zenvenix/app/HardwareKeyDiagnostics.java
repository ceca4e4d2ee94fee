package com.zenvenix.app;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Offers attach, record and close for key diagnostics; each method here only returns or does
 * nothing.
 */
final class HardwareKeyDiagnostics {
    static HardwareKeyDiagnostics attach(Activity activity) {
        return new HardwareKeyDiagnostics();
    }

    void close() {
        // No-op.
    }

    void record(KeyEvent event, boolean consumed) {
        // No-op.
    }
}
