/*
 * Exercises the servlet at /bin/exportExtID against two files uploaded into a mocked DAM: a.jpg at
 * the top and b.png in a subfolder. It checks which assets a folder or asset path lists, which
 * external ID each hit reports under the configured property or file-name setting, and that a
 * request without a path returns an empty array. It also checks that the lookup runs with the
 * request's own resource resolver.
 */
package com.ralmelor.aem.ExportTool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.resourceresolver.MockResourceResolverFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AemStandIn;

class ExportServletTest {

	@TempDir
	Path folder;

	@BeforeEach
	void files() throws Exception {
		Files.write(folder.resolve("a.jpg"), "alpha".getBytes());
		Files.createDirectories(folder.resolve("sub"));
		Files.write(folder.resolve("sub/b.png"), "beta".getBytes());
	}

	/**
	 * Takes the servlet's reply and returns its result array; each hit carries name, externalID
	 * and path.
	 */
	private static JSONArray export(AemStandIn aem, String query) throws Exception {
		return new JSONObject(aem.answer("GET", "/bin/exportExtID", query, new byte[0]).getOutputAsString()).getJSONArray("result");
	}

	private static void assertHit(JSONArray result, int index, String name, String externalID, String path) throws Exception {
		JSONObject hit = result.getJSONObject(index);
		assertEquals(name, hit.getString("name"));
		assertEquals(externalID, hit.getString("externalID"));
		assertEquals(path, hit.getString("path"));
	}

	@Test
	void listsAssetsWithTheConfiguredExternalIdProperty() throws Exception {
		AemStandIn aem = new AemStandIn("externalID=dc:identifier");
		for (String path : aem.upload(folder)) {
			aem.resourceResolver().getResource(path + "/jcr:content/metadata").adaptTo(ModifiableValueMap.class)
					.put("dc:identifier", "id-" + path.substring(path.lastIndexOf('/') + 1));
		}
		aem.resourceResolver().commit();

		// A folder path lists every asset below it, including the subfolder, and the test expects
		// them in upload order.
		JSONArray folderResult = export(aem, "path=/content/dam");
		assertEquals(2, folderResult.length());
		assertHit(folderResult, 0, "a.jpg", "id-a.jpg", "/content/dam/a.jpg");
		assertHit(folderResult, 1, "b.png", "id-b.png", "/content/dam/sub/b.png");

		// A path that names one asset yields just that asset.
		JSONArray assetResult = export(aem, "path=/content/dam/sub/b.png");
		assertEquals(1, assetResult.length());
		assertHit(assetResult, 0, "b.png", "id-b.png", "/content/dam/sub/b.png");
	}

	@Test
	void assetPathWithFileNameAsExternalId() throws Exception {
		// With fileNameExtID set, the expected external ID is the file name without its extension,
		// so a.jpg gives a.
		AemStandIn aem = new AemStandIn("fileNameExtID=true");
		aem.upload(folder);

		JSONArray result = export(aem, "path=/content/dam/a.jpg");
		assertEquals(1, result.length());
		assertHit(result, 0, "a.jpg", "a", "/content/dam/a.jpg");
	}

	@Test
	void noPathGivesEmptyResult() throws Exception {
		AemStandIn aem = new AemStandIn();
		aem.upload(folder);

		// Without a path query the reply is an empty result array, not an error.
		assertEquals("{\"result\":[]}", aem.answer("GET", "/bin/exportExtID", null, new byte[0]).getOutputAsString());
	}

	@Test
	void looksUpAndSearchesWithTheCallersResourceResolver() throws Exception {
		AemStandIn aem = new AemStandIn();
		aem.upload(folder);
		// a caller who may read nothing of the DAM: its resource resolver opens an empty repository
		ResourceResolver caller = new MockResourceResolverFactory().getResourceResolver(null);

		// The default resolver holds both assets, yet this caller's resolver sees none, so empty
		// results for both a folder and an asset path mean the servlet expects the request's
		// resolver for the lookup and the search.
		assertEquals("{\"result\":[]}", aem.answer(caller, "GET", "/bin/exportExtID", "path=/content/dam", new byte[0]).getOutputAsString());
		assertEquals("{\"result\":[]}", aem.answer(caller, "GET", "/bin/exportExtID", "path=/content/dam/a.jpg", new byte[0]).getOutputAsString());
	}
}
