package com.zalvolin.lm.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.net.URL;

import javax.swing.ImageIcon;

// Paints the image at half its size
public final class HalfScaleImageIcon extends ImageIcon {

    /**
     * Paints the image at half size, for example a 64x64 source is drawn and reported as 32x32.
     */
    public HalfScaleImageIcon(final URL url) {
        super(url);
    }

    @Override
    public final synchronized void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
        // A copy is scaled, so what is painted after the icon keeps the caller's scale.
        final Graphics2D graphics2d = (Graphics2D) graphics.create();
        graphics2d.scale(0.5D, 0.5D);
        // The position is doubled because scale(0.5) halves it, so the icon still lands at (x, y).
        super.paintIcon(component, graphics2d, x << 1, y << 1);
        graphics2d.dispose();
    }

    @Override
    public final int getIconWidth() {
        // Integer division rounds odd sizes down, so 33 becomes 16.
        return super.getIconWidth() / 2;
    }

    @Override
    public final int getIconHeight() {
        return super.getIconHeight() / 2;
    }
}
