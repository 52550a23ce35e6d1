/*
 * Holds a single VMLangAccess, created when VM initializes, so every caller of getVMLangAccess
 * shares it.
 */
package com.ibm.oti.vm;

/**
 * The library's access to what the VM offers it.
 */
public class VM {

    private static final VMLangAccess vmLangAccess = new VMLangAccess();

    /**
     * Answers the one VMLangAccess of the library.
     */
    public static VMLangAccess getVMLangAccess() {
        return vmLangAccess;
    }
}
