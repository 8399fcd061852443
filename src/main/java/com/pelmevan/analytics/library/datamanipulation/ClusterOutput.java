/*
 * Turns a Mahout clustering text dump into one line per cluster that lists its member names. run
 * prepares the Hadoop configuration and the input and output options. fileRead then reads the
 * local input file, groups values by the second colon-separated field in first-seen order, and
 * appends key~values lines to the output file.
 */
package com.pelmevan.analytics.library.datamanipulation;

import com.pelmevan.exception.CmetricaException;
import com.pelmevan.library.utils.HDFSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.common.AbstractJob;

/**
 * Parse output files of mahout cluster
 */
public class ClusterOutput extends AbstractJob {

    /**
     * Run the cluster output parsing
     *
     * @param args
     *            the argument list
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        ToolRunner.run(HDFSUtil.getConfiguration(), new ClusterOutput(), args);
    }

    @Override
    public int run(String[] args) throws Exception {


        // ToolRunner supplies a configuration when the job starts from main; this covers callers
        // that call run directly.
        if(this.getConf() == null){
            this.setConf(HDFSUtil.getConfiguration());
        }

        addInputOption();
        addOutputOption();

        // A null result means parsing failed or help was requested, and the job returns -1 without
        // touching any file.
        if (parseArguments(args) == null) {
            return -1;
        }

        fileRead(getInputFile().toString(), getOutputFile().toString());

        return 0;
    }

    /**
     *
     * @param inputFile    Input file Ex: clusterdump , clusteredPoints/part-m-00000
     * @param outputFile   Output file Ex: /tmp/test.txt
     */
    private void fileRead(String inputFile, String outputFile){
        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        FileWriter fileWriter = null;
        BufferedWriter out = null;

        Map<String,String> mpIdData = new LinkedHashMap<String,String>();
        try {
            fstream = new FileInputStream(inputFile);
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));
            String strLine = "";
            int  lineNumber = 0;
            while ((strLine = br.readLine()) != null)   {
                lineNumber++;
                // The first two lines and any line shorter than 20 characters are skipped.
                if (lineNumber >= 3 && strLine.length()  >= 20) {
                    String[] fields = strLine.split(":");
                    if (mpIdData.containsKey(fields[1])) {
                        String val = mpIdData.get(fields[1]) + ","
                                + fields[4].split("=")[0].replace("/", "");
                        mpIdData.put(fields[1], val);
                    } else {
                        String val = fields[4].split("=")[0].replace("/", "");
                        mpIdData.put(fields[1], val);
                    }
                }
            }
            in.close();

            // The file is opened in append mode, so rerunning onto the same output file adds the
            // lines again instead of replacing them.
            fileWriter = new FileWriter(outputFile, true);
            out = new BufferedWriter(fileWriter);

            for(Map.Entry<String, String> entry : mpIdData.entrySet())   {
                out.write(entry.getKey());
                out.write("~"+entry.getValue());
                out.write("\n");
            }

        out.close();
        } catch (Exception e) {
            // Any failure, including a line with too few fields, ends the run.
            throw new CmetricaException("Error while reading cluster output " + inputFile, e);
        }
    }
}
