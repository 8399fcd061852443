/*
 * Dumps the final clusters of a Mahout clustering run and can also export them as metadata. run
 * finds the clusters-*-final directory under the input path and hands it, together with the
 * clusteredPoints directory, to Mahout's ClusterDumper to write the output file. When
 * metadata-path is given, sequenceToCsv then reads that directory's part files directly and writes
 * one key~cluster line per record to a local file.
 */
package com.pelmevan.analytics.library.datamanipulation;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.pelmevan.exception.CmetricaException;
import com.pelmevan.library.utils.HDFSUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.clustering.iterator.ClusterWritable;
import org.apache.mahout.common.AbstractJob;
import org.apache.mahout.common.commandline.DefaultOptionCreator;
import org.apache.mahout.utils.SequenceFileDumper;
import org.apache.mahout.utils.clustering.ClusterDumper;

/**
 * Parse Clustered Points File
 */
public class ClusteredPointProcessor extends AbstractJob {

    /**
     * Run the clustered point processing
     *
     * @param args the argument list
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        ToolRunner.run(HDFSUtil.getConfiguration(), new ClusteredPointProcessor(), args);
    }

    @Override
    public int run(String[] args) throws Exception {

        // This is needed when run is called without ToolRunner, which otherwise supplies the
        // configuration.
        if(this.getConf() == null){
            this.setConf(HDFSUtil.getConfiguration());
        }
        final DefaultOptionBuilder builder = new DefaultOptionBuilder();
        final ArgumentBuilder argumentBuilder = new ArgumentBuilder();

        addInputOption();
        addOutputOption();
        // Options given a fourth argument carry a default value; the others have none.
        addOption("outputFormat", "of", "The optional output format to write the results as.  Options: TEXT, CSV or GRAPH_ML", "TEXT");
        addOption("substring", "b", "The number of chars of the asFormatString() to print");
        addOption("numWords", "n", "The number of top terms to print");
        addOption("pointsDir", "p", "The directory containing points sequence files mapping input vectors to their cluster.  "
                + "If specified, then the program will output the points associated with a cluster");
        addOption("samplePoints", "sp", "Specifies the maximum number of points to include _per_ cluster.  The default is to include all points");
        addOption("dictionary", "d", "The dictionary file");
        addOption("dictionaryType", "dt", "The dictionary file type (text|sequencefile)", "text");
        addFlag("evaluate", "e",  "Run ClusterEvaluator and CDbwEvaluator over the input.  The output will be appended to the rest of the output at the end.");
        addOption(DefaultOptionCreator.distanceMeasureOption().create());
        // Takes exactly one value. Without it, no metadata file is written.
        addOption(builder.withLongName("metadata-path").withRequired(false)
                .withArgument(argumentBuilder.withName("metadata-path").withMinimum(1).withMaximum(1).create())
                .withDescription("Meta Data Path")
                .withShortName("mo").create());

        // Returns -1 when parsing fails or help is requested, before any file system access.
        if (parseArguments(args) == null) {
            return -1;
        }

        FileSystem fs = FileSystem.get(getConf());
        Path finalClustersPattern = new Path(getInputPath(), "clusters-*-final");
        // The pattern matches names such as clusters-10-final and is resolved against the input
        // path.
        FileStatus[] dirFileStatus = fs.globStatus(finalClustersPattern);
        System.out.println("Length "+dirFileStatus.length);

        for(int i=0;i<dirFileStatus.length;i++){
            System.out.println("File name " + dirFileStatus[i].getPath().toString());
        }

        String clusterMetaDataPath = getOption("metadata-path");

        // With no match, nothing is written and the job still returns 0; with several matches,
        // only the first entry returned by the glob is used.
        if (dirFileStatus.length > 0) {
            String seqFileDir = dirFileStatus[0].getPath().toString();

            String pointsDir = new Path(getInputPath(), "clusteredPoints").toString();
            String format = null;

            if (hasOption("outputFormat")) {
                // valueOf checks the name against ClusterDumper's format enum and is
                // case-sensitive, so "csv" throws while "CSV" passes through unchanged.
                format = ClusterDumper.OUTPUT_FORMAT.valueOf(getOption("outputFormat")).toString();
            }

            String outputFile  = getOutputPath().toString();
            // The dumper's --evaluate is a flag: it is passed alone, and only when given here.
            boolean evaluate = hasOption("evaluate");

            dumpCluster(seqFileDir,pointsDir,outputFile,evaluate,format);

            // The dump is written first; metadata is exported only when -mo was given, and it
            // comes from the same final clusters directory.
            if (clusterMetaDataPath != null) {
                sequenceToCsv(seqFileDir, pointsDir, clusterMetaDataPath);
            }

        }
        return 0;
    }

    private void dumpCluster(String seqFileDir,String clusteredPoints,String outputFile,boolean evaluate,String format) throws Exception{
        // Flags and values alternate here, so --evaluate, which takes no value, sits last where it
        // can be cut off.
        String[] args = {
                buildOption("input"), seqFileDir,
                buildOption("output"), outputFile,
                buildOption("outputFormat"),format,
                buildOption("pointsDir"),clusteredPoints,
                buildOption("evaluate")
        };
        // Without evaluation the copy drops the last element, leaving 8 of the 9 strings.
        ClusterDumper.main(evaluate ? args : Arrays.copyOf(args, args.length - 1));
    }

    private void seqDumperCluster(String seqFileDir, String clusterMetaDataPath) throws Exception{
        SequenceFileDumper.main(new String[]{
                buildOption("input"), seqFileDir,
                buildOption("output"), clusterMetaDataPath,
                buildOption("quiet")
        });
    }

    private static final String buildOption(String option) {
        // Builds a long option name, e.g. "input" becomes "--input".
        return String.format("--%s", option);
    }

    private void sequenceToCsv(String seqFileDir, String pointsDir, String clusterMetaDataPath) throws IOException{
        // Opens the file system with a fresh configuration from HDFSUtil rather than the job's
        // own.
        Configuration conf = HDFSUtil.getConfiguration();
        FileSystem fs = FileSystem.get(conf);
        try{
            Path clusterFinal = new Path(seqFileDir);
            File metadataFile = new File(clusterMetaDataPath);
            Writer writer = Files.newWriter(metadataFile, Charsets.UTF_8);
            // Lists every entry in the final clusters directory; only entries whose names start
            // with part- are read as sequence files.
            FileStatus[] dirFileStatus = fs.globStatus(new Path(clusterFinal, "*"));
            System.out.println("Length of File "+dirFileStatus.length);
            for(FileStatus fileStatus : dirFileStatus) {
                Path sequenceFile = fileStatus.getPath();
                System.out.println("Path "+sequenceFile.toString());
                if (!sequenceFile.getName().startsWith("part-")) {
                    continue;
                }
                SequenceFile.Reader reader = new SequenceFile.Reader(fs, sequenceFile, conf);
                IntWritable key = new IntWritable();
                ClusterWritable value = new ClusterWritable();
                // Each record is an IntWritable key and a ClusterWritable; reader.next fills these
                // same two objects each time, and each record becomes one UTF-8 line of the form
                // key~cluster text.
                while (reader.next(key, value)) {
                    // The console copy also shows the cluster id between the key and the text.
                    System.out.println(key.toString()+"~~~"+value.getValue().getId()+"~~~"+value.getValue());
                    writer.write(key.toString()+"~"+value.getValue()+"\n");
                }
                reader.close();
                System.out.println("-----------------------------------");
            }
            writer.close();
        } catch (IOException e) {
            // Read and write failures are rethrown unchecked with the metadata path in the
            // message.
            throw new CmetricaException("Error while writing cluster metadata " + clusterMetaDataPath, e);
        }
    }

}
