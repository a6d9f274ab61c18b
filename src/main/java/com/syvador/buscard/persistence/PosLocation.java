package com.syvador.buscard.persistence;

/**
 * Where the terminal is, as the device reports it.
 */
public class PosLocation {
	private final double longitude;
	private final double latitude;

	public PosLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getPosLatitude() {
		return latitude;
	}
}
