/*
 * Builds tickets whose one-time key is the hex HMAC-SHA1 of a millisecond timestamp joined to a
 * nonce. The overloads narrow to one path: the no-argument call uses the stored key, string keys
 * become bytes, and the byte-key call adds the current time and a fresh random nonce. The
 * three-argument byte overload then computes the MAC. A key must be set before the no-argument
 * call.
 */
package com.quarevia.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

public class SimpleSymmetricTicketGenerator implements SymmetricTicketGenerator {
	private byte[] key;
	
	public SimpleSymmetricTicketGenerator() {}
	
	public SimpleSymmetricTicketGenerator(String key) {
		// getBytes uses the platform default charset, so non-ASCII keys may give different bytes
		// on different machines.
		this.key = key.getBytes();
	}
	
	public SimpleSymmetricTicketGenerator(byte[] key) {
		this.key = key;
	}
	
	public byte[] getKey() {
		return this.key;
	}
	
	public void setKey(String key) {
		this.key = key.getBytes();
	}
	
	public void setKey(byte[] key) {
		this.key = key;
	}
	
	@Override
	public SymmetricTicket generate() {
		return this.generate(this.getKey());
	}
	
	public SymmetricTicket generate(String KS) {
		return this.generate(KS.getBytes());
	}
	
	public SymmetricTicket generate(byte[] KS) {
		// put current time into TS
		long TS = Calendar.getInstance().getTimeInMillis();
		
		// put random string into nonce
		byte[] random = new byte[16];
		SecureRandom randomGenerator = new SecureRandom();
		randomGenerator.nextBytes(random);
		// The 16 random bytes become a 32-character lowercase hex nonce.
		String _nonce = Hex.toHexString(random);
		
		return generate(KS, TS, _nonce);
	}
	
	public SymmetricTicket generate(String KS, long TS, String nonce) {
		return generate(KS.getBytes(), TS, nonce);
	}
	
	// Signs the timestamp followed by the nonce with HMAC-SHA1; returns null if the MAC is unavailable or the key is rejected.
	public SymmetricTicket generate(byte[] KS, long TS, String nonce) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec key = new SecretKeySpec(KS, "HmacSHA1");
			mac.init(key);
			// The timestamp is joined as decimal text, so TS 1000 and nonce "ab" sign the bytes of
			// "1000ab".
			String otk = Hex.toHexString(mac.doFinal((TS + nonce).getBytes()));

			return new SymmetricTicket(otk, TS, nonce);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		return null;
	}
}
