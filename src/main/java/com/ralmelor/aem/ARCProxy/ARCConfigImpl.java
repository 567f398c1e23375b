/*
 * Holds the connection and asset-identification settings for the Rights Cloud web service as an
 * OSGi component whose properties are declared with SCR annotations. On activation the component
 * context's properties are copied once into private fields, and the getters serve those cached
 * values to consumers of the ARCConfig service, such as the external ID export servlet. Absent
 * string settings become null, and the filename flag becomes false when unset.
 */
package com.ralmelor.aem.ARCProxy;

import java.util.Dictionary;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyOption;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.component.ComponentContext;

/**
 * immediate = true activates the component as soon as it is registered rather than on first
 * lookup, and metatype = true exposes the annotated properties below as an editable configuration
 * form.
 */
@Component(immediate = true, metatype = true, label = "Example Rights Cloud service API Config", description = "This config it's use to connect the AEM proxy with the Rights Cloud webservice")
@Service(ARCConfig.class)
public class ARCConfigImpl implements ARCConfig {

	@Property(label = "User", description = "User for Rights Cloud conection", value = "")
	public static final String USER_ARC = "userARC";
	private String userARC;
	
	@Property(label = "Password", description = "Passw for Rights Cloud conection", value = "")
	public static final String PASSW_ARC = "passARC";
	private String passARC;
	
	@Property(label = "Rights Cloud base URL", description = "Ex. https://rights.example/ipmSuite5/ws/V1/", value = "")
	public static final String BASE_URL = "baseURL";
	private String baseURL;

	/**
	 * When true, consumers use the asset file name without its extension as the external ID and
	 * ignore the property named by EXTERNAL_ID.
	 */
	@Property(label = "Filename as externalID", description = "Use Asset file's name without Ext as externalID, ignoring the External ID Property value", boolValue = false)
	public static final String FILENAMEEXT_ID = "fileNameExtID";
	private Boolean fileNameExtID;	
	
	/**
	 * Names the asset metadata property read as the external ID; it defaults to the dam:sha1
	 * metadata value.
	 */
	@Property(label = "External ID Property", description = "External ID Property", value = "dam:sha1")
	public static final String EXTERNAL_ID = "externalID";
	private String externalID;

	/**
	 * The dialog offers only Multiple and Single, but configure stores whatever string the
	 * configuration holds, or null when none is set.
	 */
	@Property(label = "Selection type", description = "Change the selection type in the Territories and Formats dialog", options = { @PropertyOption(name = "Multiple", value = "Multiple"), @PropertyOption(name = "Single", value = "Single") })
	public static final String SELECTION_Type = "selectionType";
	private String selectionType;

	private ComponentContext context;

	/**
	 * Activate this component.
	 * 
	 * @param componentContext
	 *            The OSGi <code>ComponentContext</code> of this component.
	 */
	@Activate
	protected void activate(final ComponentContext componentContext) {
		// The context is kept before configure runs so the same property dictionary is the single
		// source for every field.
		this.context = componentContext;
		configure(this.context.getProperties());
	}

	public String getUserARC() {
		return userARC;
	}

	public String getPassARC() {
		return passARC;
	}


	public String getBaseURL() {
		return baseURL;
	}

	public String getExternalID() {
		return externalID;
	}

	public String getSelectionType() {
		return selectionType;
	}
	public Boolean getFileNameExtID() {
		return fileNameExtID;
	}

	@SuppressWarnings("rawtypes")
	protected void configure(final Dictionary properties) {
		this.userARC = PropertiesUtil.toString(properties.get(ARCConfigImpl.USER_ARC), null);
		this.passARC = PropertiesUtil.toString(properties.get(ARCConfigImpl.PASSW_ARC), null);
		this.baseURL = PropertiesUtil.toString(properties.get(ARCConfigImpl.BASE_URL), null);
		this.externalID = PropertiesUtil.toString(properties.get(ARCConfigImpl.EXTERNAL_ID), null);
		this.selectionType = PropertiesUtil.toString(properties.get(ARCConfigImpl.SELECTION_Type), null);
		this.fileNameExtID = PropertiesUtil.toBoolean(properties.get(ARCConfigImpl.FILENAMEEXT_ID), false);
	}
}
