/*
 * Declares a single empty class holding no state.
 */
package kotlin

/**
 * Backticks let the class name contain dollar signs.
 */
class `UByte$$ExternalSyntheticBackport9`
