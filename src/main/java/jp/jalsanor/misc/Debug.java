/*
 * Debug and mock switches, both fixed to return false.
 */
package jp.jalsanor.misc;

public class Debug {
	static public boolean isOn() {
		return false;
	}

	static public boolean isMock() {
		return false;
	}
}
