package com.gallatra.gentlewakeup.Weather;

/**
 * A city of the city list (raw resource "city", one "name;country;latitude;longitude" a line).
 */
public class City {
    public String name;
    public String country;
    public double lat;
    public double lon;

    public City(String name, String country, double lat, double lon) {
        this.name = name;
        this.country = country;
        this.lat = lat;
        this.lon = lon;
    }

    /** Parses one line of the list; null for a line that is not a city. */
    public static City fromLine(String line) {
        String[] parts = line.split(";");
        if (parts.length < 4)
            return null;
        try {
            return new City(parts[0].trim(), parts[1].trim(), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return name + ", " + country;
    }
}
