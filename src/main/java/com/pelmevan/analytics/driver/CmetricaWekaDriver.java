/*
 * Runs a Weka command-line class for prediction by reflection. The constructor loads
 * weka.algo.props, which maps an algorithm name to a class name, and weka.params.props, which maps
 * a parameter key to the flag that class expects. predict turns the parameter map into an argument
 * array, points System.out at the prediction file and calls the class's main.
 */
package com.pelmevan.analytics.driver;

import com.google.common.io.Closeables;
import com.pelmevan.exception.CmetricaException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class CmetricaWekaDriver {
    Properties algoProp;
    Properties algoParamsProp;

    public CmetricaWekaDriver() {
        try {
		System.out.println("Invoking Weka Driver.");
            algoProp = loadProperties("weka.algo.props");
            algoParamsProp = loadProperties("weka.params.props");
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    public void predict(LinkedHashMap<String, Object> params, HashMap<String,String> paramHier, HashMap<String,String> paramCategory){
        String algoClassName = null;
        String predictedOutputFile = null;
        // The array has two slots for each entry other than algo_name and predicted_output_file,
        // so both of those keys must be present. The five-entry example in main gives (5-2)*2 = 6
        // slots.
        String[] algoParamsArr = new String[(params.size()-2) * 2];
        int i = 0;
        for(final Map.Entry<String,Object> param : params.entrySet()) {
            if(param.getKey().equalsIgnoreCase("algo_name")) {
                algoClassName = algoProp.getProperty((String)param.getValue());
            } else if(param.getKey().equalsIgnoreCase("predicted_output_file")) {
                predictedOutputFile = (String) param.getValue();
            } else {
                // Pairs follow the map's insertion order: first the flag from weka.params.props,
                // then the value, e.g. input_model_file's flag followed by E:/weka_model.
                algoParamsArr[i++] = algoParamsProp.getProperty(param.getKey());
                algoParamsArr[i++] = (String) param.getValue();
            }
        }
        PrintStream console = System.out;
        PrintStream predictions = null;
        try {
	    System.out.println("Executing weka class: " + algoClassName);
            Class<?> clazz = Class.forName(algoClassName);
            Object object = clazz.newInstance();
            predictions = new PrintStream(new File(predictedOutputFile));
            // The Weka class writes its predictions to standard output. Redirecting System.out for
            // the whole JVM captures them in the file until the finally block restores the
            // console.
            System.setOut(predictions);
            // Holding the array as Object makes invoke pass it as main's single String[] argument
            // instead of spreading its elements as separate arguments.
            Object args = algoParamsArr;
            // getDeclaredMethod finds only a main that the class itself declares, not an inherited
            // one.
            clazz.getDeclaredMethod("main", new Class<?>[] {String[].class}).invoke(object, args);
        }catch(Exception e) {
            throw new CmetricaException("Error in invoking Weka Workflow", e);
        } finally {
            System.setOut(console);
            if (predictions != null) {
                predictions.close();
            }
        }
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

    public static void main(String[] args) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("algo_name","linear-regression");
        params.put("predicted_output_file","E:/lin_op.txt");
        params.put("input_model_file","E:/weka_model");
        params.put("test_file","E:/cpu.arff");
        params.put("include_attributes","1-last");

        CmetricaWekaDriver driver = new CmetricaWekaDriver();
        driver.predict(params, null, null);
    }

}
