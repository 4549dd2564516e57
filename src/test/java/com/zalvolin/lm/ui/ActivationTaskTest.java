/*
 * Checks two things. A refused activation must end in a dialog that shows the server's reason,
 * using the license stub and a GUI built on the event thread. The half-scale logo icon must leave
 * a Graphics2D's transform as it found it.
 */
package com.zalvolin.lm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvolin.lm.LicenseManagerTest;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Test;

public class ActivationTaskTest {

    @Test
    public void aRefusedKeyShowsTheServersReason() throws Exception {
        Process stub = LicenseManagerTest.startStub();
        try {
            GUI[] gui = new GUI[1];
            EventQueue.invokeAndWait(() -> gui[0] = new GUI());
            // The task runs on the test thread; the loop below polls every 10 ms, up to 500 times
            // (about 5 s), for a showing dialog.
            new ActivationTask(gui[0], "GGGG-HHHH", false).run();
            JDialog dialog = null;
            for (int i = 0; i < 500 && dialog == null; i++) {
                Thread.sleep(10);
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        dialog = (JDialog) window;
                    }
                }
            }
            // The message is read from the option pane, taken to be the dialog's first content
            // component.
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            assertEquals("Activation failed: The product key GGGG-HHHH is not licensed", pane.getMessage());
            dialog.dispose();
            gui[0].frame.dispose();
        } finally {
            stub.destroy();
        }
    }

    @Test
    public void theLogoLeavesTheScaleOfWhatIsPaintedAfterIt() {
        Graphics2D graphics = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).createGraphics();
        new HalfScaleImageIcon(GUI.class.getResource("logo.png")).paintIcon(new JLabel(), graphics, 0, 0);
        assertTrue(graphics.getTransform().isIdentity());
    }
}
