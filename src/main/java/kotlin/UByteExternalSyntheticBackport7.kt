/*
 * Declares a single empty class in package kotlin.
 */
package kotlin

/**
 * Backticks let the class name contain dollar signs.
 */
class `UByte$$ExternalSyntheticBackport7`
