package location;

/**
 * A place as the app names it: county (縣市) and district (鄉鎮市區).
 */
public class LocationSnapshot {
    private final String county;
    private final String district;

    public LocationSnapshot(final String county, final String district) {
        this.county = county;
        this.district = district;
    }

    public String getCounty() {
        return county;
    }

    public String getDistrict() {
        return district;
    }
}
