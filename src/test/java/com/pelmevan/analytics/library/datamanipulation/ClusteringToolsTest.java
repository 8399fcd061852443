/*
 * Builds one real k-means result for the whole class, then checks the tools that read it. Six
 * labelled points in two tight groups pass through CsvToVector into dense vectors and then through
 * Mahout's sequential KMeansDriver with k = 2. The dump tests expect each cluster, marked by VL-,
 * to hold exactly one group of ids, either 1 to 3 or 4 to 6. They also expect an optional metadata
 * file with one line per cluster, and evaluation figures only when --evaluate is passed. The
 * metrics test checks per-cluster rows and two summary lines.
 */
package com.pelmevan.analytics.library.datamanipulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.mahout.clustering.kmeans.KMeansDriver;
import org.apache.mahout.common.RandomUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ClusteredPointProcessor and ClusteringMetrics over the output of Mahout's own k-means.
 */
public class ClusteringToolsTest {

	/**
	 * A class rule keeps the folder alive across tests, so the shared k-means output stays
	 * available to each of them.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File kmeans;

	@BeforeClass
	public static void cluster() throws Exception {
		File input = folder.newFolder("csv");
		Files.write(new File(input, "points.csv").toPath(),
				"1,1,1\n2,1.2,0.9\n3,0.8,1.1\n4,9,9\n5,9.1,8.8\n6,8.9,9.2\n".getBytes("UTF-8"));
		File vectors = new File(folder.getRoot(), "vectors");
		CsvToVector.main(new String[] { "--input", input.getPath(), "--output", vectors.getPath(), "--vector-type", "dense" });
		kmeans = new File(folder.getRoot(), "kmeans");
		// Seeding Mahout's random source makes the initial centers, and thus the clusters, repeat
		// across runs.
		RandomUtils.useTestSeed();
		// -cl also writes the clustered points, -ow overwrites any earlier output, and -xm
		// sequential runs in-process instead of as MapReduce jobs.
		KMeansDriver.main(new String[] { "-i", vectors.getPath(), "-o", kmeans.getPath(),
				"-c", new File(folder.getRoot(), "init").getPath(), "-k", "2", "-x", "10", "-cl", "-ow", "-xm", "sequential" });
	}

	private String process(String name, boolean evaluate) throws Exception {
		File dump = new File(folder.getRoot(), name + ".txt");
		File metadata = new File(folder.getRoot(), name + ".meta");
		String[] args = { "--input", kmeans.getPath(), "--output", dump.getPath(), "--metadata-path", metadata.getPath(), "--evaluate" };
		// Without evaluation, the trailing --evaluate flag is dropped by copying all but the last
		// argument.
		ClusteredPointProcessor.main(evaluate ? args : Arrays.copyOf(args, args.length - 1));

		List<String> lines = Files.readAllLines(metadata.toPath());
		assertEquals(2, lines.size());
		// The first metadata line starts with a number, then ~, the VL- cluster id and its {n=...
		// summary.
		assertTrue(lines.get(0), lines.get(0).matches("\\d+~VL-\\d+\\{n=.*"));
		return new String(Files.readAllBytes(dump.toPath()), "UTF-8");
	}

	@Test
	public void dumpsClustersWithTheirPoints() throws Exception {
		String dump = process("dump", false);
		// Splitting on VL- gives the text before the first cluster plus one piece per cluster, so
		// three pieces mean two clusters.
		String[] clusters = dump.split("VL-");
		assertEquals(3, clusters.length);
		for (int i = 1; i < clusters.length; i++) {
			// The two matches differ only when a piece lists ids 1 to 3 or ids 4 to 6, but not
			// both.
			assertTrue(dump, clusters[i].matches("(?s).*: 1 = .*: 2 = .*: 3 = .*") != clusters[i].matches("(?s).*: 4 = .*: 5 = .*: 6 = .*"));
		}
		assertTrue(dump, !dump.contains("Inter-Cluster Density"));
	}

	@Test
	public void dumpsWithoutMetadataPath() throws Exception {
		File dump = new File(folder.getRoot(), "plain.txt");
		ClusteredPointProcessor.main(new String[] { "--input", kmeans.getPath(), "--output", dump.getPath() });
		// After dropping the leading piece, two VL- markers remain, one per cluster.
		assertEquals(2, new String(Files.readAllBytes(dump.toPath()), "UTF-8").split("VL-").length - 1);
	}

	@Test
	public void appendsEvaluationWhenAsked() throws Exception {
		String dump = process("evaluated", true);
		assertTrue(dump, dump.matches("(?s)VL-.*: 6 = .*Inter-Cluster Density: .*CDbw Separation: .*"));
	}

	@Test
	public void writesMetricsPerCluster() throws Exception {
		File output = new File(folder.getRoot(), "metrics.csv");
		ClusteringMetrics.main("--centroid", new File(kmeans, "clusters-1-final").getPath(),
				"--clustered-point", new File(kmeans, "clusteredPoints").getPath(), "--output", output.getPath());

		List<String> lines = Files.readAllLines(output.toPath());
		// The five lines are a header, two cluster rows and two summary lines.
		assertEquals(5, lines.size());
		assertTrue(lines.get(0).startsWith("cluster,distance.mean,"));
		// Each row holds the cluster id, a mean distance below 1, further columns, and finally 3
		// points.
		assertTrue(lines.get(1), lines.get(1).matches("0,0\\.\\d+,.*,3"));
		assertTrue(lines.get(2), lines.get(2).matches("1,0\\.\\d+,.*,3"));
		// Dunn is d / max median and Davies-Bouldin (mean0 + mean1) / d for the centroid distance d,
		// so their product holds the rows' own Euclidean distances alone.
		String[] row0 = lines.get(1).split(","), row1 = lines.get(2).split(",");
		// Summary lines have the form label : value.
		double product = Double.parseDouble(lines.get(3).split(" : ")[1]) * Double.parseDouble(lines.get(4).split(" : ")[1]);
		assertEquals((Double.parseDouble(row0[1]) + Double.parseDouble(row1[1]))
				/ Math.max(Double.parseDouble(row0[5]), Double.parseDouble(row1[5])), product, 0.001);
	}
}
