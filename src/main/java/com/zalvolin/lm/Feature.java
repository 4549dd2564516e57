package com.zalvolin.lm;

/**
 * The features that a license can grant.
 */
public enum Feature {
    /**
     * Matched by name against the server's comma-separated features list.
     */
    Debugger
}
