/*
 * Activates the license with the stored key and then refreshes the GUI; if activation or refresh
 * throws, an error dialog is queued unless the task is silent.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.awt.EventQueue;

final class ActivationTask implements Runnable {
    private String key;

    private boolean silent;

    final GUI gui;

    ActivationTask(GUI gui, String key, boolean silent) {
        this.gui = gui;
        this.key = key;
        this.silent = silent;
    }

    @Override
    public final void run() {
        try {
            LicenseManager.activate(this.key);
            GUI.refresh(this.gui, this.silent);
        } catch (Exception exception) {
            // invokeLater hands the dialog to the event dispatch thread, where Swing expects
            // dialogs to be shown.
            if (!this.silent)
                EventQueue.invokeLater(new ActivationErrorTask(this, exception));
        }
    }
}
