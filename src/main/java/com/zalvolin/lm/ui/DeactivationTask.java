/*
 * Deactivates the license, passing true to LicenseManager.deactivate, then refreshes the GUI
 * non-silently.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

final class DeactivationTask implements Runnable {
    private GUI gui;

    DeactivationTask(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        LicenseManager.deactivate(true);
        GUI.refresh(this.gui, false);
    }
}
