package com.ralmelor.aem.ARCProxy;

public interface ARCConfig {
	
	public String getUserARC();
	
	public String getPassARC();
	
	public String getBaseURL();
	
	public String getExternalID();
	
	public String getSelectionType();
	
	public Boolean getFileNameExtID();
}
