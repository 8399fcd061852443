/*
 * Runs CsvToVector on a two-line CSV whose first column is a key, then reads back the
 * points.csv.seq sequence file it writes. The checks cover the three vector types, IntWritable
 * keys, and CmetricaException when the output path is an existing plain file.
 */
package com.pelmevan.analytics.library.datamanipulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelmevan.exception.CmetricaException;
import com.pelmevan.library.utils.HDFSUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.mahout.common.Pair;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileIterable;
import org.apache.mahout.math.DenseVector;
import org.apache.mahout.math.RandomAccessSparseVector;
import org.apache.mahout.math.SequentialAccessSparseVector;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.VectorWritable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.collect.Lists;

public class CsvToVectorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<Pair<Writable, VectorWritable>> convert(String... options) throws Exception {
		// A fresh output folder per call keeps repeated conversions in one test apart.
		return convert(folder.newFolder(), options);
	}

	private List<Pair<Writable, VectorWritable>> convert(File output, String... options) throws Exception {
		File input = folder.newFolder();
		Files.write(new File(input, "points.csv").toPath(), "7,1.5,2\n8,0,3\n".getBytes("UTF-8"));
		// Only one option pair is passed on, so options must hold exactly a flag and its value.
		String[] args = { "--input", input.getPath(), "--output", output.getPath(), options[0], options[1] };
		CsvToVector.main(args);
		// Tests index the records in the CSV's line order: 0 for key 7 and 1 for key 8.
		return Lists.newArrayList(new SequenceFileIterable<Writable, VectorWritable>(
				new Path(output.getPath(), "points.csv.seq"), HDFSUtil.getConfiguration()));
	}

	@Test
	public void writesEachVectorType() throws Exception {
		Class<?>[] types = { SequentialAccessSparseVector.class, RandomAccessSparseVector.class, DenseVector.class };
		String[] names = { "sequential", "random", "dense" };
		for (int i = 0; i < names.length; i++) {
			List<Pair<Writable, VectorWritable>> records = convert("--vector-type", names[i]);
			assertEquals(2, records.size());
			// By default the key stays Text even though it is numeric.
			assertEquals(new Text("7"), records.get(0).getFirst());
			Vector vector = records.get(0).getSecond().get();
			assertEquals(types[i], vector.getClass());
			// A dense expected vector is compared against every type, so the check rests on equal
			// values, not on the class.
			assertEquals(new DenseVector(new double[] { 1.5, 2 }), vector);
		}
	}

	@Test
	public void writesIntKeysWithIntWritable() throws Exception {
		List<Pair<Writable, VectorWritable>> records = convert("--int-writable", "true");
		// With --int-writable the key 8 becomes an IntWritable, and the 0 in "8,0,3" still appears
		// as an entry.
		assertEquals(new IntWritable(8), records.get(1).getFirst());
		assertEquals(new DenseVector(new double[] { 0, 3 }), records.get(1).getSecond().get());
	}

	@Test
	public void failsWhenOutputCannotBeWritten() throws Exception {
		// A plain file named taken stands where the output directory goes, so the writer for each
		// vector type must fail.
		File output = folder.newFile("taken");
		for (String type : new String[] { "sequential", "random", "dense" }) {
			try {
				convert(output, "--vector-type", type);
				// This is reached only if no CmetricaException was thrown, and the message names
				// the type that failed.
				fail(type);
			} catch (CmetricaException expected) {
			}
		}
	}
}
