/*
 * Holds a major and minor number as boxed Short values, so either may be null.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.common;

public class Version {
	
	private Short major;
	private Short minor;
	
	public Version(Short major, Short minor) {
		super();
		this.major = major;
		this.minor = minor;
	}
	
	public Short getMajor() {
		return major;
	}
	
	public Short getMinor() {
		return minor;
	}
	
	public void setMajor(Short major) {
		this.major = major;
	}
	
	public void setMinor(Short minor) {
		this.minor = minor;
	}
	
	@Override
	public String toString() {
		// Prints nulls literally: new Version((short) 1, null) gives Version{major=1, minor=null}.
		return "Version{" +
				"major=" + major +
				", minor=" + minor +
				'}';
	}
}
