/*
 * Checks that a CmetricaAnalyticsContext, built with no setup besides its constructor, answers
 * lookups of bundles, categories, algorithms and algorithm parameters from the catalog. It also
 * checks that an unknown bundle or algorithm yields an empty parameter map.
 */
package com.pelmevan.analytics.context;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class CmetricaAnalyticsContextTest {

	@Test
	public void readsTheShippedCatalog() {
		CmetricaAnalyticsContext context = new CmetricaAnalyticsContext();
		assertEquals(Arrays.asList("mahout", "r", "weka"), context.getBundles());
		assertEquals(Arrays.asList("clustering"), context.getBundlesCategory("mahout"));
		assertEquals(Arrays.asList("kmeans"), context.getAlgorithm("mahout", "clustering"));
		// Here getAlgorithm takes the bundle alone, unlike the two-argument mahout lookup above.
		assertEquals(Arrays.asList("linear-regression"), context.getAlgorithm("weka"));
		Map<String, String> params = context.getAlgorithmParameter("r", "kmeans");
		assertEquals("2", params.get("centers"));
		assertEquals(3, params.size());
		assertEquals(4, context.getAlgorithmParameter("weka", "linear-regression").size());
		assertEquals("10", context.getAlgorithmParameter("mahout", "kmeans").get("maxIter"));
	}

	@Test
	public void givesNoParametersForAnUnknownBundleOrAlgorithm() {
		CmetricaAnalyticsContext context = new CmetricaAnalyticsContext();
		// Both an unknown bundle and an unknown algorithm in a known bundle give a map whose size
		// can be read, so the result is not null.
		assertEquals(0, context.getAlgorithmParameter("spark", "kmeans").size());
		assertEquals(0, context.getAlgorithmParameter("mahout", "nosuch").size());
	}
}
