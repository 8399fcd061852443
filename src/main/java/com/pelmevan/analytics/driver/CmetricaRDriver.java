/*
 * Runs R scripts through a JRI Rengine that each driver instance creates. main picks a template
 * either by an internal algorithm name looked up in r.algo.props or by a direct template path.
 * evalScript then has TemplateConverter fill the template into a script file and sources that file
 * in R. evalCmdOutput evaluates a single R expression on the same engine and returns the result as
 * a string.
 */
package com.pelmevan.analytics.driver;

import com.google.common.io.Closeables;
import com.pelmevan.analytics.util.TemplateConverter;
import com.pelmevan.exception.CmetricaException;
import com.pelmevan.exception.logger.CmetricaLogger;
import com.pelmevan.exception.util.ExceptionUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;
import org.slf4j.Logger;

public class CmetricaRDriver {
	private static Logger logger = CmetricaLogger.getLogger(CmetricaRDriver.class);
	private Rengine rengine = null;
	private static CmetricaRDriver driver;
	Properties algoProp;

	public CmetricaRDriver() {
		if (null == rengine) {
			// --vanilla starts R without profiles or a saved workspace; false means no R main loop
			// is run.
			rengine = new Rengine(new String[] { "--vanilla" }, false, null);
			try{
				algoProp = loadProperties("r.algo.props");
			} catch(IOException e){
	     		e.printStackTrace();
	     	}
		}
	}

	public Object main(LinkedHashMap<String, Object> param, Map drivingParam) {
		String templatePath = "";
		// A non-empty algo_name_internal takes precedence over template_path_internal.
		// template_script_internal is always read and names the generated script file.
		if(! drivingParam.get("algo_name_internal").toString().isEmpty()){
			String algoName = drivingParam.get("algo_name_internal").toString();
			templatePath = algoProp.getProperty(algoName); 
		} else {
			templatePath = drivingParam.get("template_path_internal").toString(); 
		}
		String tempScriptPath = drivingParam.get("template_script_internal").toString();
		return evalScript(templatePath, param, tempScriptPath);
	}

	private static Properties loadProperties(String resource) throws IOException {
	    final InputStream propsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
	    if (propsStream != null) {
	        try {
	            final Properties properties = new Properties();
	            properties.load(propsStream);
	            return properties;
	        } finally {
	            Closeables.close(propsStream, true);
	        }
	    }
	    return null;
	}

	public Object evalScript(final String path, final LinkedHashMap<String, Object> params, String tempScriptPath) {
		try {
			TemplateConverter.convertTemplateToCode(path, params, tempScriptPath);
			// Backslashes become forward slashes and single quotes are escaped so the path fits
			// inside the quoted R literal, e.g. C:\tmp\a.R becomes source('C:/tmp/a.R'). The call
			// returns null whatever the script produces.
			this.rengine.eval(String.format("source('%s')",tempScriptPath.replace('\\', '/').replace("'", "\\'")));
			return null;

		} catch (CmetricaException e) {
			logger.error("Error while generating R code from template {}: {}", path, e.getMessage());
			// Template errors are rethrown unchanged; any other exception thrown is logged and
			// wrapped below.
			throw e;
		} catch (Exception e) {
			logger.error("Error while executing R code via JRI engine" + e.getMessage()
					+ "\nStack Trace:\n" + ExceptionUtility.getCause(e));
			throw new CmetricaException(
					"Error while executing R code via JRI engine",
					new String[] { e.getMessage() });
		}
	}
	
	public String evalCmdOutput(String cmd){
		REXP re = rengine.eval(cmd);
		// Rengine.eval returns null when evaluation fails, so that case becomes an exception that
		// carries the command.
		if (re == null) {
			throw new CmetricaException("Error while evaluating R command", new String[] { cmd });
		}
		return re.asString();
	}

}
