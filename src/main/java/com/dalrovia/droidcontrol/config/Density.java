package com.dalrovia.droidcontrol.config;

public enum Density {
	
	NODPI(0),
	MDPI(160),
	TVDPI(213),
	HDPI(240),
	XHDPI(320),
	XXHDPI(480);
	
	private final int dpi;

	private Density(int dpi) {
		this.dpi = dpi;
	}

	public int getDpi() {
		return dpi;
	}
	
	/**
	 * Picks the highest bucket not above dpi: 250 gives HDPI, 200 gives MDPI. NODPI is never
	 * returned.
	 */
	public static Density fromDpi(int dpi) {
		
		Density[] density = values();
		// only TVDPI and above are checked; anything lower falls back to MDPI
		for(int i = density.length-1;i>1;i--){
			Density d = density[i];
			if(dpi >= d.dpi)
				return d;
		}
		return MDPI;
	}
}
