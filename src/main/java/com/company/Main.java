/*
 * Finds runs of similar sentences in a text file and reports them as duplicate groups.
 * ParseSentences splits the file with an OpenNLP sentence model and reduces each sentence to
 * lemmatised content words, or to null when too few of its words are plain alphabetic words.
 * BuildSimMatrix lists, for each sentence, the later sentences whose normalised Levenshtein
 * similarity passes a threshold. main grows each matched pair into two aligned ranges and stores
 * them as Groups in GroupsMap. It then combines, filters and sorts the groups and writes out.txt
 * and out.json. The static lists sentences, FullSentences and FullSentencesIndexes are parallel by
 * sentence index. Settings must load before parsing, and parsing must run before the matrix is
 * built.
 */
package com.company;

import info.debatty.java.stringsimilarity.NormalizedLevenshtein;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import opennlp.tools.lemmatizer.DictionaryLemmatizer;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.util.Span;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Main {

    /**
     * Used in two ways: as the upper bound on a grown first range, and, through
     * MaxGroupSizeVariation below, in the length checks.
     */
    static int MaxGroupSizeInSentences = 200;
    /**
     * With 0.34, two sentences are compared only if their word-count ratio is at least 0.66. A
     * second range may span at most 1.34 times the sentences of the first range.
     */
    static double MaxGroupSizeVariation = 0.34;
    /**
     * Threshold, exclusive, on the normalised Levenshtein similarity between two sentences' lemma
     * strings before they enter the matrix.
     */
    static double MinFirstLastSentencesSimilarityForGroup = 0.4;
    /**
     * Minimum share of a range's word characters that must come from matched sentences for a grown
     * range to be accepted.
     */
    static double MinSimilarityForGroupBody = 0.7;
    /**
     * When true, null sentences act as paragraph boundaries. This shifts where matching starts in
     * BuildSimMatrix and widens the printed spans in the text report.
     */
    static boolean NeedDetermineFeatures = false;
    /**
     * Not read from settings.ini. More than this share of a sentence's word tokens must be purely
     * alphabetic for the sentence to keep any words.
     */
    static double MeaningfulWordsInSentenceLimit = 0.66;
    final static String SettingsPath = "settings.ini";

    public static HashSet<String> StopWordsTable = new HashSet<>();

    public static POSTaggerME tagger;
    public static DictionaryLemmatizer lemmatizer;

    /**
     * A null entry marks a sentence with too few plain words. Matrix building skips it, range
     * growth stops at it, and the paragraph helpers treat it as a boundary.
     */
    public static ArrayList<ArrayList<String>> sentences;
    public static ArrayList<String> FullSentences;
    public static ArrayList<Span> FullSentencesIndexes;

    /**
     * Concurrent because BuildSimMatrix writes to it from parallel threads. It is keyed by
     * GetHashGroup, so identical range sets are stored once.
     */
    static ConcurrentHashMap<String,Group> GroupsMap = new ConcurrentHashMap<>();

    static String readFile(String path, Charset encoding)
            throws IOException
    {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * Walks back from i to the nearest null sentence, which is included, or to index 0. For
     * example, with sentence 4 null, i=7 gives 4.
     */
    public static int GetHeaderSentence(int i)
    {
        if(!NeedDetermineFeatures)
            return i;
        for(;i>0; i--)
        {
            if(sentences.get(i)==null)
                break;
        }
        return i;
    }
    /**
     * Walks forward from i to the nearest null sentence, which is included, or to the last index.
     */
    public static int GetConclusionSentence(int i)
    {
        if(!NeedDetermineFeatures)
            return i;
        for(;i<sentences.size()-1; i++)
        {
            if(sentences.get(i)==null)
                break;
        }
        return i;
    }

    /**
     * If settings.ini cannot be opened, the stack trace is printed and the defaults stay. A
     * missing numeric key instead throws a runtime exception that is not caught here, so main
     * stops in its own catch.
     */
    public static void InitProperties()
    {
        try {
            FileInputStream fis = new FileInputStream(SettingsPath);
            Properties prop = new Properties();
            prop.load(fis);

            MaxGroupSizeInSentences = Integer.valueOf(prop.getProperty("MaxGroupSizeInSentences"));
            MaxGroupSizeVariation = Double.valueOf(prop.getProperty("MaxGroupSizeVariation"));
            MinFirstLastSentencesSimilarityForGroup = Double.valueOf(prop.getProperty("MinFirstLastSentencesSimilarityForGroup"));
            MinSimilarityForGroupBody = Double.valueOf(prop.getProperty("MinSimilarityForGroupBody"));
            NeedDetermineFeatures = Boolean.valueOf(prop.getProperty("NeedDetermineFeatures"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The input path is args[0]. The model files, dictionary, stop-word list and outputs all live
     * in the working directory.
     */
    public static void main(String[] args) {
        System.out.println("Let's the magic begins...");
        try {
            InitProperties();
            long startTime = System.currentTimeMillis();
            ParseSentences(args[0]);

            ArrayList<ArrayList<Integer>> matrix = BuildSimMatrix();

            long endTime = System.currentTimeMillis();
            long duration = (endTime - startTime);
            System.out.println("Dup matrix calculated after "+duration/1000+" seconds!");

            // Runs sequentially, so the containsKey/put pair below cannot race. Each non-null
            // sentence i1 is tried as the start of a first range.
            IntStream.range(0, sentences.size()).filter(i1 -> sentences.get(i1) != null).forEach(i1 -> {

                ArrayList<Integer> archetypesI = new ArrayList<>();
                archetypesI.add(i1);

                // The matrix row of i1 is in ascending order, and each entry j starts a candidate
                // second range that grows alongside the first.
                for(int countJ = 0; countJ<matrix.get(i1).size();countJ++) {
                    int j = matrix.get(i1).get(countJ);
                    int l = j;

                    int k = i1+1;
                    ArrayList<Integer> archetypesJ = new ArrayList<>();
                    archetypesJ.add(j);

                    // grow the pair of ranges starting at i1 and j sentence by sentence
                    while(k<j && k-i1<MaxGroupSizeInSentences && sentences.get(k) != null)
                    {
                        int countL;
                        // k is the next sentence to try in the first range, and l is the current
                        // end of the second range. Rows are ascending, so this finds the first
                        // match of k beyond l; if k has none, k is skipped.
                        for (countL = 0; countL <matrix.get(k).size() && matrix.get(k).get(countL) <= l; countL++);
                        if(countL==matrix.get(k).size()) {
                            k++;
                            continue;
                        }
                        // Moves l toward that match but stops at a null sentence, which ends
                        // growth. This keeps both ranges free of nulls, as the length helpers
                        // require.
                        while(l<matrix.get(k).get(countL) && sentences.get(l) != null)
                            l++;
                        if(sentences.get(l)==null)
                            break;

                        // Rejects k when the second range has become too long. For example, with
                        // variation 0.34 and k-i1=3, l-j may be at most 4. l keeps its advanced
                        // value even when k is rejected.
                        if(l-j>(1+MaxGroupSizeVariation)*(k-i1)){
                            k++;
                            continue;
                            }

                        // Both sides must keep most of their text in matched sentences. For
                        // example, matched sentence 10 has 30 characters; k=12 has 25, and
                        // unmatched sentence 11 has 20. That gives (30+25)/(30+20+25)=0.73, which
                        // is at least 0.7, so k is accepted.
                        if( (double) CalculateCombinedStringsLength(sentences, archetypesI, k) / CalculateCombinedStringsLength(sentences, i1, k) >= MinSimilarityForGroupBody
                                && (double) CalculateCombinedStringsLength(sentences, archetypesJ, l) / CalculateCombinedStringsLength(sentences, j, l) >= MinSimilarityForGroupBody) {
                            archetypesI.add(k);
                            archetypesJ.add(l);
                            // Every accepted step records a group for the ranges so far, so each
                            // prefix of the growth becomes its own group until combining and
                            // filtering.
                            Group gr1 = new Group();
                            gr1.AddRange(i1, k);
                            gr1.AddRange(j, l);
                            if(!GroupsMap.containsKey(gr1.GetHashGroup()))
                                GroupsMap.put(gr1.GetHashGroup(), gr1);
                        }
                        k++;
                    }
                }
            });

            // Taken before combining and output, so the reported total time leaves those steps
            // out.
            endTime = System.currentTimeMillis();

            ArrayList<Group> GroupsFound = new ArrayList<>(GroupsMap.values());
            GroupsFound = Group.RemoveDuplicates(Group.CombineGroups(GroupsFound));
            Group.SortBySentencesCount(GroupsFound);

            StringBuilder sb = new StringBuilder();
            for (Group gr : GroupsFound)
            {
                sb.append(gr.toStringBuilder());
            }
            sb.append("Total " + GroupsFound.size() +" groups found!");

            try (PrintWriter out = new PrintWriter("out.txt")) {
                out.println(sb);
            }

            // The "groups" key is set only inside the loop, so when no groups are found out.json
            // holds an empty object.
            JSONObject JG = new JSONObject();
            JSONArray JGroups = new JSONArray();
            for(int i=0; i<GroupsFound.size(); i++)
            {
                JSONObject JGroup = new JSONObject();
                JGroup.put("group_id", i+1);
                JGroup.put("duplicates", GroupsFound.get(i).toJSONArray());
                JGroups.add(JGroup);
                JG.put("groups", JGroups);
            }
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream("out.json"), StandardCharsets.UTF_8));

            JG.writeJSONString(out);

            out.close();

            duration = (endTime - startTime);
            System.out.println("Found "+GroupsFound.size()+" groups.");
            System.out.println("Finished after "+duration/1000+" seconds!");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Writes each word prefixed by a space and closes each sentence with a period. For example,
     * [["big","cat"]] over 0..0 gives " big cat.".
     */
    static String combineStrings(ArrayList<ArrayList<String>> strs, int beg, int end)
    {
        StringBuilder res = new StringBuilder();
        for(int i= beg; i<=end; i++)
        {
            for(int j=0; j<strs.get(i).size(); j++) {
                res.append(" ");
                res.append(strs.get(i).get(j));
            }
            res.append(".");
        }
        return res.toString();
    }
    /**
     * Sums word lengths over sentences beg to end inclusive, not counting separators. Every
     * sentence in the range must be non-null.
     */
    static long CalculateCombinedStringsLength(ArrayList<ArrayList<String>> strs, int beg, int end)
    {
        long res = 0;
        for(int i= beg; i<=end; i++)
        {
            for(int j=0; j<strs.get(i).size(); j++) {
                res+=strs.get(i).get(j).length();
            }
        }
        return res;
    }
    /**
     * Adds the lengths of the listed sentences and of one extra sentence. main calls it before
     * adding k to the list, so k is counted once.
     */
    static long CalculateCombinedStringsLength(ArrayList<ArrayList<String>> strs, ArrayList<Integer> indexes, int AdditionalSentence)
    {
        long res = 0;
        for(int i= 0; i<indexes.size(); i++)
        {
            for(int j=0; j<strs.get(indexes.get(i)).size(); j++) {
                res+=strs.get(indexes.get(i)).get(j).length();
            }
        }
        for(int j=0; j<strs.get(AdditionalSentence).size(); j++) {
            res+=strs.get(AdditionalSentence).get(j).length();
        }
        return res;
    }

    /**
     * The overlap must reach ratio times the larger set size. For example, sets of 4 and 5 sharing
     * 3 words with ratio 0.6 pass, since 3 >= 3.0.
     */
    public static boolean IsSimilar(HashSet<String> set1, HashSet<String> set2, double ratio)
    {
        Set<String> intersection = new HashSet<>(set1); // use the copy constructor
        intersection.retainAll(set2);

        if(intersection.size() >= ratio*Integer.max(set1.size(),set2.size()))
            return true;
        return false;
    }

    /**
     * Row i lists, in ascending order, the later non-null sentences similar to sentence i. Each
     * row is written only by the thread handling its own i, which is what lets the rows be filled
     * in parallel.
     */
    public static ArrayList<ArrayList<Integer>> BuildSimMatrix()
    {
        ArrayList<ArrayList<Integer>> matrix = new ArrayList<>(sentences.size());
        for(int i=0; i<sentences.size();i++)
            matrix.add(i, new ArrayList<Integer>());
        // The last index is excluded because it has no later sentence to compare with. Null
        // sentences keep empty rows.
        IntStream.range(0, sentences.size() - 1).filter(i -> sentences.get(i) != null).parallel().forEach(i -> {
            Group gr = new Group();
            NormalizedLevenshtein levy = new NormalizedLevenshtein();
            int j = i + 1;
            // In paragraph mode, j first skips to the null sentence that ends i's paragraph, so
            // matching starts in the next paragraph. Otherwise matching starts at i+2, since the
            // loop increments j once more.
            if(NeedDetermineFeatures)
                for(;j<sentences.size() && sentences.get(j) != null; j++);
            for (j = j + 1; j < sentences.size(); j++) {
                // Skips pairs whose word counts differ too much. For example, 6 and 10 words give
                // 0.6, below 0.66.
                if (sentences.get(j) == null || !((float)Math.min(sentences.get(i).size(),sentences.get(j).size())/Math.max(sentences.get(i).size(),sentences.get(j).size())>=(1-MaxGroupSizeVariation)))
                    continue;
                double sim = levy.similarity(String.join(" ", sentences.get(i)), String.join(" ", sentences.get(j)));
                if (sim > MinFirstLastSentencesSimilarityForGroup) {
                    matrix.get(i).add(j);
                    // Collects sentence i with all its single-sentence matches as one group.
                    // AddRange stores (i,i) only once.
                    gr.AddRange(i,i);
                    gr.AddRange(j,j);
                }
            }
            if(gr.GetHashGroup()!="")
                GroupsMap.put(gr.GetHashGroup(), gr);
        });
        return matrix;
    }

    public static void ParseSentences(String filePath) throws IOException
    {
        InputStream is = new FileInputStream("en-sent.bin");

        // Treats each CRLF not already after a period as a sentence end. The replacement keeps the
        // text length, so span offsets still line up with the decoded file text.
        String instring = readFile(filePath, StandardCharsets.UTF_8).replaceAll("(?<!\\.)\r\n",".\n");
        SentenceModel model = new SentenceModel(is);
        SentenceDetectorME sdetector = new SentenceDetectorME(model);
        Span spans[] = sdetector.sentPosDetect(instring);

        sentences = new ArrayList<>();
        FullSentences = new ArrayList<>();
        FullSentencesIndexes = new ArrayList<>();
        for(Span span :spans)
        {
            String s = instring.substring(span.getStart(), span.getEnd());
            ArrayList<String> TextSentence = ExtractTextWords(s);
            // Line breaks are inserted only in the display copy, before U+FFFD and bullet
            // characters. Word extraction uses the original span text.
            String fullSentence = s.replace("\uFFFD", "\r\n\uFFFD");
            fullSentence = fullSentence.replace("\u2022", "\r\n\u2022");
            ArrayList<String> POSTags = new ArrayList<>();
            // Java evaluates arguments left to right, so POSTags is filled by the tagging step
            // before LemmatizeWords reads it. A null entry is stored instead of a skipped one so
            // all three lists keep the same indexes.
            if(TextSentence.size()>0)
                Main.sentences.add(LemmatizeWords(RemoveUnnecessaryPOSWords(RemoveStopWords(TextSentence), POSTags), POSTags));
            else
                Main.sentences.add(null);
            FullSentences.add(fullSentence);
            FullSentencesIndexes.add(span);
        }
    }

    static ArrayList<String> ExtractTextWords(String para)
    {
        // Captures purely alphabetic tokens that start at a line start, a bracket, whitespace, a
        // quote or a slash, and that end at a line end, whitespace, closing bracket, comma,
        // apostrophe, quote, slash or period.
        Pattern textWordsPattern = Pattern.compile("(?:^|[(\\[\\s\"/])([A-Za-z]+)(?=$|[\\s)\\],'\"/\\.])", Pattern.MULTILINE);
        Matcher textWordsMatch = textWordsPattern.matcher(para);
        ArrayList<String> TextWords = new ArrayList<>();
        while(textWordsMatch.find())
        {
            String tw = textWordsMatch.group(textWordsMatch.groupCount()).toLowerCase().trim();
            if(tw.length()>0)
                TextWords.add(tw);
        }

        Pattern AllWordsPattern = Pattern.compile("\\b\\w+\\b", Pattern.MULTILINE);
        Matcher AllWordsMatch = AllWordsPattern.matcher(para);
        int AllWordsCount = 0;
        while(AllWordsMatch.find())
        {
            AllWordsCount++;
        }

        // The test is strictly greater. For example, "Call 555 now" has 2 alphabetic words out of
        // 3 tokens, and 2 > 1.98, so the words are kept.
        if(TextWords.size()>AllWordsCount*MeaningfulWordsInSentenceLimit)
            return TextWords;
        return new ArrayList<String>(); //too few plain words in the sentence
    }

    public static ArrayList<String> RemoveStopWords(ArrayList<String> words) throws IOException
    {
        // Loads lazily on the first call, one stop word per line. Words match only exactly; input
        // words are already lower-cased.
        if(Main.StopWordsTable.size()==0)
        {
            String StopWords[] = readFile("stop_word.txt", StandardCharsets.UTF_8).split("\n");
            for(String sw : StopWords)
                Main.StopWordsTable.add(sw);
        }
        ArrayList<String> res = new ArrayList<>();
        for(String word : words)
        {
            if(!StopWordsTable.contains(word))
                res.add(word);
        }
        return res;
    }

    public static ArrayList<String> RemoveUnnecessaryPOSWords(ArrayList<String> words, ArrayList<String> POSTags) throws IOException
    {
        if(tagger==null)
        {
            InputStream is = new FileInputStream("en-pos-perceptron.bin");
            tagger = new POSTaggerME(new POSModel(is));
        }
        ArrayList<String> res = new ArrayList<>();
        // Tags are computed on the stop-word-free words, and POSTags is rebuilt so entry i is the
        // tag of result entry i.
        POSTags.clear();
        String posTags[] = tagger.tag(words.toArray(new String[0]));
        for(int i=0; i<posTags.length; i++)
        {
            // drop cardinal numbers
            if(!posTags[i].equals("CD")) {
                res.add(words.get(i));
                POSTags.add(posTags[i]);
            }
        }
        return res;
    }

    public static ArrayList<String> LemmatizeWords(ArrayList<String> words, ArrayList<String> POSTags) throws IOException
    {
        if(lemmatizer==null)
        {
            lemmatizer = new DictionaryLemmatizer(
                    new FileInputStream("en-lemmatizer.dict"));
        }
        String[] lemmas   = lemmatizer.lemmatize(words.toArray(new String[0]),
                POSTags.toArray(new String[0]));
        ArrayList<String> res = new ArrayList<>();
        for(int i=0; i<lemmas.length; i++)
        {
            // The dictionary lemmatizer returns "O" when it has no lemma for a word and tag, and
            // the word is then kept as it is.
            if(!lemmas[i].equals("O"))
                res.add(lemmas[i]);
            else
                res.add(words.get(i));
        }
        return res;
    }
}
