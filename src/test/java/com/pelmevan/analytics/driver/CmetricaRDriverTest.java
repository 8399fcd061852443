/*
 * Drives CmetricaRDriver through a single R engine shared by every test. Each test runs main with
 * parameters and driving parameters, then reads R state back with evalCmdOutput. A script is
 * chosen either by algorithm name through algo_name_internal or by template path through
 * template_path_internal, with the other left empty. A template that cannot be read must surface
 * as CmetricaException.
 */
package com.pelmevan.analytics.driver;

import static org.junit.Assert.assertEquals;

import com.pelmevan.exception.CmetricaException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmetricaRDriverTest {

	// Only one R engine can live in a JVM.
	private static CmetricaRDriver driver;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startR() {
		// The driver is built once for the class, so all tests share one engine and R variables
		// such as fit and label live on between them.
		driver = new CmetricaRDriver();
	}

	private Map<String, String> drivingParams(String algoName, String templatePath) {
		Map<String, String> drivingParams = new HashMap<String, String>();
		drivingParams.put("algo_name_internal", algoName);
		drivingParams.put("template_path_internal", templatePath);
		// Every test points the script path into its own temporary folder, so runs don't share a
		// script file.
		drivingParams.put("template_script_internal", new File(folder.getRoot(), "script.R").getPath());
		return drivingParams;
	}

	@Test
	public void runsAlgorithmByName() throws Exception {
		File input = folder.newFile("points.csv");
		// The five points form two groups: three near (1,1) and two near (9,9).
		Files.write(input.toPath(), "1,1\n1.2,0.9\n0.8,1.1\n9,9\n9.1,8.8\n".getBytes("UTF-8"));
		File output = new File(folder.getRoot(), "clusters.csv");
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("input_file", input.getPath());
		params.put("centers", 2);
		params.put("output_file", output.getPath());

		driver.main(params, drivingParams("kmeans", ""));

		// Sorting makes the check independent of which cluster R numbers first; sizes 2 and 3
		// follow from the two groups.
		assertEquals("2,3", driver.evalCmdOutput("paste(sort(fit$size), collapse = ',')"));
		List<String> lines = Files.readAllLines(output.toPath());
		// Six lines means a header plus one line per point; rows 1 and 3 belong to the first group
		// and rows 4 and 5 to the second, and the test requires rows within a group to be
		// identical.
		assertEquals(6, lines.size());
		assertEquals(lines.get(1), lines.get(3));
		assertEquals(lines.get(4), lines.get(5));
	}

	@Test
	public void runsTemplateByPath() throws Exception {
		File template = folder.newFile("label.R");
		Files.write(template.toPath(), "label <- paste(@{city}, @{n})".getBytes("UTF-8"));
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("city", "New York");
		params.put("n", 3);

		driver.main(params, drivingParams("", template.getPath()));

		// The value with a space comes through as one R string, so paste joins it with 3 into "New
		// York 3".
		assertEquals("New York 3", driver.evalCmdOutput("label"));
	}

	@Test(expected = CmetricaException.class)
	public void unreadableTemplateGivesCmetricaException() {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("n", 1);
		// missing.R is never created, so reading the template fails.
		driver.main(params, drivingParams("", new File(folder.getRoot(), "missing.R").getPath()));
	}
}
