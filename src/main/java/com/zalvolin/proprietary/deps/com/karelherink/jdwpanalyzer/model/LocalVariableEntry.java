/*
 * Holds one local variable's name, type signature, generic signature, starting code index, length
 * and frame index. Values are boxed and stored as given, so any of them may be null, and toString
 * prints null for it. There are no getters, so toString is the only way the values leave the
 * class.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

public final class LocalVariableEntry {

    private Long codeIndex;

    private String name;

    private String signature;

    private String genSignature;

    private Integer length;

    private Integer frameIndex;

    public LocalVariableEntry(Long aCodeIndex,
    String aName,
    String aSignature,
    String aGenSignature,
    Integer aLength,
    Integer aFrameIndex) {
        this.codeIndex = aCodeIndex;
        this.name = aName;
        this.signature = aSignature;
        this.genSignature = aGenSignature;
        this.length = aLength;
        this.frameIndex = aFrameIndex;
    }

    @Override
    public final String toString() {
        return "name:" + name +
        ",signature:" + signature +
        ",genSignature:" + genSignature +
        ",codeIndex:" + codeIndex +
        ",length:" + length +
        ",frameIndex:" + frameIndex;
    }
}
