/*
 * Checks the static Group helpers on small hand-built groups: dropping a group contained in
 * another, merging groups that share a range, and sorting by the widest range.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class GroupTest {

    /**
     * Reads the arguments as (start, end) pairs and passes each pair to AddRange, so an odd count
     * throws on the missing end.
     */
    static Group Of(int... ranges)
    {
        Group gr = new Group();
        for (int i = 0; i < ranges.length; i += 2)
            gr.AddRange(ranges[i], ranges[i + 1]);
        return gr;
    }

    @Test
    void GroupContainedInAnotherIsDropped()
    {
        // Each of small's ranges lies inside one of large's, and apart overlaps neither, so only
        // small is expected to go.
        Group small = Of(0, 1, 5, 6), large = Of(0, 3, 5, 8), apart = Of(10, 11, 20, 21);
        ArrayList<Group> res = Group.RemoveDuplicates(Arrays.asList(small, large, apart));
        assertEquals(2, res.size());
        assertFalse(res.contains(small));
    }

    @Test
    void GroupsSharingARangeAreCombinedOthersNot()
    {
        // a and b share the range 0..0 and c shares none, so b is folded into a, whose first
        // indexes become 0, 5, 9 with 0 kept once.
        Group a = Of(0, 0, 5, 5), b = Of(0, 0, 9, 9), c = Of(2, 2, 7, 7);
        ArrayList<Group> res = Group.CombineGroups(Arrays.asList(a, b, c));
        assertEquals(Arrays.asList(a, c), res);
        assertEquals(Arrays.asList(0, 5, 9), a.firstGroupIndexes);
        assertEquals(Arrays.asList(2, 7), c.firstGroupIndexes);
    }

    @Test
    void GroupsAreSortedByTheirLargestRange()
    {
        // three's range 1..3 is wider than any range in one, so three is expected first.
        Group one = Of(0, 0, 4, 4), three = Of(1, 3, 6, 6);
        ArrayList<Group> groups = new ArrayList<>(Arrays.asList(one, three));
        Group.SortBySentencesCount(groups);
        assertSame(three, groups.get(0));
    }
}
