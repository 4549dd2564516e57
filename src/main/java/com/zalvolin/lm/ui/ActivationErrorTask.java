/*
 * Shows a modal error dialog, parented to the activating GUI's frame, with the exception's
 * message; ActivationTask queues it when a non-silent activation throws.
 */
package com.zalvolin.lm.ui;

import javax.swing.JOptionPane;

final class ActivationErrorTask implements Runnable {
    private Exception error;

    private ActivationTask task;

    ActivationErrorTask(ActivationTask task, Exception error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public final void run() {
        JOptionPane.showMessageDialog(this.task.gui.frame,
                "Activation failed: " + this.error.getMessage(),
                "Activation error", JOptionPane.ERROR_MESSAGE);
    }
}
