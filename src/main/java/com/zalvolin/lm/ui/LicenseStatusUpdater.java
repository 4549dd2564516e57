/*
 * Writes the license state into the GUI's labels, key field and action button. When licensed, it
 * fills them from LicenseManager; when unlicensed, or if any lookup throws, it shows placeholder
 * values. The editing flag leaves the key field alone, so text the user is typing is not
 * overwritten.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.text.DateFormat;

final class LicenseStatusUpdater implements Runnable {
    private boolean licensed;

    private boolean editing;

    private GUI gui;

    LicenseStatusUpdater(GUI gui, boolean licensed, boolean editing) {
        this.gui = gui;
        this.licensed = licensed;
        this.editing = editing;
    }

    @Override
    public final void run() {
        this.gui.licensedLabel.setText(this.licensed ? "Yes" : "No");
        boolean invalid = !this.licensed;
        if (this.licensed)
            try {
                if (!this.editing)
                    this.gui.keyField.setText(LicenseManager.getProductKey());
                this.gui.keyLabel.setText(LicenseManager.getProductKey());
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                this.gui.expiryLabel
                        .setText(dateFormat.format(LicenseManager.getExpireDate()));
                this.gui.packageLabel.setText(LicenseManager.getPackage());
                this.gui.actionButton.setEnabled(true);
            } catch (Exception exception) {
                // A failed lookup falls through to the placeholder branch, but the button stays
                // enabled there because licensed is still true.
                invalid = true;
            }
        if (invalid) {
            if (!this.editing)
                this.gui.keyField.setText("");
            this.gui.keyLabel.setText("0000-0000-0000-0000-0000-0000-0000");
            this.gui.expiryLabel.setText("Not valid");
            this.gui.packageLabel.setText("None");
            this.gui.actionButton.setEnabled(this.licensed);
        }
    }
}
