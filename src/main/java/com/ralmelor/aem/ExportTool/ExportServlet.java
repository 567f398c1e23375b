/*
 * Serves GET requests on /bin/exportExtID and returns JSON of the form
 * {"result":[{"name","externalID","path"}, ...]} for the asset named by the "path" parameter or,
 * when that path is not an asset, for every dam:Asset found below it by a QueryBuilder search.
 * Each entry's external ID is chosen from the bound ARCConfig: the file name without extension
 * when the filename flag is set, otherwise the asset metadata value named by the configured
 * property. With no config bound, the file name is used. A missing or empty path yields an empty
 * result array, and any exception turns into a 500 status with a logged error.
 */
package com.ralmelor.aem.ExportTool;

import com.day.cq.dam.api.Asset;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.ralmelor.aem.ARCProxy.ARCConfig;

import java.io.IOException;
import java.rmi.ServerException;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = {"/bin/exportExtID"}, methods = {"GET"})
public class ExportServlet extends SlingAllMethodsServlet {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Reference
	ARCConfig config;
	
	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	private QueryBuilder builder;
		
	private static final long serialVersionUID = -3960692666512058119L;

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServerException, IOException {

		try {
			JSONObject result = new JSONObject();
			JSONObject jsonHit = new JSONObject();
			JSONArray resultHitsArray = new JSONArray();

			String searchInPath = request.getParameter("path");

			// A null or empty path skips both branches, so the response is {"result":[]}.
			if(searchInPath != null && !searchInPath.isEmpty()){ 
				//prepare the Query
				ResourceResolver resourceResolver = request.getResourceResolver();
				Session session = resourceResolver.adaptTo(Session.class);
				Resource rsPath = resourceResolver.resolve(searchInPath);
				// adaptTo yields null when the resolved resource is not an asset, so a folder path
				// drops to the query branch below.
				Asset assetPath = rsPath.adaptTo(Asset.class);
				if(assetPath != null){
					String fileName = assetPath.getName();
					String filenNameWithoutExt = fileName;
					// Only the last dot is cut: "photo.final.jpg" gives "photo.final", "readme"
					// keeps its whole name, and ".hidden" gives an empty string.
					if (fileName.lastIndexOf(".") >= 0) {
						filenNameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));
					}
					String exterID = "";
					// A missing config or unset flag falls back to the file name rather than a
					// metadata lookup.
					if (config != null && config.getFileNameExtID() != null) {
						exterID = config.getFileNameExtID() ? filenNameWithoutExt : assetPath.getMetadataValue(config.getExternalID());
					} else {
						exterID = filenNameWithoutExt;
					}
					
					// A metadata property absent on the asset returns null, replaced here so
					// externalID is always a string in the output.
					if (exterID == null) {
						exterID = "";
					}
					
					jsonHit = new JSONObject();
					jsonHit.put("name", fileName);
					jsonHit.put("externalID", exterID);
					jsonHit.put("path", assetPath.getPath());
					resultHitsArray.put(jsonHit);
				} else {
					//map the params into the Query pathBuilder  
					Map<String, String> map = new HashMap<String, String>();
					// Restricts hits to dam:Asset nodes under the requested path. p.limit -1
					// returns all matches without paging, and selective hits carry only the listed
					// properties.
					map.put("type", "dam:Asset");
					map.put("path", searchInPath); 
					map.put("property.depth", "10");
					map.put("p.hits", "selective");
					map.put("p.properties", "jcr:path jcr:content/cq:name jcr:content/metadata/dam:sha1");
					map.put("p.limit", "-1");

					// The QueryBuilder used for the search is obtained by adapting the request's
					// resolver, so the query runs with that user's session and permissions.
					QueryBuilder builder = resourceResolver.adaptTo(QueryBuilder.class);
					Query query = builder.createQuery(PredicateGroup.create(map), session);
					SearchResult sr = query.getResult();
					
					for (Hit hit : sr.getHits()) {
						//get the path as String
						String path = hit.getPath();
						
						//adapt the resource to Asset
						Resource rs = resourceResolver.getResource(path); 
						// Each hit path comes from the same resolver the query ran under, so it is
						// resolved and adapted to an asset in order to read its name and metadata.
						Asset asset = rs.adaptTo(Asset.class);
						String fileName = asset.getName();
						String filenNameWithoutExt = fileName;
						if (fileName.lastIndexOf(".") >= 0) {
							filenNameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));
						}
						String exterID = "";
						if (config != null && config.getFileNameExtID() != null) {
							exterID = config.getFileNameExtID() ? filenNameWithoutExt : asset.getMetadataValue(config.getExternalID());
						} else {
							exterID = filenNameWithoutExt;
						}
						if (exterID == null) {
							exterID = "";
						}

						jsonHit = new JSONObject();
						jsonHit.put("name", fileName);
						jsonHit.put("externalID", exterID);
						jsonHit.put("path", path);
						resultHitsArray.put(jsonHit);
					}
				}		
				
			}
			// The JSON is written only after all entries are built, so a failure partway through
			// leaves no body, just the error status.
			result.put("result", resultHitsArray);
			response.setContentType("application/json");
			response.setHeader("Content-Type", "application/json");
			response.getWriter().print(result.toString());
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("Export external ID service failed!", e);
		}
	}

	protected void bindConfig(ARCConfig config) {
		this.config = config;
	}

	protected void unbindConfig(ARCConfig config) {
		// The identity check keeps a stale unbind from clearing a newer binding that arrived
		// first; the same rule holds for the factory and builder unbinds.
		if (this.config == config) {
			this.config = null;
		}
	}
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}
	
	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}
	
	protected void bindBuilder(QueryBuilder builder) {
		this.builder = builder;
	}
	
	protected void unbindBuilder(QueryBuilder builder) {
		if (this.builder == builder) {
			this.builder = null;
		}
	}
	
}
