package org.linphone;

/**
 * A phone-book entry: display name and phone number.
 */
public class Contact {
	private String name;
	private String number;

	/**
	 * Both values come straight from a phone-book row and may be null.
	 */
	public Contact(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}
}
