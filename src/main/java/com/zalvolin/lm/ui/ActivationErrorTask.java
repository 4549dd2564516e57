package com.zalvolin.lm.ui;

import javax.swing.JOptionPane;

/**
 * Shows an error dialog for a failed activation; it reaches the frame through the task's gui.
 */
final class ActivationErrorTask implements Runnable {
    private Exception error;

    private ActivationTask task;

    ActivationErrorTask(ActivationTask taskParam, Exception exceptionParam) {
        this.task = taskParam;
        this.error = exceptionParam;
    }

    @Override
    public final void run() {
        // Message type 0 is JOptionPane.ERROR_MESSAGE.
        JOptionPane.showMessageDialog(this.task.gui.frame,
                "Activation failed: " + this.error.getMessage(),
                "Activation error", 0);
    }
}
