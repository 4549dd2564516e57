/*
 * Builds a Swing window that lays caption and value pairs in a two-column grid and wires the key
 * field and both buttons to tasks. main creates it on the event thread, shows it and starts a
 * first refresh. License calls run on new threads, and their results reach the widgets only
 * through EventQueue.invokeLater, so widget changes stay on the event thread. updateStatus
 * switches the key field and both buttons together.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.Feature;
import com.zalvolin.lm.LicenseManager;

import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The License Manager window: enter a product key to activate it, see the license's status,
 * deactivate it or refresh the status.
 */
public final class GUI {
    final JFrame frame = new JFrame("License Manager");
    final JTextField keyField = new JTextField(34);
    final JLabel licensedLabel = new JLabel();
    final JLabel keyLabel = new JLabel();
    final JLabel expiryLabel = new JLabel();
    final JLabel packageLabel = new JLabel();
    final JButton actionButton = new JButton("Deactivate");
    private final JButton refreshButton = new JButton("Refresh");

    GUI() {
        ClickablePanel panel = new ClickablePanel(this);
        // Zero rows lets the grid grow as components are added, and two columns pair each add with
        // the next one, so the adds below must alternate caption then value: fourteen adds give
        // seven rows.
        panel.setLayout(new GridLayout(0, 2, 8, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel(new HalfScaleImageIcon(GUI.class.getResource("logo.png"))));
        panel.add(new JLabel("License Manager"));
        panel.add(new JLabel("Product key:"));
        panel.add(keyField);
        panel.add(new JLabel("Licensed:"));
        panel.add(licensedLabel);
        panel.add(new JLabel("Key:"));
        panel.add(keyLabel);
        panel.add(new JLabel("Expires:"));
        panel.add(expiryLabel);
        panel.add(new JLabel("Package:"));
        panel.add(packageLabel);
        panel.add(actionButton);
        panel.add(refreshButton);
        keyField.addKeyListener(new KeyFieldKeyListener(this));
        keyField.addFocusListener(new KeyFieldFocusListener(this));
        // The deactivation runs on its own thread so the event thread keeps painting while it
        // works.
        actionButton.addActionListener(event -> new Thread(new DeactivationTask(this)).start());
        refreshButton.addActionListener(new RefreshActionListener(this));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(panel);
        frame.pack();
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            GUI gui = new GUI();
            gui.frame.setVisible(true);
            // Not silent, so the controls are off during the first read.
            refresh(gui, false);
        });
    }

    /**
     * Reads the license off the event thread and shows it; unless silent, the controls are
     * disabled while it reads.
     */
    static void refresh(GUI gui, boolean silent) {
        if (!silent) {
            // Queued before the worker starts, so it sits ahead of the worker's re-enabling task
            // in the event queue.
            EventQueue.invokeLater(new StatusRefreshTask(gui, false));
        }
        new Thread(() -> {
            boolean licensed = LicenseManager.isLicensed(Feature.Debugger);
            if (!silent) {
                EventQueue.invokeLater(new StatusRefreshTask(gui, true));
            }
            // The key field's focus is sampled on the worker thread once the check is done, and
            // handed over with the result.
            EventQueue.invokeLater(new LicenseStatusUpdater(gui, licensed, gui.keyField.isFocusOwner()));
        }).start();
    }

    static void tryActivate(GUI gui, String key, boolean silent) {
        new Thread(new ActivationTask(gui, key, silent)).start();
    }

    static void updateStatus(GUI gui, boolean enabled) {
        gui.keyField.setEnabled(enabled);
        gui.actionButton.setEnabled(enabled);
        gui.refreshButton.setEnabled(enabled);
    }
}
