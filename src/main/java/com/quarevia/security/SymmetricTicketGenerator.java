/*
 * Contract for producing a ticket with no arguments, leaving key, time and nonce to
 * implementations.
 */
package com.quarevia.security;

public interface SymmetricTicketGenerator {
	public SymmetricTicket generate();
}
