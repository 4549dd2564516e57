/*
 * Holds a GUI and a flag from construction and passes both to GUI.updateStatus when run.
 */
package com.zalvolin.lm.ui;

final class StatusRefreshTask implements Runnable {
    private boolean enabled;

    private GUI gui;

    StatusRefreshTask(GUI gui, boolean enabled) {
        this.gui = gui;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        GUI.updateStatus(this.gui, this.enabled);
    }
}
