/*
 * Declares a single empty class with no members.
 */
package kotlin

/**
 * Backticks let the class name contain dollar signs.
 */
class `UByte$$ExternalSyntheticBackport8`
