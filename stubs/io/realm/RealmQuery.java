/*
 * Each operator adds a predicate that reads the field through the store's reflected getter.
 * findAll, findAllSorted and distinct each copy the conditions at the time of the call, so later
 * calls on the query leave results already made unchanged.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stands for Realm's io.realm.RealmQuery (part of the file-backed Realm replacement in stubs/), with
 * the operators the app uses. Conditions are ANDed; not() negates the next one. Results are live:
 * they run the query again after each change of the Realm.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Supplier<List<E>> source;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private boolean negateNext;

    RealmQuery(Realm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        boolean negate = negateNext;
        negateNext = false;
        conditions.add(object -> test.test(realm.store.get(object, fieldName)) != negate);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, Arrays.asList(values)::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, v -> v != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> endsWith(String fieldName, String value) {
        return add(fieldName, v -> v != null && ((String) v).endsWith(value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, v -> ((Number) v).longValue() > value);
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public long count() {
        return matches(new ArrayList<>(conditions)).size();
    }

    public E findFirst() {
        List<E> matches = matches(new ArrayList<>(conditions));
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        List<Predicate<E>> query = new ArrayList<>(conditions);
        return new RealmResults<>(realm, () -> matches(query));
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        List<Predicate<E>> query = new ArrayList<>(conditions);
        return new RealmResults<>(realm, () -> sort(realm, matches(query), fieldNames, sortOrders));
    }

    /** The first object of each value of the field, in the query's order. */
    public RealmResults<E> distinct(String fieldName) {
        List<Predicate<E>> query = new ArrayList<>(conditions);
        return new RealmResults<>(realm, () -> {
            Set<Object> seen = new HashSet<>();
            List<E> distinct = new ArrayList<>();
            for (E object : matches(query)) {
                if (seen.add(realm.store.get(object, fieldName))) {
                    distinct.add(object);
                }
            }
            return distinct;
        });
    }

    private List<E> matches(List<Predicate<E>> query) {
        List<E> matches = new ArrayList<>();
        // Neither the thread nor whether the Realm is closed is checked here, unlike Realm, which
        // throws IllegalStateException when a query runs on a thread other than its Realm's or
        // after that Realm is closed.
        for (E object : source.get()) {
            if (query.stream().allMatch(condition -> condition.test(object))) {
                matches.add(object);
            }
        }
        return matches;
    }

    /**
     * A stable sort. Nulls come first in ascending order; strings compare ignoring case first, so
     * that "a" and "A" sit together.
     */
    static <E> List<E> sort(Realm realm, List<E> objects, String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> values = Comparator.nullsFirst((a, b) -> a instanceof String
                ? String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder())
                        .compare((String) a, (String) b)
                : ((Comparable<Object>) a).compareTo(b));
        Comparator<E> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            String field = fieldNames[i];
            Comparator<E> byField = Comparator.comparing(o -> realm.store.get(o, field), values);
            order = order.thenComparing(sortOrders[i] == Sort.ASCENDING ? byField : byField.reversed());
        }
        objects.sort(order);
        return objects;
    }
}
