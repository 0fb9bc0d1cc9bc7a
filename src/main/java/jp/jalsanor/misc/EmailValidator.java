package jp.jalsanor.misc;

import android.util.Patterns;

/**
 * Syntactic e-mail address check. Trailing spaces are allowed, since the sign-up form strips
 * them only after validating.
 */
public class EmailValidator {
	private static EmailValidator sInstance;

	public static synchronized EmailValidator getInstance() {
		if (sInstance == null) {
			sInstance = new EmailValidator();
		}
		return sInstance;
	}

	public boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email.replaceAll(" +$", "")).matches();
	}
}
