package edu.pelvolix.kbs.dl;

/**
 * Passed to DLKBLoader, which stores it in mKB but reads nothing from it.
 */
public class DLKB {
} //END OF CLASS
