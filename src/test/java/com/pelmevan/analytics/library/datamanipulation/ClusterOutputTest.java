/*
 * Feeds ClusterOutput a clustered-points dump in text form and checks the file it writes: one line
 * per key, listing the names of that key's points. A record line too short to split into its
 * fields must raise CmetricaException.
 */
package com.pelmevan.analytics.library.datamanipulation;

import static org.junit.Assert.assertEquals;

import com.pelmevan.exception.CmetricaException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterOutputTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void groupsNamesById() throws Exception {
		File input = folder.newFile("dump.txt");
		// Two header lines come before the records, and key 4 appears twice with key 7 between, so
		// grouping must gather across the whole file.
		Files.write(input.toPath(), ("Input Path: clusteredPoints\nKey class: IntWritable\n"
				+ "Key: 4: Value: 1.0: /doc1 = [1.000, 1.000]\n"
				+ "Key: 7: Value: 1.0: /doc2 = [9.000, 9.000]\n"
				+ "Key: 4: Value: 1.0: /doc3 = [1.200, 0.900]\n").getBytes("UTF-8"));
		File output = new File(folder.getRoot(), "out.txt");

		ClusterOutput.main(new String[] { "--input", input.getPath(), "--output", output.getPath() });

		// Key 4 collects doc1 and doc3 with their leading slash dropped, giving " 4~ doc1 , doc3
		// ", then key 7 gives " 7~ doc2 ".
		assertEquals(Arrays.asList(" 4~ doc1 , doc3 ", " 7~ doc2 "), Files.readAllLines(output.toPath()));
	}

	@Test(expected = CmetricaException.class)
	public void failsOnALineWithTooFewFields() throws Exception {
		File input = folder.newFile("dump.txt");
		// The third line lacks the Value parts a record carries.
		Files.write(input.toPath(), "Input Path: clusteredPoints\nKey class: IntWritable\nKey: 4 has no value here\n".getBytes("UTF-8"));
		ClusterOutput.main(new String[] { "--input", input.getPath(), "--output", new File(folder.getRoot(), "out.txt").getPath() });
	}
}
