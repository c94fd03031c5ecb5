/*
 * Holds the settings of a time-based one-time password token and produces the current code from
 * them. Values arrive through the JSON constructor, the four-argument constructor or the setters.
 * The seed is taken as hex text and kept decoded as bytes. getNewPassword passes seed, current
 * time, time step, a zero offset and the password length to Oath.generateTOTP.
 */
package com.quarevia.mobiletoken.bean;

import com.quarevia.mobiletoken.util.Oath;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import org.bouncycastle.util.encoders.Hex;

/**
 * A time-based one-time password token: hex-encoded seed, serial, time step
 * and password length.
 */
public class Token {

	private byte[] seed;
	private int timeStep; 
	private int passwordLength;
	private String serial;

	/**
	 * Each field is read with getInt or getString, so a missing or unconvertible key throws
	 * JSONException. The fields set before that key stay set.
	 */
	public Token(JSONObject jsonObject) throws JSONException {
		setPasswordLength(jsonObject.getInt("passwordLength"));

		// decode the seed from hexadecimal
		setSeed(jsonObject.getString("seed"));

		setSerial(jsonObject.getString("serial"));

		setTimeStep(jsonObject.getInt("timeStep"));

	}

	public Token(String serial, String seed, int timeStep, int passwordLength) {
		this.serial = serial;
		this.timeStep = timeStep;
		this.passwordLength = passwordLength;
		setSeed(seed);

	}

	public Token() {
	}

	public byte[] getSeed() {
		return seed;
	}

	/**
	 * The seed is stored only in decoded form, so getSeed returns bytes and never the hex text.
	 */
	public void setSeed(String seed) {
		this.seed = Hex.decode(seed);
	}

	public int getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(int timeStep) {
		this.timeStep = timeStep;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getPasswordLength() {
		return passwordLength;
	}

	public void setPasswordLength(int passwordLength) {
		this.passwordLength = passwordLength;
	}

	/**
	 * Nothing is cached: each call reads the clock again, so a caller polling every second sees
	 * the code change at each time-step boundary.
	 */
	public String getNewPassword() {
		return Oath.generateTOTP(getSeed(), Calendar.getInstance(),
				getTimeStep(), 0L, getPasswordLength());
	}

}
