package com.qualezo.model;

/**
 * One storage block: its type (1 media, 2 apps, 3 other, 4 free) and the app it is named after.
 */
public class Block {

	private final int color;
	private final String message;

	/**
	 * Neither value is checked; message may be null.
	 */
	public Block(int color, String message) {
		this.color = color;
		this.message = message;
	}

	public int getColor() {
		return color;
	}

	public String getMessage() {
		return message;
	}
}
