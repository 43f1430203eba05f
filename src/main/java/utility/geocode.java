package utility;

/**
 * Township, range and section of a coordinate in the Public Land Survey grid of the Montana
 * Principal Meridian (initial point 45 47' 13" N, 111 39' 33" W), the grid of the Montana
 * cadastral and water-rights maps. Townships are 6-mile squares counted from the initial point,
 * sections are 1-mile squares numbered back and forth from the north-east corner of the township;
 * the grid's correction lines are not modelled.
 */
public class geocode {
    private static final double BaseLatitude = 45.0 + 47.0 / 60.0 + 13.0 / 3600.0;
    private static final double BaseLongitude = -(111.0 + 39.0 / 60.0 + 33.0 / 3600.0);
    private static final double MilesPerDegreeLatitude = 69.05;

    /*************************************************************************
    * String getTRS
    * @return "T<n>N|S R<n>E|W S<n>" of the latitude and longitude; the datum
    *         (NAD83 or NAD27) differs by less than a section and is not applied
    *************************************************************************/
    public static String getTRS(double latitude, double longitude, String datum)
    {
        double north = (latitude - BaseLatitude) * MilesPerDegreeLatitude;
        double east = (longitude - BaseLongitude) * MilesPerDegreeLatitude * Math.cos(Math.toRadians(latitude));
        int township = (int)Math.floor(Math.abs(north) / 6.0) + 1;
        int range = (int)Math.floor(Math.abs(east) / 6.0) + 1;
        // miles from the township's north and east edges
        double inNorth = Math.abs(north) % 6.0, inEast = Math.abs(east) % 6.0;
        int row = (int)Math.floor(north >= 0 ? 6.0 - inNorth : inNorth);
        int col = (int)Math.floor(east >= 0 ? 6.0 - inEast : inEast);
        row = Math.min(row, 5);
        col = Math.min(col, 5);
        int section = (row % 2 == 0) ? row * 6 + col + 1 : row * 6 + (5 - col) + 1;
        return "T" + township + (north >= 0 ? "N" : "S") + " R" + range + (east >= 0 ? "E" : "W") + " S" + section;
    }
}
