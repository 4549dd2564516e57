package com.zalvolin.lm.ui;

import javax.swing.JPanel;

/**
 * The window's panel; a click on it takes the focus from the key field.
 */
final class ClickablePanel extends JPanel {
    final GUI gui;

    ClickablePanel(GUI gui) {
        this.gui = gui;
        addMouseListener(new PanelClickListener(this));
    }

    /**
     * Turning focusability off and on again moves the focus away from the key field, so its
     * focus-lost listener runs.
     */
    static void handleClick(GUI gui) {
        // As Enter does: the focus listener then handles a typed key.
        gui.keyField.setFocusable(false);
        gui.keyField.setFocusable(true);
    }
}
