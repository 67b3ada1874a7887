package de.rendavia.mticket.common;

import android.location.Location;

import de.rendavia.mticket.model.location.BaseLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LocationUtils {

    /**
     * @param locationList The list of locations that should be sorted
     * @param referenceLocation The reference point
     * @return A sorted list of points that is the same size as the
     * passed {@code locationList} and sorted by distance to the {@code referenceLocation}
     */
    public static List<BaseLocation> getSortedPointsByDistanceTo(List<BaseLocation> locationList, Location referenceLocation)
    {
        return getSortedPointsByDistanceTo(locationList, referenceLocation.getLatitude(), referenceLocation.getLongitude());
    }

    /**
     * @param locationList The list of locations that should be sorted
     * @param refLat The latitude of the reference point
     * @param refLon The longitude of the reference point
     * @return A sorted list of points that is the same size as the
     * passed {@code locationList} and sorted by distance to the {@code refLat}/{@code refLon}
     * coordinates
     */
    public static List<BaseLocation> getSortedPointsByDistanceTo(List<BaseLocation> locationList, double refLat, double refLon)
    {
        int numberOfPoints = locationList.size();

        // trivial case,        shortcut this
        if (numberOfPoints <= 1) {
            return new ArrayList<BaseLocation>(locationList);
        }

        // compute the distance for each point corresponding to the list below
        final float[] distances = new float[numberOfPoints];

        // distanceBetween writes the distance in metres into element 0 of this array. The array is
        // reused for every point.
        float[] lastDistArray = new float[1];

        for (int i = 0 ; i < numberOfPoints ; i++) {

            BaseLocation location = locationList.get(i);
            Location.distanceBetween(refLat, refLon, location.getLatitude(), location.getLongitude(), lastDistArray);
            distances[i] = lastDistArray[0];
        }

        // Sort the indices... f.e. if 2 is first, index 2 has smallest distance
        final Integer[] indices = new Integer[numberOfPoints];
        for (int i = 0; i < numberOfPoints; i++) {
            indices[i] = i;
        }

        Arrays.sort(indices, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {

                float distanceSum1 = distances[o1];
                float distanceSum2 = distances[o2];

                // cannot use distanceSum1 - distanceSum2 because float
                if (distanceSum1 < distanceSum2) {
                    return -1;
                } else if (distanceSum1 == distanceSum2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        final ArrayList<BaseLocation> sortedList = new ArrayList<>(numberOfPoints);

        for (int i = 0 ; i < numberOfPoints ; i++) {
            sortedList.add(locationList.get(indices[i]));
        }

        return sortedList;
    }
}
