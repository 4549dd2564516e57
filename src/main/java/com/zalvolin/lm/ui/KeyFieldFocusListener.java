/*
 * When the key field loses focus, non-empty trimmed text is tried as a non-silent activation and
 * empty text restores the stored product key; the GUI refreshes in both cases.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class KeyFieldFocusListener extends FocusAdapter {
    private GUI gui;

    KeyFieldFocusListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        String key = this.gui.keyField.getText().trim();
        if (!key.isEmpty()) {
            GUI.tryActivate(this.gui, key, false);
        } else {
            String productKey = LicenseManager.getProductKey();
            // A missing product key becomes an empty string, so the field is cleared instead of
            // being given null.
            if (productKey == null)
                productKey = "";
            this.gui.keyField.setText(productKey);
        }
        GUI.refresh(this.gui, false);
    }
}
