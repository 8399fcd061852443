/*
 * Computes cluster-quality figures for a clustering result held in Hadoop sequence files. The
 * centroids come from ClusterWritable values and the clustered points from
 * WeightedPropertyVectorWritable values, each read from the part-* files of a directory. Euclidean
 * distance summaries, one per centroid, become CSV rows in a local output file. The Dunn and
 * Davies-Bouldin indices are then computed from those same summaries and written to the console
 * and the file. run must parse the options before metrics runs, and metrics hands its summaries to
 * printSummaries before it computes the indices.
 */
package com.pelmevan.analytics.library.datamanipulation;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.pelmevan.library.utils.HDFSUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.clustering.ClusteringUtils;
import org.apache.mahout.clustering.classify.WeightedPropertyVectorWritable;
import org.apache.mahout.clustering.iterator.ClusterWritable;
import org.apache.mahout.clustering.streaming.tools.IOUtils;
import org.apache.mahout.common.AbstractJob;
import org.apache.mahout.common.distance.DistanceMeasure;
import org.apache.mahout.common.distance.EuclideanDistanceMeasure;
import org.apache.mahout.common.iterator.sequencefile.PathType;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirValueIterable;
import org.apache.mahout.math.Centroid;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.stats.OnlineSummarizer;

public class ClusteringMetrics extends AbstractJob {
	
	public static void main(String... args) throws IOException, Exception
    {
        ToolRunner.run(HDFSUtil.getConfiguration(), new ClusteringMetrics(), args);
     }
	
	@Override
	public int run(String[] strings) throws IOException {
		// Gives the job a configuration when it is created without ToolRunner, so that getConf()
		// passed to metrics is not null.
		if(getConf() == null)
		{
			setConf(HDFSUtil.getConfiguration());
		}
		
		DefaultOptionBuilder builder = new DefaultOptionBuilder();
		ArgumentBuilder argumentBuilder = new ArgumentBuilder();
		
		addOutputOption();
		
		// Both options are required and take exactly one value each; each names a directory, and
		// metrics appends "/part-*" to it.
		addOption(builder.withLongName("centroid")
				  .withRequired(true)
				  .withArgument(argumentBuilder.withName("centroid")
						  .withMinimum(1)
						  .withMaximum(1)
						  .create())
						  .withDescription("Centroid")
						  .withShortName("c")
						  .create());
		
		addOption(builder.withLongName("clustered-point")
				  .withRequired(true)
				  .withArgument(argumentBuilder.withName("clustered-point")
						  .withMinimum(1)
						  .withMaximum(1)
						  .create())
						  .withDescription("Clustered Point")
						  .withShortName("cp")
						  .create());	
		
		Map<String, List<String>> parsedArgs = parseArguments(strings);
		// parseArguments returns null when help is asked for or the arguments do not parse; -1
		// then ends the run before any file is touched.
		if (parsedArgs == null) {
		return -1;
		}
		
		String centroid = getOption("centroid");
		String clusteredPoint = getOption("clustered-point");
		// This path is later opened with FileOutputStream, so it names a file on the local file
		// system, not on the Hadoop file system.
		String output = getOutputPath().toString();
		
		metrics(getConf(), centroid, clusteredPoint, output);
		
		return 0;
	}
	
	private void metrics(Configuration conf, String centroidPath, String clusteredPoint, String output) throws IOException
	{
		DistanceMeasure distanceMeasure = new EuclideanDistanceMeasure();
		PrintWriter fileOut = new PrintWriter(new FileOutputStream(output));
        // Nine columns, matching the row format used in printSummaries column for column.
        fileOut.printf("cluster,distance.mean,distance.sd,distance.q0,distance.q1,distance.q2,distance.q3,distance.q4,count\n");
		// Convert iterator to a list of centroids so we can use them more than once.
		centroidPath = centroidPath + "/part-*";
		SequenceFileDirValueIterable<ClusterWritable> clusterIterable = new SequenceFileDirValueIterable<ClusterWritable>(
				new Path(centroidPath), PathType.GLOB, conf);
		// Copied into a list because the centroids are passed through several times: the summaries
		// and four index calls.
		List<Centroid> centroids = Lists.newArrayList(IOUtils.getCentroidsFromClusterWritableIterable(clusterIterable));
		
		clusteredPoint = clusteredPoint + "/part-*";
		SequenceFileDirValueIterable<WeightedPropertyVectorWritable> trainIterable = new SequenceFileDirValueIterable<WeightedPropertyVectorWritable>(
				new Path(clusteredPoint), PathType.GLOB, conf);
		// A lazy view, so the point files are read only while summarizeClusterDistances walks it.
		Iterable<Vector> trainDatapoints = getVectorsFromWeightedVectorWritableIterable(trainIterable);
		
		// The same Euclidean summaries give the CSV rows and feed the two indices.
		List<OnlineSummarizer> summaries = ClusteringUtils.summarizeClusterDistances(trainDatapoints, centroids,
		distanceMeasure);
		printSummaries(summaries,fileOut);

	    // The index lines go after the CSV rows in the same file, so the file holds more than CSV
	    // rows; the Davies-Bouldin line has no trailing newline.
	    System.out.printf("[Dunn Index] : %f", ClusteringUtils.dunnIndex(centroids, distanceMeasure, summaries));
	    fileOut.printf("[Dunn Index] : %f\n", ClusteringUtils.dunnIndex(centroids, distanceMeasure, summaries));
	    System.out.printf("\n");
	    System.out.printf("[Davies-Bouldin Index] : %f", ClusteringUtils.daviesBouldinIndex(centroids, distanceMeasure, summaries));
	    System.out.printf("\n");
	    fileOut.printf("[Davies-Bouldin Index] : %f", ClusteringUtils.daviesBouldinIndex(centroids, distanceMeasure, summaries));
	    Closeables.close(fileOut, false);
	}


	/**
	 * The list position i is the cluster number, so rows follow the summary order. A cluster with
	 * fewer than two points gets only a console notice and no row, so numbers can skip; for
	 * example, counts [5,1,3] give rows 0 and 2. maxDistance covers only the clusters that were
	 * written and stays 0 if none of them has two points. A null fileOut prints to the console
	 * only.
	 */
	private void printSummaries(List<OnlineSummarizer> summarizers,PrintWriter fileOut) {
	    double maxDistance = 0;
	    for (int i = 0; i < summarizers.size(); ++i) {
	      OnlineSummarizer summarizer = summarizers.get(i);
	      if(summarizer.getCount()>1){
	    	  maxDistance = Math.max(maxDistance, summarizer.getMax());
		      System.out.printf("Average distance in cluster %d [%d]: %f\n", i, summarizer.getCount(),
		          summarizer.getMean());
		      if (fileOut != null) {
		        fileOut.printf("%d,%f,%f,%f,%f,%f,%f,%f,%d\n",
		            i, summarizer.getMean(), summarizer.getSD(),
		            summarizer.getQuartile(0),
		            summarizer.getQuartile(1), summarizer.getQuartile(2),
		            summarizer.getQuartile(3), summarizer.getQuartile(4),
		            summarizer.getCount());
		      }
	      }else{
	    	  System.out.printf("Cluster %d is has %d data point. Need atleast 2 data points in a cluster for OnlineSummarizer.\n", i, summarizer.getCount());
	      }
	    }
	    System.out.printf("Num clusters: %d; maxDistance: %f\n", summarizers.size(), maxDistance);
	  }
	
	/**
	 * Maps each writable to its vector through Iterables.transform, which does no work until
	 * iteration, so every pass over the result reads the files again. The clone gives each element
	 * its own vector object instead of the one held by the writable. A null element fails at once
	 * in checkNotNull.
	 */
	public Iterable<Vector> getVectorsFromWeightedVectorWritableIterable(Iterable<WeightedPropertyVectorWritable> dirIterable) {
	    return Iterables.transform(dirIterable, new Function<WeightedPropertyVectorWritable, Vector>() {
	      @Override
	      public Vector apply(WeightedPropertyVectorWritable input) {
	        Preconditions.checkNotNull(input);
	        return input.getVector().clone();
	      }
	    });
	  }
}
