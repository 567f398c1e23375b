package com.ralmelor.aem.ARCProxy;

import java.util.Dictionary;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyOption;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, metatype = true, label = "RALMELOR Rights Cloud service API Config", description = "This config it's use to connect the AEM proxy with the Rights Cloud webservice")
@Service(value = ARCConfig.class)
public class ARCConfigImpl implements ARCConfig{

	@Property(label = "User", description = "User for Rights Cloud conection", value="")
	public static final String USER_ARC = "userARC";
	private String userARC;
	
	@Property(label = "Password", description = "Passw for Rights Cloud conection", value="")
	public static final String PASSW_ARC = "passARC";
	private String passARC;
	
	@Property(label = "Rights Cloud base URL", description = "Ex. http://demo.rightscloud.example:8082/ipmSuite5/ws/V1/", value="")
	public static final String BASE_URL = "baseURL";
	private String baseURL;
	
	@Property(label = "External ID Property", description = "External ID Property", value="dam:sha1")
	public static final String EXTERNAL_ID = "externalID";
	private String externalID;
	
	@Property(label = "Selection type", description = "Change the selection type in the Territories and Formats dialog", options =
	{ @PropertyOption(name = "Multiple", value = "Multiple"),
			@PropertyOption(name = "Single", value = "Single") })
	public static final String SELECTION_Type = "selectionType";
	private String selectionType;
	
	private ComponentContext context;
	
	@Activate
	protected void activate(final ComponentContext componentContext) {

		context = componentContext;
		configure(context.getProperties());

	}

	@Override
	public String getUserARC() {
		return userARC;
	}

	@Override
	public String getPassARC() {
		return passARC;
	}
	
	@Override
	public String getBaseURL() {
		return baseURL;
	}
	
	@Override
	public String getExternalID() {
		return externalID;
	}
	
	@Override
	public String getSelectionType() {
		return selectionType;
	}

	protected void configure(final Dictionary<?, ?> properties) {

		userARC = PropertiesUtil.toString(properties.get(USER_ARC),null);
		passARC = PropertiesUtil.toString(properties.get(PASSW_ARC),null);
		baseURL = PropertiesUtil.toString(properties.get(BASE_URL),null);
		externalID = PropertiesUtil.toString(properties.get(EXTERNAL_ID),null);
		selectionType = PropertiesUtil.toString(properties.get(SELECTION_Type),null);
		
	}
}
