package com.jalvetix.jalvetix.utils;

/**
 * Checks a card number before it is sent to pay.
 */
public class CreditCardValidator {

	/**
	 * The Luhn check: from the rightmost digit, every second digit is doubled (less 9 when the
	 * result is over 9), and the sum of all the digits must be a multiple of 10. A number with
	 * anything but digits, or with none, fails.
	 */
	public static boolean validate(String number) {
		if (number == null || number.length() == 0) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			int digit = c - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}
}
