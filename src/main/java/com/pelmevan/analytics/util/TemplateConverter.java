/*
 * Renders an MVEL template file with caller-supplied parameters and saves the result as a UTF-8
 * file. convertTemplateToCode reads and compiles the template and quotes the parameter values,
 * then passes them to write, which executes the template and writes the output. Failures are
 * rethrown as CmetricaException.
 */
package com.pelmevan.analytics.util;

import com.pelmevan.exception.CmetricaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

public class TemplateConverter {

	public static void convertTemplateToCode(String path, LinkedHashMap<String, Object> params, String tempScriptPath) throws IOException {

		try {
			// With an empty map nothing is read or written, so no output file is created.
			if (params.size() > 0) {
				String templateName = new File(path).getName();

				// values containing spaces are wrapped in single quotes
				Map<String, String> quotedParams = new HashMap<String, String>();
				for (Map.Entry<String, Object> param: params.entrySet()) 
	                 {
					// Example: "a b" becomes "'a b'" while "ab" stays unquoted; a null value
					// throws here and is wrapped below.
					quotedParams.put(param.getKey(), ((param.getValue().toString().contains(" ") ? "'" : "") + param.getValue().toString() + (param.getValue().toString().contains(" ") ? "'" : "")));
	                }
				if (templateName != null) {
					String template = FileUtils.readFileToString(new File(path));
					CompiledTemplate cmplTmpl = TemplateCompiler.compileTemplate(template);
					write(cmplTmpl, quotedParams, tempScriptPath);
				}
			}
		} catch (Exception e) {
			throw new CmetricaException("Error while generating code from template " + path, e);
		}
	}
	

	public static void write(CompiledTemplate template, Map<String, String> mp, String tempScriptPath) throws IOException {

		// Rendering runs before the file is opened, so a rendering error leaves tempScriptPath
		// untouched.
		String output = (String) TemplateRuntime.execute(template, mp);
		Writer writer = null;
		try {
			// FileOutputStream truncates any existing file at this path.
			writer = new OutputStreamWriter(new FileOutputStream(tempScriptPath), "UTF-8");
			writer.write(output);
		} catch (Exception e) {
			throw new CmetricaException("Error while writing script " + tempScriptPath, e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
