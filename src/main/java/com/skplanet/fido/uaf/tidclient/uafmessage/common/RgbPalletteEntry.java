/*
 * Holds one palette colour as three ints with no range check; all three must be supplied at
 * construction.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.common;

public class RgbPalletteEntry {
	private int red;
	private int green;
	private int blue;
	
	public RgbPalletteEntry(int r, int g, int b) {
		super();
		this.red = r;
		this.green = g;
		this.blue = b;
	}
	
	/**
	 * Accessors use single-letter names getR/getG/getB over fields red, green and blue.
	 */
	public int getB() {
		return blue;
	}
	
	public int getG() {
		return green;
	}
	
	public int getR() {
		return red;
	}
	
	public void setB(int b) {
		this.blue = b;
	}
	
	public void setG(int g) {
		this.green = g;
	}
	
	public void setR(int r) {
		this.red = r;
	}

	@Override
	public String toString() {
		return "RgbPalletteEntry{" +
				"r=" + red +
				", g=" + green +
				", b=" + blue +
				'}';
	}
}
