/*
 * Exception with no message or fields, so only its type carries meaning and it must be caught
 * specifically.
 */
package com.altevel.player

internal class PairingRevokedException : Exception()
