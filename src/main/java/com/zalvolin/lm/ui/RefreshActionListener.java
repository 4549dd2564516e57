/*
 * Calls GUI.refresh non-silently on every action event it receives, ignoring the event's details.
 */
package com.zalvolin.lm.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshActionListener implements ActionListener {
    private GUI gui;

    RefreshActionListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        GUI.refresh(this.gui, false);
    }
}
