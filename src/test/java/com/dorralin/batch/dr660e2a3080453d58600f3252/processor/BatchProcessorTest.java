/*
 * Runs the csv sub-command end to end on a four-row input with gaps, checking the output shape,
 * stdin/stdout streaming, CSV quoting, passthrough, explanations, settings precedence, help, error
 * messages and offline spooling. Most tests go through score, which writes INPUT to a temporary
 * file, runs with extra options, requires exit code 0 and returns the output lines. Tests that use
 * the standard streams swap them and restore them in finally blocks.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor;

import com.dorralin.mlops.MLOps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The csv sub-command run through BatchProcessor on temporary files with the bundled model.
 */
class BatchProcessorTest {
    private static final String PREDICTIONS = "target_1_PREDICTION,target_0_PREDICTION";
    /**
     * Rows 3 and 4 leave cells empty, so scoring must cope with missing values.
     */
    private static final List<String> INPUT = List.of(
            "id,age,income,plan", "1,19,12000,basic", "2,35,52000,premium", "3,48,,plus", "4,,91000,");

    @TempDir
    Path dir;

    @Test
    void scoresEveryRowIntoClassProbabilities() throws Exception {
        List<String> output = score();

        assertEquals(PREDICTIONS, output.get(0));
        assertEquals(INPUT.size(), output.size());
        for (String row : output.subList(1, output.size())) {
            double[] p = Arrays.stream(row.split(",")).mapToDouble(Double::parseDouble).toArray();
            // The delta of 1e-9 allows for rounding in the two probabilities.
            assertEquals(1.0, p[0] + p[1], 1e-9);
        }
        // As many distinct rows as rows means no two inputs got the same predictions.
        assertEquals(output.size() - 1, Set.copyOf(output.subList(1, output.size())).size());
    }

    @Test
    void streamsSemicolonSeparatedStdinToStdout() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        try {
            // No --delimiter is given, so the semicolons must be recognised from the data; "-"
            // names standard input and output, and the header check below shows the output is
            // comma-separated.
            System.setIn(new ByteArrayInputStream(String.join("\n", INPUT).replace(',', ';').getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(written, true));
            assertEquals(0, run("csv", "--input=-", "--output=-", "--passthrough_columns=id"));
        } finally {
            // Restoring in finally keeps a failed assertion from leaving later tests on the
            // swapped streams.
            System.setIn(in);
            System.setOut(out);
        }
        List<String> output = written.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList());
        assertEquals("id," + PREDICTIONS, output.get(0));
        // The passthrough ids come back in input order.
        assertEquals(List.of("1", "2", "3", "4"), output.subList(1, output.size()).stream()
                .map(row -> row.split(",")[0]).collect(Collectors.toList()));
    }

    @Test
    void readsCrlfRowsWithLineBreaksInQuotedCells() throws Exception {
        // Rows end in CRLF, the first data row holds a quoted cell with a line break, and the
        // trailing empty string gives the last row its own CRLF.
        Path input = Files.writeString(dir.resolve("crlf.csv"),
                String.join("\r\n", INPUT.get(0), "1,19,12000,\"basic\nplan\"", INPUT.get(2), ""));
        Path output = dir.resolve("crlf-out.csv");

        assertEquals(0, run("csv", "--input=" + input, "--output=" + output));
        List<String> rows = Files.readAllLines(output);
        // The quoted line break stays inside one record, so the output has only a header and two
        // rows.
        assertEquals(3, rows.size());
        // The unquoted row must score exactly as it does in the comma-separated LF input.
        assertEquals(score().get(2), rows.get(2));
    }

    @Test
    void keepsAllOrTheNamedPassthroughColumns() throws Exception {
        assertEquals(INPUT.get(0) + "," + PREDICTIONS, score("--passthrough_columns=All").get(0));
        // Named columns follow the input's column order, not the order given in the option.
        assertEquals("id,plan," + PREDICTIONS, score("--passthrough_columns=plan,id").get(0));
    }

    @Test
    void addsExplanationsOfTheModelFeatures() throws Exception {
        List<String> output = score("--with_explanations", "--max_codes=2");

        // --max_codes=2 caps the explanations at two, so the header's last column belongs to the
        // second one.
        assertTrue(output.get(0).endsWith(",EXPLANATION_2_QUALITATIVE_STRENGTH"));
        assertFalse(output.get(0).contains("EXPLANATION_3"));
        for (String row : output.subList(1, output.size())) {
            String[] cells = row.split(",");
            // After the two probabilities, the third cell names one of the three features other
            // than id and the fourth holds a nonzero number.
            assertTrue(Set.of("age", "income", "plan").contains(cells[2]), row);
            assertNotEquals(0.0, Double.parseDouble(cells[3]), row);
        }
        // Without --max_codes the model's own maximum of 3 stays.
        assertTrue(score("--with_explanations").get(0).endsWith(",EXPLANATION_3_QUALITATIVE_STRENGTH"));
    }

    @Test
    void commandLineWinsOverConfigDirectoryWhichWinsOverDefaults() throws Exception {
        Path config = Files.createDirectory(dir.resolve("config"));
        // The properties file sets the same passthrough setting as --passthrough_columns.
        Files.writeString(config.resolve("batch.properties"), "com.dorralin.predictions.batch.passthrough.columns=id\n");

        assertEquals("id," + PREDICTIONS, score("--config=" + config).get(0));
        // The command line value replaces the file's value rather than adding to it.
        assertEquals("plan," + PREDICTIONS, score("--config=" + config, "--passthrough_columns=plan").get(0));
    }

    @Test
    void printsHelpWithoutArgumentsOrWithHelpAndFailsOnAnotherSubCommand() {
        assertTrue(stdout(0).contains("csv --input=FILE --output=FILE"));
        assertTrue(stdout(0, "csv", "--help").contains("  --input=<value>           Specifies source of data"));
        assertTrue(stdout(0, "--help").contains("Usage:"));
        // An unknown sub-command still prints the usage to standard output, but exits 1.
        assertTrue(stdout(1, "json").contains("Usage:"));
    }

    @Test
    void reportsInputErrorsWithoutStackTrace() throws Exception {
        // The input file is written first so the later cases fail for the reason they name, not
        // for a missing input.
        Path input = input();
        assertEquals("Error: Unknown option=[no_such_option].", stderr("csv", "--no_such_option"));
        assertTrue(stderr("csv", "--chunk_size").startsWith("Error: The parameter: --chunk_size"));
        assertTrue(stderr("csv", "--input=" + input, "--config=" + dir.resolve("missing")).startsWith("Error: "));
        assertTrue(stderr("csv", "--input=" + dir.resolve("missing.csv")).startsWith("Error: "));
        // A model id other than the bundled one is rejected and named in the message.
        assertTrue(stderr("csv", "--input=" + input, "--model_id=dr0").contains("Model id=[dr0]"));
    }

    @Test
    void spoolsPredictionsOfflineWithMlops() throws Exception {
        // The same settings MLOPS_DEPLOYMENT_ID and MLOPS_FILESYSTEM_DIRECTORY give.
        Path spool = dir.resolve("spool");
        MLOps.getInstance().setDeploymentId("deployment-1");
        MLOps.getInstance().setFilesystemSpooler(spool.toString());

        score("--enable_mlops", "--disable_agent");

        String records;
        try (Stream<Path> files = Files.list(spool)) {
            // The spool files are joined and searched as text, so each check below is a JSON
            // substring.
            records = files.map(file -> readString(file)).collect(Collectors.joining());
        }
        assertTrue(records.contains("\"type\":\"predictions_data\""), records);
        // The features of each row and its per-class probabilities, in label order.
        assertTrue(records.contains("\"age\":[\"19\",\"35\",\"48\",\"\"]"), records);
        // The first row's probabilities, label 1 then label 0, as classNames orders them.
        assertTrue(records.contains("\"predictions\":[[0.14185106490048782,0.8581489350995122],"), records);
        assertTrue(records.contains("\"classNames\":[\"1\",\"0\"]"), records);
        assertTrue(records.contains("\"numPredictions\":4"), records);
        assertTrue(records.contains("\"deploymentId\":\"deployment-1\""), records);
    }

    private List<String> score(String... options) throws Exception {
        Path output = dir.resolve("out.csv");
        String[] args = Stream.concat(Stream.of("csv", "--input=" + input(), "--output=" + output), Stream.of(options))
                .toArray(String[]::new);
        assertEquals(0, run(args));
        return Files.readAllLines(output);
    }

    private Path input() throws Exception {
        // Rewritten on every call, so each run reads the same INPUT.
        return Files.write(dir.resolve("in.csv"), INPUT);
    }

    private static int run(String... args) {
        return new BatchProcessor("dr660e2a3080453d58600f3252").execute(args);
    }

    private static String stdout(int exitCode, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(written, true));
            assertEquals(exitCode, run(args));
        } finally {
            System.setOut(out);
        }
        return written.toString(StandardCharsets.UTF_8);
    }

    /** The error output of a failing run; it must hold no stack trace. */
    private static String stderr(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(written, true));
            assertEquals(1, run(args));
        } finally {
            System.setErr(err);
        }
        String message = written.toString(StandardCharsets.UTF_8);
        // Stack frame lines start with a tab and "at ", so their absence means no stack trace was
        // printed.
        assertFalse(message.contains("\tat "), message);
        return message.trim();
    }

    private static String readString(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            // Files.readString throws a checked IOException, which the lambda in the stream's map
            // cannot throw, so it is wrapped.
            throw new RuntimeException(e);
        }
    }
}
