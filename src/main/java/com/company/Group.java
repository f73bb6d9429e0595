/*
 * A Group holds a set of sentence ranges that were judged to be duplicates of one another. Each
 * range is an inclusive pair of sentence indexes into Main's parallel sentence lists, kept as the
 * same position in two parallel lists. Main fills groups through AddRange and collects them in a
 * map keyed by GetHashGroup. The static helpers then run in this order: CombineGroups merges
 * groups that share an identical range, RemoveDuplicates drops groups whose ranges all lie inside
 * another group's ranges, and SortBySentencesCount orders the survivors. The text and JSON
 * renderers read Main's sentence lists, so ParseSentences must have run first.
 */
package com.company;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.IntStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Group {

    /**
     * Entry i is the inclusive start of range i and pairs with entry i of lastGroupIndexes, so
     * both lists must always grow and shrink together.
     */
    List<Integer> firstGroupIndexes = new ArrayList<>();
    List<Integer> lastGroupIndexes = new ArrayList<>();

    /**
     * The key joins the two list renderings, so groups {(3,5),(9,11)} give "[3, 9][5, 11]". Equal
     * ranges added in the same order produce equal keys, and an empty group gives the empty
     * string.
     */
    public String GetHashGroup()
    {
        if(firstGroupIndexes.size() == 0)
            return "";
        return firstGroupIndexes.toString() + lastGroupIndexes.toString();
    }

    public void AddRange(int beg, int end)
    {
        // A pair is skipped when beg already appears among the starts and end already appears
        // among the ends, even if they belong to different ranges. After (3,5), adding (3,5) again
        // does nothing, while (3,7) is added.
        if(!firstGroupIndexes.contains(beg) || !lastGroupIndexes.contains(end)) {
            firstGroupIndexes.add(beg);
            lastGroupIndexes.add(end);
        }
    }

    public StringBuilder toStringBuilder()
    {
        // The banner carries the length of the longest range, in sentences.
        StringBuilder sb = new StringBuilder("\r\n**************************" + GetMaxSize() + "********************************\r\n");
        for(int i=0; i<firstGroupIndexes.size(); i++){
            // The printed span may widen past the range to paragraph bounds; it stays identical to
            // the range unless NeedDetermineFeatures is set.
            int firstInParagraph = Main.GetHeaderSentence(firstGroupIndexes.get(i)), lastInParagraph = Main.GetConclusionSentence(lastGroupIndexes.get(i));
            sb.append("[");
            sb.append(firstInParagraph);
            sb.append("]  ");
            for(int j = firstInParagraph; j<= lastInParagraph; j++)
            {
                // SIM markers bracket the duplicated range itself. FEATURE markers appear only
                // when the paragraph bounds differ from the range: FEATURE START after the
                // paragraph's first sentence, FEATURE END before its last.
                if(j==firstGroupIndexes.get(i))
                    sb.append("\r\n<<SIM START>>\r\n");
                if(j==lastInParagraph && lastInParagraph!=lastGroupIndexes.get(i))
                    sb.append("\r\n<<FEATURE END>>\r\n");
                else
                    sb.append("  ");
                sb.append(Main.FullSentences.get(j));
                if(j==firstInParagraph && firstInParagraph != firstGroupIndexes.get(i))
                    sb.append("\r\n<<FEATURE START>>\r\n");
                if(j==lastGroupIndexes.get(i))
                    sb.append("\r\n<<SIM END>>\r\n");
            }
            sb.append("    [");
            sb.append(lastInParagraph);
            sb.append("]");

            sb.append("\r\n---------------------------------------------------------------------\r\n");
        }
        return sb;
    }

    public JSONArray toJSONArray()
    {
        JSONArray duplicates = new JSONArray();
        for(int i=0; i<firstGroupIndexes.size(); i++){
            JSONObject dup = new JSONObject();
            // The offsets are character positions in the text ParseSentences analysed, taken from
            // the first and last sentence spans of the range.
            dup.put("start_index", Main.FullSentencesIndexes.get(firstGroupIndexes.get(i)).getStart());
            dup.put("end_index", Main.FullSentencesIndexes.get(lastGroupIndexes.get(i)).getEnd());
            StringBuilder sb = new StringBuilder();
            for(int j = firstGroupIndexes.get(i); j<=lastGroupIndexes.get(i); j++)
            {
                sb.append("  ");
                // Line breaks are flattened so each duplicate's text is a single line in the JSON.
                sb.append(Main.FullSentences.get(j).replaceAll("\r?\n", " "));
            }
            dup.put("text", sb.toString());
            duplicates.add(dup);
        }
        return duplicates;
    }

    /**
     * Returns true when every range of this group lies inside at least one range of other. For
     * example, {(2,4)} against {(1,5),(10,12)} gives true. Groups that contain each other, such as
     * identical ones, are each "less" than the other.
     */
    public boolean IsLess(Group other)
    {
        int IncludedCounts = 0;
        for(int i=0; i<firstGroupIndexes.size(); i++)
        {
            for(int j=0; j<other.firstGroupIndexes.size(); j++)
            {
                if(other.firstGroupIndexes.get(j)<=firstGroupIndexes.get(i) && other.lastGroupIndexes.get(j)>=lastGroupIndexes.get(i))
                {
                    IncludedCounts++;
                    // Stops at the first covering range so that each own range is counted at most
                    // once.
                    break;
                }
            }
        }
        return IncludedCounts == firstGroupIndexes.size();
    }
    /**
     * Returns the longest range length, counting both ends. For example, (3,7) gives 5. An empty
     * group gives 1.
     */
    public Integer GetMaxSize()
    {
        Integer res = 0;
        for(int i=0; i<firstGroupIndexes.size();i++)
        {
            if(lastGroupIndexes.get(i)-firstGroupIndexes.get(i)>res)
                res = lastGroupIndexes.get(i)-firstGroupIndexes.get(i);
        }
        return res+1;
    }
    /**
     * Merges other into this group only if both groups hold one identical (start,end) pair. It
     * then appends each of other's ranges whose start is not yet a start here. Other is left
     * unchanged, and nothing changes when no pair matches.
     */
    public boolean CombineWith(Group other)
    {
        boolean res = false;
        for(int i=0; i<firstGroupIndexes.size() && !res; i++)
        {
            for(int j=0; j<other.firstGroupIndexes.size() && !res; j++)
            {
                if(firstGroupIndexes.get(i).equals(other.firstGroupIndexes.get(j)) &&
                        lastGroupIndexes.get(i).equals(other.lastGroupIndexes.get(j)))
                {
                    res = true;
                }
            }
        }
        if(!res)
            return false;

        for(int j=0; j<other.firstGroupIndexes.size(); j++) {
            if (!firstGroupIndexes.contains(other.firstGroupIndexes.get(j)))
            {
                firstGroupIndexes.add(other.firstGroupIndexes.get(j));
                lastGroupIndexes.add(other.lastGroupIndexes.get(j));
            }
        }
        return true;
    }
    public void Clean()
    {
        ArrayList<Integer> removedGroups = new ArrayList<>();
        ArrayList<Integer> fGroups = new ArrayList<>();
        ArrayList<Integer> lGroups = new ArrayList<>();
        for(int i=0; i<firstGroupIndexes.size(); i++)
        {
            if(!removedGroups.contains(i))
            {
                fGroups.add(firstGroupIndexes.get(i));
                lGroups.add(lastGroupIndexes.get(i));
            }
        }
        firstGroupIndexes = fGroups;
        lastGroupIndexes = lGroups;
    }

    /**
     * Each group is compared against all others in parallel. The write lock serialises adds to the
     * shared ArrayList, so the order of the result varies from run to run.
     */
    public static ArrayList<Group> RemoveDuplicates(List<Group> groups)
    {
        ArrayList<Group> res = new ArrayList<>();
        Lock theLock = new ReentrantReadWriteLock().writeLock();
        IntStream.range(0, groups.size()).parallel().forEach(i -> {
            boolean IsLess = false;
            for (int j = 0; j < groups.size(); j++) {
                if (j != i && groups.get(i).IsLess(groups.get(j))) {
                    IsLess = true;
                    break;
                }
            }
            if (!IsLess) {
                theLock.lock();
                res.add(groups.get(i));
                theLock.unlock();
            }
        });
        return res;
    }
    /**
     * The scan is sequential. Each group not yet absorbed tries to absorb every other non-absorbed
     * group. Because CombineWith grows groups.get(i) during the scan, a later j can match a range
     * that an earlier merge brought in. Absorbed groups are marked in the map and are not emitted
     * as roots.
     */
    public static ArrayList<Group> CombineGroups(List<Group> groups)
    {
        Hashtable<Integer,Boolean> IgnoredGroupsMap = new Hashtable<>();
        ArrayList<Group> res = new ArrayList<>();
        for(int i=0; i<groups.size(); i++)
        {
            if(IgnoredGroupsMap.get(i) == null)
            {
                for(int j=0; j<groups.size(); j++)
                {
                    if(i!=j && IgnoredGroupsMap.get(j) == null && groups.get(i).CombineWith(groups.get(j))) {
                        IgnoredGroupsMap.put(j, true);
                    }
                }
                res.add(groups.get(i));
            }
        }
        return res;
    }

    public static void SortBySentencesCount(ArrayList<Group> groups)
    {
        // Sorts in descending order, so groups with the longest range come first.
        groups.sort((a, b) -> b.GetMaxSize().compareTo(a.GetMaxSize()));
    }
}
