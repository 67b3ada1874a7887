package de.rendavia.mticket.common;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListUtils
{

    /**
     * private constructor to prevent object creation of this utility class
     */
    private ListUtils()
    {
    }

    /**
     * sublist the elements of the list in the desired size
     *
     * @param list        the list which has to be divided
     * @param desiredSize the maximum size of a sublist
     * @param <T>         the type of the elements in the list
     * @return a list of sublists
     */
    public static <T> List<List<T>> chopList(List<T> list, int desiredSize)
    {
        ArrayList<List<T>> parts = new ArrayList<>();

        // The size is checked before the list, so a bad size throws even when the list is null.
        if (desiredSize < 1) {
            throw new IllegalArgumentException("desiredSize must be 1 or greater");
        }
        if (list == null) {
            return parts;
        }

        final int nListSize = list.size();
        // The parts are subList views that are backed by the input list. Changing the input's size
        // afterwards makes them invalid. Example: 5 elements with a size of 2 give [0,1], [2,3],
        // [4].
        for (int i = 0; i < nListSize; i += desiredSize) {
            parts.add(list.subList(i, Math.min(nListSize, i + desiredSize)));
        }
        return parts;
    }

    /**
     * Fills the supplied list with an element.
     *
     * @param listIn     List supplied
     * @param defaultVal supplied element to fill the list with.
     * @param size       number of the element for the list
     * @param <T>        the type of the element in the list
     */
    public static <T> void fillList(List<T> listIn, T defaultVal, int size)
    {
        for (int i = 0; i < size; ++i) {
            listIn.add(i, defaultVal);
        }
    }

    /**
     * Checks if the list (or actually its combined fields) contain any values at all.
     *
     * @param list list to check
     * @return true if no layout block contains any fields
     */
    public static boolean isLayoutBlockListEmpty(List<BaseLayoutBlock> list)
    {
        for (BaseLayoutBlock layoutBlock : list) {
            if (!isListEmpty(layoutBlock.getFields())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is the list empty?
     *
     * @param list list instance
     * @return true if provided list is empty or null
     */
    public static boolean isListEmpty(List<?> list)
    {
        return list == null || list.size() <= 0;
    }

    /**
     * Create an {@link ArrayList} from a list of items.  This operates on a
     * vararg of arbitrary size and hence should not be used with extremely
     * large numbers of items, since creating the array of items will consume
     * significant memory.
     *
     * @param items The items to add.
     * @param <T>   The type of items, which will be stored in the new list.
     * @return A new list containing the provided items.
     */
    public static <T> ArrayList<T> list(T... items)
    {
        int len = items.length;
        if (len == 0) {
            return new ArrayList<T>();
        }
        ArrayList<T> result = new ArrayList<>(len);
        for (T i : items) {
            result.add(i);
        }
        return result;
    }

    /**
     * Returns the provided collection, or an empty list if it is {@code null}.
     *
     * @param list The collection, may be {@code null}.
     * @return The provided collection, never {@code null}.
     */
    public static <T> Collection<T> safe(final Collection<T> list)
    {
        // The empty fallbacks from Collections are immutable, so callers must not add to the
        // result when the input was null.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Returns the provided list, or an empty list if it is {@code null}.
     *
     * @param list The list, may be {@code null}.
     * @return The provided list, never {@code null}.
     */
    public static <T> List<T> safe(final List<T> list)
    {
        return list == null ? Collections.emptyList() : list;
    }

    public static <T> Set<T> safe(final Set<T> set)
    {
        return set == null ? Collections.emptySet() : set;
    }

    public static <K, V> Map<K, V> safe(final Map<K, V> map)
    {
        return map == null ? Collections.emptyMap() : map;
    }

    /**
     * Sorts a copy of the list case-insensitively, leaving the original list untouched.
     *
     * @return a sorted copy of this list
     */
    public static List<String> sortList(List<String> origList)
    {
        // The strings must not be null, because compareToIgnoreCase would throw on them. The sort
        // is stable, so strings that differ only in case keep their original order.
        return sortList(origList, String::compareToIgnoreCase);
    }

    /**
     * Sorts a copy of the list with the given comparator, leaving the original list untouched.
     *
     * @return a sorted copy of this list
     */
    private static <T> List<T> sortList(List<T> origList, Comparator<T> comparator)
    {
        ArrayList<T> sortedList = new ArrayList<>(origList);
        Collections.sort(sortedList, comparator);
        return sortedList;
    }

    /**
     * Create an {@link List} from a list of items, which will be unmodifiable.  This operates on a
     * vararg of arbitrary size and hence should not be used with extremely
     * large numbers of items, since creating the array of items will consume
     * significant memory.
     *
     * @param items The items to add.
     * @param <T>   The type of items, which will be stored in the new list.
     * @return A new list containing the provided items.
     */
    public static <T> List<T> unmodifiable(T... items)
    {
        int len = items.length;
        if (len == 0) {
            return Collections.emptyList();
        }
        ArrayList<T> result = new ArrayList<>(len);
        for (T i : items) {
            result.add(i);
        }
        return Collections.unmodifiableList(result);
    }
}
