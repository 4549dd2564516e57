/*
 * Forwards every mouse click to ClickablePanel.handleClick, passing the owning panel's GUI.
 */
package com.zalvolin.lm.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PanelClickListener extends MouseAdapter {
    private ClickablePanel owner;

    PanelClickListener(ClickablePanel owner) {
        this.owner = owner;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        ClickablePanel.handleClick(this.owner.gui);
    }
}
