package com.quarevia.security;

/**
 * Proof of possession of a token key: otk is the lowercase hex HMAC-SHA1 under that key of the
 * decimal millisecond timestamp ts followed by nonce. Immutable; serialised by Gson (inside
 * IdpRequest) under the field names otk, ts and nonce.
 */
public final class SymmetricTicket {
	private final String otk;
	private final long ts;
	private final String nonce;
	
	public SymmetricTicket(String otk, long ts, String nonce) {
		this.otk = otk;
		this.ts = ts;
		this.nonce = nonce;
	}
	
	@Override
	public String toString() {
		return "{" +
				"\"otk\":'" + otk + '\'' +
				", \"ts\":" + ts +
				", \"nonce\":'" + nonce + '\'' +
				'}';
	}
}
