package com.ralmelor.aem.ARCProxy;

public interface ARCConfig {
	
	/**
	 * Get Id used to Rights Cloud Service
	 *
	 * @return String Id used to Rights Cloud Service
	 */
	public String getUserARC();
	
	/**
	 * Get Password used to Rights Cloud Service
	 *
	 * @return String Password used to Rights Cloud Service
	 */
	public String getPassARC();
	
	/**
	 * Get URL used to Rights Cloud Service
	 *
	 * @return String URL used to Rights Cloud Service
	 */
	public String getBaseURL();
	
	/**
	 * Get External ID used between Rights Cloud Service and AEM system
	 *
	 * @return String External ID
	 */
	public String getExternalID();
	
	/**
	 * Get Selection Type when enter to "Territories and Formats" for an Asset
	 *
	 * @return String Selection Type
	 */
	public String getSelectionType();
	
	public Boolean getFileNameExtID();
}
