/*
 * Checks TemplateConverter.convertTemplateToCode, which fills the @{name} placeholders of a
 * template file from a parameter map and writes the result to a script path. Values with spaces
 * come out quoted and numbers bare. An unclosed placeholder, or an output inside a missing
 * directory, must end in CmetricaException.
 */
package com.pelmevan.analytics.util;

import static org.junit.Assert.assertEquals;

import com.pelmevan.exception.CmetricaException;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rendersParamsQuotingValuesWithSpaces() throws Exception {
		File template = folder.newFile("t.R");
		Files.write(template.toPath(), "city <- @{city}; n <- @{n}".getBytes("UTF-8"));
		String out = new File(folder.getRoot(), "out.R").getPath();
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("city", "New York");
		params.put("n", 42);
		TemplateConverter.convertTemplateToCode(template.getPath(), params, out);
		// "New York" gains single quotes because of its space, while 42 stays unquoted.
		assertEquals("city <- 'New York'; n <- 42", new String(Files.readAllBytes(new File(out).toPath()), "UTF-8"));
	}

	private void convert(String template, String out) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), template.getBytes("UTF-8"));
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("n", 1);
		TemplateConverter.convertTemplateToCode(file.getPath(), params, new File(folder.getRoot(), out).getPath());
	}

	@Test(expected = CmetricaException.class)
	public void badTemplateGivesCmetricaException() throws Exception {
		// The placeholder is never closed with a brace.
		convert("x <- @{n", "out.R");
	}

	@Test(expected = CmetricaException.class)
	public void unwritableScriptGivesCmetricaException() throws Exception {
		// The folder named missing is never created, so the script cannot be written.
		convert("n <- @{n}", "missing/out.R");
	}
}
