/*
 * Exercises CmetricaWekaDriver.predict with parameters that point at files in a temporary folder:
 * a serialized model, a test ARFF file and a predictions output file. One test trains a Weka
 * LinearRegression on points of an exact line and expects the predictions text to list the fitted
 * values. The other names an unknown algorithm and expects CmetricaException.
 */
package com.pelmevan.analytics.driver;

import static org.junit.Assert.assertTrue;

import com.pelmevan.exception.CmetricaException;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.functions.LinearRegression;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class CmetricaWekaDriverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LinkedHashMap<String, Object> params(String algoName) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("algo_name", algoName);
		params.put("predicted_output_file", new File(folder.getRoot(), "predictions.txt").getPath());
		params.put("input_model_file", new File(folder.getRoot(), "model").getPath());
		params.put("test_file", new File(folder.getRoot(), "test.arff").getPath());
		// 1-last is Weka's range syntax covering every attribute.
		params.put("include_attributes", "1-last");
		return params;
	}

	@Test
	public void predictsWithTrainedModel() throws Exception {
		File arff = new File(folder.getRoot(), "test.arff");
		// The points lie exactly on y = 2x + 1, so the fitted regression reproduces each y.
		Files.write(arff.toPath(), ("@relation line\n@attribute x numeric\n@attribute y numeric\n@data\n"
				+ "1,3\n2,5\n3,7\n4,9\n").getBytes("UTF-8"));
		Instances data = new Instances(new FileReader(arff));
		// Index 1 makes y, the second attribute, the class to predict.
		data.setClassIndex(1);
		LinearRegression model = new LinearRegression();
		model.buildClassifier(data);
		SerializationHelper.write(new File(folder.getRoot(), "model").getPath(), model);

		// The last two arguments are null; the parameter map alone supplies the inputs.
		new CmetricaWekaDriver().predict(params("linear-regression"), null, null);

		String predictions = new String(Files.readAllBytes(new File(folder.getRoot(), "predictions.txt").toPath()), "UTF-8");
		assertTrue(predictions, predictions.contains("Predictions on test data"));
		// The pattern matches the fourth instance's row: 4, then actual 9 and predicted 9, since
		// 2*4+1 = 9.
		assertTrue(predictions, predictions.matches("(?s).*\\s4\\s+9\\s+9\\s.*"));
	}

	@Test(expected = CmetricaException.class)
	public void unknownAlgorithmGivesCmetricaException() {
		new CmetricaWekaDriver().predict(params("no-such-algorithm"), null, null);
	}
}
