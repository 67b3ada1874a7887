package de.rendavia.mticket.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ParcelUtils {

    /**
     * private constructor to prevent object creation of this utility class
     */
    private ParcelUtils()
    {
    }

    /**
     * Round-trips the object through the given parcel to produce a deep copy. The parcel's data
     * position is reset to 0, so its existing contents are overwritten.
     */
    public static <T extends Parcelable> T copy(Parcel parcel, T source, ClassLoader loader)
    {
        if (source == null) return null;
        parcel.setDataPosition(0);
        parcel.writeParcelable(source, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(loader);
    }

    @Nullable
    public static ArrayList<Integer> createIntegerArrayList(Parcel parcel)
    {
        ArrayList<Integer> coll;
        // The layout is a count followed by that many ints, as written by writeIntegerList. A
        // count of -1 stands for a null list.
        int i = parcel.readInt();
        if (i < 0) {
            coll = null;
        } else {
            coll = new ArrayList<Integer>(i);
            while (i > 0) {
                coll.add(parcel.readInt());
                i--;
            }
        }
        return coll;
    }

    /**
     * Reads a typed list of Parcelable's from the given parcel.
     *
     * @param parcel The parcel containing the stored collection to construct from, to
     *               be read with {@link #writeCollection(Parcel, Collection, int)} method.
     * @param loader The class loader to use when reading the parcelable objects
     * @param <T>    The type of the elements within the collection.
     * @return A newly built instance of ArrayList pre-filled with objects retrieved from the parcel.
     */
    public static <T extends Parcelable> ArrayList<T> readArrayList(Parcel parcel, ClassLoader
            loader)
    {
        ArrayList<T> coll;
        int i = parcel.readInt();
        if (i < 0) {
            coll = null;
        } else {
            coll = new ArrayList<T>(i);
            // A negative count gives null, which matches what writeCollection writes for a null
            // collection. A count of 0 gives an empty list.
            coll = readParcelables(parcel, coll, i, loader);
        }
        return coll;
    }

    /**
     * Fills and returns the caller's collection. It returns null when the stored count is
     * negative, even if coll was not null.
     */
    public static <T extends Parcelable, C extends Collection<? super T>> C readCollection(Parcel parcel, C coll, ClassLoader loader)
    {
        int i = parcel.readInt();
        final C result;
        if (i < 0) {
            result = null;
        } else {
            result = readParcelables(parcel, coll, i, loader);
        }
        return result;
    }

    /**
     * Reads a typed set of Parcelable's from the given parcel.
     *
     * @param parcel The parcel containing the stored collection to construct from, to
     *               be read with {@link #writeCollection(Parcel, Collection, int)} method.
     * @param loader The class loader to use when reading the parcelable objects
     * @param <T>    The type of the elements within the collection.
     * @return A newly built instance of HashSet pre-filled with objects retrieved from the parcel.
     */
    public static <T extends Parcelable> HashSet<T> readHashSet(Parcel parcel, ClassLoader loader)
    {
        HashSet<T> coll;
        int i = parcel.readInt();
        if (i < 0) {
            coll = null;
        } else {
            coll = new HashSet<T>(i);
            coll = readParcelables(parcel, coll, i, loader);
        }
        return coll;
    }

    /**
     * Reads a typed set of Parcelable's from the given parcel.
     *
     * @param parcel The parcel containing the stored collection to construct from, to
     *               be read with {@link #writeCollection(Parcel, Collection, int)} method.
     * @param loader The class loader to use when reading the parcelable objects
     * @param <T>    The type of the elements within the collection.
     * @return A newly built instance of LinkedHashSet pre-filled with objects retrieved from the parcel.
     */
    public static <T extends Parcelable> LinkedHashSet<T> readLinkedHashSet(Parcel parcel, ClassLoader loader)
    {
        LinkedHashSet<T> coll;
        int i = parcel.readInt();
        if (i < 0) {
            coll = null;
        } else {
            coll = new LinkedHashSet<>(i);
            coll = readParcelables(parcel, coll, i, loader);
        }
        return coll;
    }

    /**
     * Reads a typed list of Parcelable's from the given parcel.
     *
     * @param parcel The parcel containing the stored collection to construct from, to
     *               be read with {@link #writeCollection(Parcel, Collection, int)} method.
     * @param cls    The concrete class of the collection to instantiate.
     *               You should be sure that your collection extends {@link java.util.Collection}.
     * @param loader The class loader to use when reading the parcelable objects
     * @param <T>    The type of the elements within the collection.
     * @param <C>    The actual collection type. Your provided concrete {@code cls} should be
     *               compatible with this type.
     * @return A newly built instance of C pre-filled with objects retrieved from the parcel.
     * If the size of the stored collection is negative, this will simply return {@code null}.
     * If it failed to build the collection instance, the returned value is {@code null}.
     */
    @Nullable
    public static <T extends Parcelable, C extends Collection<? super T>> C readParcelableColl(
            Parcel parcel, Class<C> cls, ClassLoader loader)
    {
        // The class needs an accessible no-argument constructor. If it has none, the failure is
        // printed and null is returned, and the count has already been read, so the parcel is left
        // part-way through.
        C coll;
        int i = parcel.readInt();
        if (i < 0) {
            return null;
        }

        try {
            coll = cls.newInstance();
            return readParcelables(parcel, coll, i, loader);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads exactly size elements in the order they were written. Elements that were written as
     * null are added as null.
     */
    public static <T extends Parcelable, C extends Collection<? super T>>
    C readParcelables(Parcel parcel, C coll, int size, ClassLoader loader)
    {
        while (size > 0) {
            coll.add(parcel.<T>readParcelable(loader));
            size--;
        }
        return coll;
    }

    /**
     * @param parcel The parcel containing the stored map to construct from, to
     *               be read with {@link #writeStringParcelableMap(Parcel, Map, int)} method.
     * @param loader The class loader to use when reading the parcelable objects
     * @param map    The map to fill (optional). If {@code null} a map will be created with its
     *               size ready to receive the read mappings.
     * @return {@code null}, if the size red from parcel is smaller than zero. Otherwise,
     * {@code map} if provided, or a new {@code Map} instance built to receive values.
     */
    @Nullable
    public static <U extends Parcelable> Map<String, U> readStringParcelableMap(
            @NonNull Parcel parcel, @Nullable ClassLoader loader, @Nullable Map<String, U> map)
    {
        Map<String, U> result;
        int i = parcel.readInt();
        // The layout is a count followed by key and value pairs, as written by
        // writeStringParcelableMap. A passed-in map is filled as it is and not cleared first.
        if (i < 0) {
            result = null;
        } else {
            if (map == null) {
                map = new HashMap<>(i);
            }
            result = map;
            while (i > 0) {
                String k = parcel.readString();
                U v = parcel.readParcelable(loader);
                result.put(k, v);
                i--;
            }
        }
        return result;
    }

    @Nullable
    public static <T extends Parcelable> T[] readTypedArray(Parcel parcel,
                                                            Parcelable.Creator<T> creator,
                                                            ClassLoader loader)
    {
        // The creator supplies a correctly typed array. System.arraycopy throws
        // ArrayStoreException if any element is not a T.
        Parcelable[] src = parcel.readParcelableArray(loader);
        if (src == null) return null;
        final int size = src.length;
        T[] result = creator.newArray(size);
        System.arraycopy(src, 0, result, 0, size);
        return result;
    }

    /**
     * Writes to the provided {@link Parcel} a collection of {@link Parcelable}
     *
     * @param parcel the parcel to be written
     * @param coll   the parcelable collection you want to write
     * @param flags  the flags passed to {@link Parcel#writeParcelable} for each element.
     */
    public static void writeCollection(Parcel parcel,
                                       Collection<? extends Parcelable> coll,
                                       int flags)
    {
        // -1 marks a null collection, so the readers here can tell null from empty.
        if (coll == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(coll.size());
            for (Parcelable p : coll) {
                parcel.writeParcelable(p, flags);
            }
        }
    }

    public static void writeIntegerList(Parcel parcel, List<Integer> ints)
    {
        if (ints == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(ints.size());
            for (int i : ints) {
                parcel.writeInt(i);
            }
        }
    }

    /**
     * Writes to the provided {@link Parcel} a map of String keys to {@link Parcelable} values
     *
     * @param parcel the parcel to be written
     * @param map    the parcelable map you want to write
     * @param flags  the flags passed to {@link Parcel#writeParcelable} for each value.
     */
    public static void writeStringParcelableMap(Parcel parcel,
                                                Map<String, ? extends Parcelable> map,
                                                int flags)
    {
        if (map == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(map.size());
            for (Map.Entry<java.lang.String, ? extends Parcelable> entry : map.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeParcelable(entry.getValue(), flags);
            }
        }
    }
}
