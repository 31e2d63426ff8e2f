package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for Realm's io.realm.OrderedCollectionChangeSet (part of the file-backed Realm replacement
 * in stubs/): deletions are indices in the list before, insertions and changes indices in the list
 * after. An object that moved counts as deleted and inserted; one that stayed in order with other
 * stored values counts as changed.
 */
public class OrderedCollectionChangeSet {
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    private OrderedCollectionChangeSet(List<Integer> deletions, List<Integer> insertions, List<Integer> changes) {
        Collections.sort(insertions);
        this.deletions = deletions.stream().mapToInt(Integer::intValue).toArray();
        this.insertions = insertions.stream().mapToInt(Integer::intValue).toArray();
        this.changes = changes.stream().mapToInt(Integer::intValue).toArray();
    }

    public int[] getDeletions() {
        return deletions;
    }

    public int[] getInsertions() {
        return insertions;
    }

    public int[] getChanges() {
        return changes;
    }

    boolean isEmpty() {
        return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
    }

    /**
     * Objects are matched by identity. Of those in both lists, the longest run kept in the same
     * relative order stays; the others moved.
     */
    static OrderedCollectionChangeSet between(List<?> before, List<Object[]> beforeValues,
                                              List<?> after, List<Object[]> afterValues) {
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) {
            oldIndex.put(before.get(i), i);
        }
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        List<Integer> commonNew = new ArrayList<>();
        List<Integer> commonOld = new ArrayList<>();
        for (int j = 0; j < after.size(); j++) {
            Integer i = oldIndex.get(after.get(j));
            if (i == null) {
                insertions.add(j);
            } else {
                commonNew.add(j);
                commonOld.add(i);
            }
        }
        boolean[] kept = new boolean[before.size()];
        boolean[] inOrder = longestIncreasing(commonOld);
        for (int k = 0; k < commonNew.size(); k++) {
            int i = commonOld.get(k);
            int j = commonNew.get(k);
            if (inOrder[k]) {
                kept[i] = true;
                if (!Arrays.equals(beforeValues.get(i), afterValues.get(j))) {
                    changes.add(j);
                }
            } else {
                insertions.add(j);
            }
        }
        List<Integer> deletions = new ArrayList<>();
        for (int i = 0; i < kept.length; i++) {
            if (!kept[i]) {
                deletions.add(i);
            }
        }
        return new OrderedCollectionChangeSet(deletions, insertions, changes);
    }

    /** Marks one longest strictly increasing subsequence of the values. */
    private static boolean[] longestIncreasing(List<Integer> values) {
        int n = values.size();
        int[] tailIndex = new int[n];
        int[] previous = new int[n];
        int length = 0;
        for (int k = 0; k < n; k++) {
            int low = 0;
            int high = length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (values.get(tailIndex[mid]) < values.get(k)) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            previous[k] = low > 0 ? tailIndex[low - 1] : -1;
            tailIndex[low] = k;
            if (low == length) {
                length++;
            }
        }
        boolean[] marked = new boolean[n];
        for (int k = length > 0 ? tailIndex[length - 1] : -1; k >= 0; k = previous[k]) {
            marked[k] = true;
        }
        return marked;
    }
}
