/*
 * Describes PNG display characteristics: image dimensions, the five one-byte PNG header settings
 * and an optional RGB palette, all exposed to Gson.
 */
package com.garletra.android.uaf.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class DisplayPNGCharacteristicsDescriptor {
	/**
	 * 9 bytes = width (2) + height (2) + five one-byte fields (5).
	 */
	public static final short MIN_SIZE_IN_BYTES = 9;
	/**
	 * 6 bytes = three short components of 2 bytes each.
	 */
	public static final short RGBPALLETE_ENTRY_SIZE = 6;
	@Expose public short width;
	@Expose public short height;
	@Expose public byte bitDepth;
	@Expose public byte colorType;
	@Expose public byte compression;
	@Expose public byte filter;
	@Expose public byte interlace;
	/**
	 * Stays null until the first `addRGBPalletteEntry` call.
	 */
	@Expose public List<rgbPalletteEntry> plte;	

	public static class rgbPalletteEntry {
		@Expose public short r;
		@Expose public short g;
		@Expose public short b;
		
		public rgbPalletteEntry() {}
		
		public rgbPalletteEntry(short r, short g, short b){
			this.r=r;
			this.g=g;
			this.b=b;
		}
	}
	
	/**
	 * Creates the list on first use, then appends; duplicate entries are kept.
	 */
	public void addRGBPalletteEntry(rgbPalletteEntry entry){
		if (this.plte == null)
			 this.plte = new ArrayList<rgbPalletteEntry>();

		this.plte.add(entry);
	}
	
	public DisplayPNGCharacteristicsDescriptor(){	
	}
	
	public DisplayPNGCharacteristicsDescriptor(short width, short height, byte bitDepth, byte colorType,
			byte compression, byte filter, byte interlace) {
		super();
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.colorType = colorType;
		this.compression = compression;
		this.filter = filter;
		this.interlace = interlace;
	}
}
