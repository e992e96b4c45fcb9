package com.elmeren.weatherbycity;

public interface WeatherConstants {
	public final boolean D = false;
	
	public final String MOBFOX_PUBLISHER_ID = "YOUR_MOBFOX_PUBLISHER_ID";
	
	/**
	 * Message codes for refresh requests; keep the three values distinct so handlers can tell them
	 * apart.
	 */
	public final int REFRESH_MOBFOX = 101;
	public final int REFRESH_MOBCLIX = 102;
	public final int REFRESH_VIEWFLIPPER = 103;
	
	/**
	 * Delays in milliseconds: 5000 is five seconds, 60000 one minute.
	 */
	public final long REFRESH_FAST = 5000;
    public final long REFRESH_NORMAL = 60000;
    
    public final long REFRESH_VIEWFLIPPER_INTERVAL = 30000;

    /**
     * Base address of the weather service, for its queries and its icon paths; the system property
     * weather.host points it elsewhere, such as a replacement on this machine.
     */
    public final String WEATHER_HOST = System.getProperty("weather.host", "http://www.google.com");
}
