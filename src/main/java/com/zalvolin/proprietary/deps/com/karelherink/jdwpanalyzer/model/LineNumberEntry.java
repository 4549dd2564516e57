/*
 * Pairs a code index with a source line number. The getters are private, so outside this class the
 * pair is visible only through toString, which prints null for an absent value.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

public final class LineNumberEntry {
    private Long lineCodeIndex;

    private Integer lineNumber;

    public LineNumberEntry(Long lineCodeIndex, Integer lineNumber) {
        this.lineCodeIndex = lineCodeIndex;
        this.lineNumber = lineNumber;
    }

    @Override
    public final String toString() {
        return "lineCodeIndex: " + this.lineCodeIndex + ", lineNumber: " + this.lineNumber;
    }

    private Long getLineCodeIndex() {
        return this.lineCodeIndex;
    }

    private Integer getLineNumber() {
        return this.lineNumber;
    }
}
