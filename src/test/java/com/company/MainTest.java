/*
 * Runs Main as a separate Java process in a temporary folder and checks the text report, the JSON
 * report, settings handling and feature mode on a document holding two near-copies of one
 * paragraph. A few static Main helpers are also called directly.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

    /**
     * Takes the verb through %s, so the two copies in Doc differ by one word; lines end in \r\n
     * like the reports do.
     */
    static final String Repeated = "Open the settings file and change the maximum group size before %s the checker.\r\n"
            + "The checker reads every sentence of the document and compares the remaining words.\r\n"
            + "Groups of similar sentences are written to the text report and the JSON report.\r\n";
    static final String Unrelated = "Our team visited the old lighthouse near the harbour last summer.";
    /**
     * The copies are separated by unrelated sentences, and Unrelated sits right after the first
     * one.
     */
    static final String Doc = "The weather today is cold and windy across the northern hills.\r\n"
            + String.format(Repeated, "running") + Unrelated + "\r\n"
            + "Fresh bread from the corner bakery sells out early every morning.\r\n"
            + String.format(Repeated, "starting") + "Musicians practised loudly in the basement until midnight.\r\n";

    @TempDir
    Path dir;

    // runs the program as a user would, in its own folder with the data and model files and the given settings
    String RunMain(String settings, String doc) throws Exception
    {
        // The data and model files are taken by bare name, so they must exist in the test's
        // working directory.
        for (String name : new String[]{"stop_word.txt", "en-lemmatizer.dict", "en-sent.bin", "en-pos-perceptron.bin"})
            Files.copy(Paths.get(name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        // With null, a settings file left by an earlier call in the same test is removed, so the
        // program runs without one.
        if (settings != null)
            Files.writeString(dir.resolve("settings.ini"), settings);
        else
            Files.deleteIfExists(dir.resolve("settings.ini"));
        Files.writeString(dir.resolve("doc.txt"), doc);
        // Uses the current JVM and class path, and runs in dir so doc.txt, settings.ini and the
        // report files resolve there.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "com.company.Main", "doc.txt")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads to end of stream before waiting, so the child cannot stall on a full output pipe;
        // stderr is merged in.
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The printed output becomes the failure message on timeout; the exit code is not checked.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), printed);
        return Files.readString(dir.resolve("out.txt"));
    }

    static String Settings(String key, String value) throws Exception
    {
        // The key is used as a regex, and . stops at the line end, so only the rest of that key's
        // line is replaced; an absent key leaves the text unchanged.
        return Files.readString(Paths.get("settings.ini")).replaceAll(key + "=.*", key + "=" + value);
    }

    @Test
    void FindsRepeatedParagraph() throws Exception
    {
        String out = RunMain(Files.readString(Paths.get("settings.ini")), Doc);
        for (String verb : new String[]{"running", "starting"})
        {
            // The report joins lines with two spaces: "checker.\r\nThe" becomes "checker.  The",
            // and the final \r\n is trimmed away.
            String copy = String.format(Repeated, verb).replace("\r\n", "  ").trim();
            assertTrue(out.contains("<<SIM START>>\r\n  " + copy + "\r\n<<SIM END>>"), out);
        }
        // The two copies differ only in running and starting, yet they form a single group.
        assertTrue(out.trim().endsWith("Total 1 groups found!"), out);
        assertFalse(out.contains(Unrelated), out);

        // a paragraph copied word for word three times is one group of three copies
        String copy = String.format(Repeated, "running").replace("\r\n", "  ").trim();
        // Makes both copies identical and appends a third; Doc already ends in \r\n, so the third
        // starts on its own line.
        out = RunMain(Files.readString(Paths.get("settings.ini")), Doc.replace("starting", "running") + String.format(Repeated, "running"));
        // With limit -1, trailing empty pieces are kept, so pieces minus one is the count even
        // when the report ends with the block.
        assertEquals(3, out.split(Pattern.quote("<<SIM START>>\r\n  " + copy + "\r\n<<SIM END>>"), -1).length - 1, out);
    }

    @Test
    void JsonReportCutsEachCopyFromTheDocument() throws Exception
    {
        RunMain(Files.readString(Paths.get("settings.ini")), Doc);
        JSONObject json = (JSONObject) new JSONParser().parse(Files.readString(dir.resolve("out.json")));
        JSONArray groups = (JSONArray) json.get("groups");
        assertEquals(1, groups.size());
        JSONObject group = (JSONObject) groups.get(0);
        // json-simple parses integral numbers as Long, hence 1L and the casts below.
        assertEquals(1L, group.get("group_id"));
        JSONArray duplicates = (JSONArray) group.get("duplicates");
        assertEquals(2, duplicates.size());
        for (Object o : duplicates)
        {
            JSONObject dup = (JSONObject) o;
            // The offsets index characters of Doc exactly as written, \r\n included.
            String cut = Doc.substring(((Long) dup.get("start_index")).intValue(), ((Long) dup.get("end_index")).intValue());
            assertTrue(cut.startsWith("Open the settings file"), cut);
            // Whitespace is collapsed on both sides, because the text field may join lines
            // differently from the source.
            assertEquals(cut.replaceAll("\\s+", " "), ((String) dup.get("text")).trim().replaceAll("\\s+", " "));
        }
    }

    @Test
    void SettingsAreReadAndDefaultsStandWithoutThem() throws Exception
    {
        // The value 1 is expected to give no groups on the same document, showing the file is
        // read; the null run removes the file and again gives one group.
        assertTrue(RunMain(Settings("MinFirstLastSentencesSimilarityForGroup", "1"), Doc).trim().endsWith("Total 0 groups found!"));
        assertTrue(RunMain(null, Doc).trim().endsWith("Total 1 groups found!"));
    }

    @Test
    void FeatureModeMarksTheParagraphAroundADuplicate() throws Exception
    {
        // Dashed lines mark paragraph borders: one at the start, one after Unrelated, and one at
        // the end.
        String doc = "--------\r\n" + Doc.replace(Unrelated + "\r\n", Unrelated + "\r\n--------\r\n") + "--------\r\n";
        String out = RunMain(Settings("NeedDetermineFeatures", "true"), doc);
        // The separator is printed with a trailing period, and the feature block starts right
        // after it.
        assertTrue(out.contains("--------.\r\n<<FEATURE START>>\r\n  The weather today"), out);
        // The first feature block ends after the sentence that follows the duplicate, just before
        // the next separator.
        assertTrue(out.contains("<<SIM END>>\r\n  " + Unrelated + "\r\n<<FEATURE END>>\r\n--------."), out);
        assertTrue(out.contains("<<FEATURE START>>\r\n  Fresh bread"), out);
    }

    @Test
    void SentenceWithTooFewPlainWordsIsAGap()
    {
        // Numbers, codes and units leave too few plain words, so the sentence yields an empty
        // list.
        assertEquals(new ArrayList<String>(), Main.ExtractTextWords("Order 4471 ships 12 kg at 09:30 to 221B."));
        // Words are lowercased, punctuation and brackets are stripped, and order is kept.
        assertEquals(Arrays.asList("the", "checker", "reads", "words"), Main.ExtractTextWords("The checker reads (words)."));
    }

    @Test
    void NumeralsAreDroppedAndUnknownWordsKeepTheirForm() throws Exception
    {
        ArrayList<String> tags = new ArrayList<>();
        // The numeral three is dropped, and tags gets one entry for each word kept.
        ArrayList<String> words = Main.RemoveUnnecessaryPOSWords(new ArrayList<>(Arrays.asList("checker", "found", "three", "groups")), tags);
        assertEquals(Arrays.asList("checker", "found", "groups"), words);
        assertEquals(3, tags.size());
        // The NNS tag turns groups into group, while zorblax, which the lemmatizer cannot resolve,
        // is returned unchanged.
        assertEquals(Arrays.asList("group", "zorblax"),
                Main.LemmatizeWords(new ArrayList<>(Arrays.asList("groups", "zorblax")), new ArrayList<>(Arrays.asList("NNS", "NN"))));
    }
}
