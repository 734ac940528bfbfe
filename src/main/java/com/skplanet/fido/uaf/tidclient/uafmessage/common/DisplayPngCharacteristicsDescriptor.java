/*
 * Describes one PNG display format as seven int fields plus an optional palette list of
 * RgbPalletteEntry values. It is a mutable holder with no checks: values are stored as given and
 * an empty-built instance has all ints 0 and a null palette.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.common;

import java.util.List;

public class DisplayPngCharacteristicsDescriptor {
	private int width;
	private int height;
	private int bitDepth;
	private int colorType;
	private int compression;
	private int filter;
	private int interlace;
	/**
	 * Palette entries in the order given; null unless set.
	 */
	private List<RgbPalletteEntry> plte;
	
	public DisplayPngCharacteristicsDescriptor(){}
	
	/**
	 * Seven ints in a row are easy to swap by position: new
	 * DisplayPngCharacteristicsDescriptor(16, 8, ...) gives width 16 and height 8.
	 */
	public DisplayPngCharacteristicsDescriptor(int width, int height, int bitDepth, int colorType, int compression,
			int filter, int interlace, List<RgbPalletteEntry> plte) {
		super();
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.colorType = colorType;
		this.compression = compression;
		this.filter = filter;
		this.interlace = interlace;
		this.plte = plte;
	}
	public int getBitDepth() {
		return bitDepth;
	}

	public int getColorType() {
		return colorType;
	}

	public int getCompression() {
		return compression;
	}

	public int getFilter() {
		return filter;
	}

	public int getHeight() {
		return height;
	}

	public int getInterlace() {
		return interlace;
	}

	public List<RgbPalletteEntry> getPlte() {
		return plte;
	}

	public int getWidth() {
		return width;
	}

	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
	}

	public void setColorType(int colorType) {
		this.colorType = colorType;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public void setFilter(int filter) {
		this.filter = filter;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setInterlace(int interlace) {
		this.interlace = interlace;
	}

	public void setPlte(List<RgbPalletteEntry> plte) {
		this.plte = plte;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	@Override
	public String toString() {
		return "DisplayPngCharacteristicsDescriptor{" +
				"width=" + width +
				", height=" + height +
				", bitDepth=" + bitDepth +
				", colorType=" + colorType +
				", compression=" + compression +
				", filter=" + filter +
				", interlace=" + interlace +
				", plte=" + plte +
				'}';
	}
	
}
