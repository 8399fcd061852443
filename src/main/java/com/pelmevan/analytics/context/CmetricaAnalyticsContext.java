/*
 * Reads classpath property files that describe analytics bundles, their categories, algorithms and
 * per-algorithm parameters. The constructor loads bundles.props once into bundleProp, and the list
 * getters look up keys in it and split the comma-separated values. getAlgorithmParameter instead
 * loads a separate resource on each call. Both paths go through loadProperties, which uses the
 * current thread's context class loader.
 */
package com.pelmevan.analytics.context;

import com.google.common.io.Closeables;
import com.pelmevan.exception.CmetricaException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CmetricaAnalyticsContext {
	/**
	 * Shared by all getters; it is set once by the constructor and is never null after the
	 * constructor returns.
	 */
	Properties bundleProp;
	public CmetricaAnalyticsContext() {
	    try {
	    	bundleProp = loadProperties("bundles.props");
	    	if (bundleProp == null) {
	    		throw new IOException("Can't load bundle properties file?");
	    	}
	    } catch (IOException e) {
	        // Both a missing resource and a read failure end up here, so construction either
	        // yields loaded properties or fails unchecked.
	        throw new CmetricaException(e.getMessage(), e);
	    }
	}
	
	public List<String> getBundles(){
		// Values are split on commas only, without trimming, so "a, b" yields "a" and " b". The
		// key must be present, since split is called on the looked-up value.
		String bundles = bundleProp.getProperty("bundles");
		return Arrays.asList(bundles.split(","));
	}
	
	public List<String> getBundlesCategory(String bundle){
		String category = bundleProp.getProperty(bundle+".category");
		return Arrays.asList(category.split(","));
	}

	/**
	 * The key is bundle.category, e.g. mahout.clustering; the one-argument overload below uses the
	 * bundle name alone as the key.
	 */
	public List<String> getAlgorithm(String bundle, String category){
		String algorithm = bundleProp.getProperty(bundle+"."+category);
		return Arrays.asList(algorithm.split(","));
	}

	public List<String> getAlgorithm(String bundle){
		String algorithm = bundleProp.getProperty(bundle);
		return Arrays.asList(algorithm.split(","));
	}
	
	public Map<String, String> getAlgorithmParameter(String bundle, String algoName){
		String algoParamPropPath = null; 
		LinkedHashMap<String, String> algoParam = new LinkedHashMap<String, String>();
		
		// Only the bundle name is lowercased; algoName is used as given, so ("Mahout", "kmeans")
		// loads mahout.kmeans.props.
		switch(bundle.toLowerCase()){
			case "mahout" : algoParamPropPath = "mahout."+algoName+".props";
							break;
			case "r" : algoParamPropPath = "r."+algoName+".props";
							break;
			case "weka" : algoParamPropPath = "weka."+algoName+".props";
							break;
			default : algoParamPropPath = "";
						break;
		}
		
		try
		{
			// An unknown bundle or a missing resource is reported like an unreadable file, and the
			// map stays empty.
			final Properties algoParamProp = algoParamPropPath.isEmpty() ? null : loadProperties(algoParamPropPath);
			if (algoParamProp == null) {
				throw new IOException("Can't load parameters of " + bundle + " algorithm " + algoName);
			}
			 // The map's order follows the Properties iteration order, not the order of lines in
			 // the file.
			 for(final Map.Entry<Object, Object> param : algoParamProp.entrySet()) { 
				 algoParam.put(param.getKey().toString(), param.getValue().toString()); 
	          }
		} catch(IOException e){
     		e.printStackTrace();
     	}
		return algoParam;
	}
	
	private Properties loadProperties(String resource) throws IOException {
	    // Returns null instead of throwing when the resource is not on the classpath, and each
	    // caller turns that into its own error.
	    final InputStream propsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
	    if (propsStream != null) {
	        try {
	            final Properties properties = new Properties();
	            properties.load(propsStream);
	            return properties;
	        } finally {
	            // The true flag logs and swallows an IOException from closing, so it cannot
	            // replace the loaded result or an exception from load.
	            Closeables.close(propsStream, true);
	        }
	    }
	    return null;
	} 
	
	/**
	 * Prints the bundles, the mahout categories, the mahout clustering algorithms and the kmeans
	 * parameters as a manual check of the property files.
	 */
	public static void main(String... args){
		CmetricaAnalyticsContext context = new CmetricaAnalyticsContext();
		List<String> bundleList = context.getBundles();
		for(final String bundle:bundleList){
			System.out.println(bundle);
		}
		
		List<String> categoryList = context.getBundlesCategory("mahout");
		for(final String category:categoryList){
			System.out.println(category);
		}
		
		List<String> algorithmList = context.getAlgorithm("mahout", "clustering");
		for(final String algorithm:algorithmList){
			System.out.println(algorithm);
		}
		
		Map<String, String> algoParam = context.getAlgorithmParameter("mahout","kmeans");
		  for(final Map.Entry<String, String> param : algoParam.entrySet()) { 
			  System.out.println("Key: "+param.getKey() + "   Value: " + param.getValue()); 
          }
	}
}
