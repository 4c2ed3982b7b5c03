package com.solronex.model.twitter;

/**
 * A place trends are available for (an entry of trends/available). Places sort by country, then
 * by name, so the worldwide entry, which has no country, comes first and each country's cities
 * follow one another.
 */
public class TrendingLocation implements Comparable<TrendingLocation> {

    private final String countryCode;
    private final long woeid;
    private final long parentId;
    private final String country;
    private final String name;

    public TrendingLocation(String countryCode, long woeid, long parentId, String country, String name) {
        this.countryCode = countryCode;
        this.woeid = woeid;
        this.parentId = parentId;
        this.country = country;
        this.name = name;
    }

    public long getWoeid() {
        return woeid;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(TrendingLocation other) {
        int byCountry = country.compareToIgnoreCase(other.country);
        return byCountry != 0 ? byCountry : name.compareToIgnoreCase(other.name);
    }
}
