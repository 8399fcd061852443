import com.pelmevan.analytics.driver.CmetricaRDriver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the R "kmeans" algorithm of r.algo.props on a headerless numeric CSV.
 * Arguments: input CSV, number of centers, output CSV.
 */
public class RunRAlgorithm {

	public static void main(String[] args) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("input_file", args[0]);
		params.put("centers", args[1]);
		params.put("output_file", args[2]);
		Map<String, String> drivingParams = new HashMap<String, String>();
		drivingParams.put("algo_name_internal", "kmeans");
		drivingParams.put("template_script_internal", args[2] + ".R");

		CmetricaRDriver driver = new CmetricaRDriver();
		driver.main(params, drivingParams);
		System.out.println("Cluster sizes: " + driver.evalCmdOutput("paste(fit$size, collapse = ',')"));
		// The R engine's thread would keep the JVM alive.
		System.exit(0);
	}
}
