/*
 * Watches key releases in the key field. Enter passes handling to the focus listener, and text
 * matching the full key pattern starts a silent activation attempt.
 */
package com.zalvolin.lm.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyFieldKeyListener extends KeyAdapter {
    private GUI gui;

    KeyFieldKeyListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void keyReleased(KeyEvent event) {
        if (event.getKeyChar() == '\n') {
            // Dropping the focus lets the focus listener handle the entered key
            this.gui.keyField.setFocusable(false);
            this.gui.keyField.setFocusable(true);
            return;
        }
        String key = this.gui.keyField.getText().trim();
        // The pattern is seven groups of four uppercase letters or digits joined by hyphens, e.g.
        // ABCD-1234-EFGH-5678-IJKL-9012-MNOP.
        if (!key.isEmpty() && key.matches("([A-Z0-9]{4}-){6}[A-Z0-9]{4}"))
            GUI.tryActivate(this.gui, key, true);
    }
}
