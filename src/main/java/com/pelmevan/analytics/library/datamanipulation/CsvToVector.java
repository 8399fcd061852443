/*
 * Converts comma-separated text files into Hadoop SequenceFiles of key/VectorWritable pairs,
 * writing one ".seq" output per input file. run reads the options and calls convert. convert
 * expands the input path into plain files and sends each one to the converter chosen by the vector
 * type. The three converters share the same line format and the same key handling, and differ only
 * in the Vector class they build. Each converter opens and closes its own reader and writer, and
 * wraps read or write failures in CmetricaException.
 */
package com.pelmevan.analytics.library.datamanipulation;

import com.pelmevan.exception.CmetricaException;
import com.pelmevan.library.utils.HDFSUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.common.AbstractJob;
import org.apache.mahout.common.iterator.sequencefile.PathFilters;
import org.apache.mahout.math.DenseVector;
import org.apache.mahout.math.RandomAccessSparseVector;
import org.apache.mahout.math.SequentialAccessSparseVector;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.VectorWritable;

public class CsvToVector extends AbstractJob{
	
	public static void main(String[] args) throws Exception {
		  ToolRunner.run(HDFSUtil.getConfiguration(), new CsvToVector(), args);
	}

	public int run(String[] args) throws Exception 
	{
		if(getConf() == null)
		{
			setConf(HDFSUtil.getConfiguration());
		}
		
		DefaultOptionBuilder builder = new DefaultOptionBuilder();

		ArgumentBuilder argumentBuilder = new ArgumentBuilder();

		addInputOption();

		addOutputOption();
		
		// Picks the converter in convert: "sequential" (the default), "random" or "dense".
		addOption(
				builder.withLongName("vector-type")
				.withRequired(false)
				.withArgument(
						argumentBuilder
						.withName("vector-type")
						.withDefault("sequential")
						.withMinimum(1).withMaximum(1).create())
						.withDescription("Vector type")
						.withShortName("vt").create());

		addOption(
				builder.withLongName("int-writable")
				.withRequired(false)
				.withArgument(
						argumentBuilder
						.withName("int-writable")
						.withDefault("false")
						.withMinimum(1).withMaximum(1).create())
						.withDescription("Integer Writable")
						.withShortName("wr").create());
		
		
		Map<String, List<String>> parsedArgs = parseArguments(args);
		if (parsedArgs == null) {
			return -1;
		}

		Path input = getInputPath(); 
		Path output = getOutputPath();
		String vectorType = getOption("vector-type");
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value
		// gives Text keys.
		boolean intWritable = Boolean.parseBoolean(getOption("int-writable"));
		
		convert(getConf(), input, output, vectorType,intWritable);

		return 0;

	}
	
	/**
	 * Returns the directory that was written to; run does not use the returned value.
	 */
	private Path convert(Configuration conf, Path inputDir, Path outputDir,String vectorType,boolean intWritable) throws IOException{
		
		if(outputDir == null)
		{
			// With no output path, files go under a "data" child of the input; for example, /in
			// gives /in/data.
			outputDir = createOutputPath(inputDir);
		}
		
		FileSystem fs = FileSystem.get(inputDir.toUri(), conf);
		System.out.println("Input " + inputDir);
		System.out.println("Is Directory " + fs.getFileStatus(inputDir).isDir());
		Path inputPathPattern;

		// A directory expands to all its direct entries through the "*" glob, while a single file
		// serves as its own pattern.
		if (fs.getFileStatus(inputDir).isDir()) {
			inputPathPattern = new Path(inputDir, "*");
		} else {
			inputPathPattern = inputDir;
		}
		
		// Mahout's logsCRCFilter filters the matched entries before conversion.
		FileStatus[] inputFiles = fs.globStatus(inputPathPattern,
				PathFilters.logsCRCFilter());
		
		for (FileStatus fileStatus : inputFiles) {
			// Subdirectories are skipped, not searched.
			if (!fileStatus.isDir()) {
				switch (vectorType) {
				case "sequential":
					convertSequentialSparse(conf, fileStatus.getPath(), outputDir, fs, intWritable);
					break;
				case "random":
					convertRandomSparse(conf, fileStatus.getPath(), outputDir, fs, intWritable);
					break;
				case "dense":
					convertDense(conf, fileStatus.getPath(), outputDir, fs, intWritable);
					break;

				// An unrecognised vector type converts nothing, and run still returns 0.
				default:
					break;
				}
			}
		}
		
		return outputDir;
	}
	
	private Path createOutputPath(Path inputDir)
	{
		return new Path(inputDir,"data");
	}
	
	/**
	 * Each input file gets its own output named after it; for example, points.csv becomes
	 * outputDir/points.csv.seq. Try-with-resources closes both streams, and any IOException is
	 * rethrown as CmetricaException naming the file.
	 */
	private void convertRandomSparse(Configuration conf, Path filePath, Path outputDir, FileSystem fs, boolean intWritable) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(filePath)));
				SequenceFile.Writer writer = new SequenceFile.Writer(fs, conf, new Path(outputDir, filePath.getName() + ".seq"), intWritable ? IntWritable.class : Text.class, VectorWritable.class)) {
			String line;
			String c[];
			double d[];
			Vector vec;
			VectorWritable writable;
			// The first field of each line is the key (Text, or IntWritable with --int-writable true)
			// and the rest are the vector values. For
			// example, "a,1.5,2" gives key "a" and a vector of size 2 holding 1.5 and 2.0. A line
			// with only a key gives a size-0 vector.
			while ((line = reader.readLine()) != null) {
				// String.split drops trailing empty fields, so "a,1,2," gives a vector of size 2.
				// An empty field in the middle makes Double.parseDouble throw
				// NumberFormatException, which is not caught here.
				c = line.split(",");
				d = new double[c.length - 1];
				for (int i = 1; i < c.length; i++) {
					d[i - 1] = Double.parseDouble(c[i]);
				}
				// The size comes from each line's own field count, so lines in one file can give
				// vectors of different sizes.
				vec = new RandomAccessSparseVector(c.length - 1);
				vec.assign(d);
				writable = new VectorWritable();
				writable.set(vec);
				// With IntWritable keys, a first field that is not an integer throws
				// NumberFormatException and stops the conversion; an empty line does the same,
				// since its only field is "".
				writer.append(intWritable ? new IntWritable(Integer.parseInt(c[0])) : new Text(c[0]), writable);
			}
		} catch (IOException e) {
			throw new CmetricaException("Error while converting " + filePath, e);
		}
	}
	
	/**
	 * Uses the same line format, key handling and output naming as convertRandomSparse, but builds
	 * a SequentialAccessSparseVector.
	 */
	private void convertSequentialSparse(Configuration conf, Path filePath, Path outputDir, FileSystem fs, boolean intWritable) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(filePath)));
				SequenceFile.Writer writer = new SequenceFile.Writer(fs, conf, new Path(outputDir, filePath.getName() + ".seq"), intWritable ? IntWritable.class : Text.class, VectorWritable.class)) {
			String line;
			String c[];
			double d[];
			Vector vec;
			VectorWritable writable;
			while ((line = reader.readLine()) != null) {
				c = line.split(",");
				d = new double[c.length - 1];
				for (int i = 1; i < c.length; i++) {
					d[i - 1] = Double.parseDouble(c[i]);
				}

				vec = new SequentialAccessSparseVector(c.length - 1);
				vec.assign(d);
				writable = new VectorWritable();
				writable.set(vec);
				writer.append(intWritable ? new IntWritable(Integer.parseInt(c[0])) : new Text(c[0]), writable);
			}
		} catch (IOException e) {
			throw new CmetricaException("Error while converting " + filePath, e);
		}
	}
	
	/**
	 * Uses the same line format and output naming, but builds a DenseVector directly from the
	 * parsed array instead of assigning the values into a new vector of the field-count size.
	 */
	private void convertDense(Configuration conf, Path filePath, Path outputDir, FileSystem fs, boolean intWritable) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(filePath)));
				SequenceFile.Writer writer = new SequenceFile.Writer(fs, conf, new Path(outputDir, filePath.getName() + ".seq"), intWritable ? IntWritable.class : Text.class, VectorWritable.class)) {
			String line;
			String c[];
			double d[];
			Vector vec;
			VectorWritable writable;
			while ((line = reader.readLine()) != null) {
				c = line.split(",");
				d = new double[c.length - 1];
				for (int i = 1; i < c.length; i++) {
					d[i - 1] = Double.parseDouble(c[i]);
				}

				vec = new DenseVector(d);
				writable = new VectorWritable();
				writable.set(vec);
				writer.append(intWritable ? new IntWritable(Integer.parseInt(c[0])) : new Text(c[0]), writable);
			}
		} catch (IOException e) {
			throw new CmetricaException("Error while converting " + filePath, e);
		}
	}
}
