/*
 * Builds the query-string fragment for a map request from three on/off flags and an optional list
 * of POI filter entries. toString reads the public fields at call time, so callers set them first.
 * Each set flag adds its own parameter, then a fixed block of parameters is always added, and a
 * non-empty pois list adds one URL-encoded pois parameter built from its RouteOptions entries.
 * Every parameter starts with '&', so the result can be appended directly to an existing query.
 */
package unnamed;

import java.util.Vector;

public class MapQueryParams {
    public boolean showSurfaces;
    public boolean showTraffic;
    public boolean showPoiTraffic;
    /**
     * Elements are cast to RouteOptions in toString; null or empty leaves out the pois parameter.
     */
    public Vector pois;

    public MapQueryParams() {
        // All flags off, so toString gives only the fixed parameters.
        this(false, false, false);
    }

    public MapQueryParams(boolean showSurfaces, boolean showTraffic, boolean showPoiTraffic) {
        this.showSurfaces = showSurfaces;
        this.showTraffic = showTraffic;
        this.showPoiTraffic = showPoiTraffic;
    }

    /**
     * Flags are checked in a fixed order, so showTraffic alone yields "&traffic=1&radars=1..."
     * with no surfaces or poitraffic parameter.
     */
    public String toString() {
        String qtString = "";
        if (this.showSurfaces) {
            qtString = new StringBuffer().append(qtString).append("&surfaces=1").toString();
        }
        if (this.showTraffic) {
            qtString = new StringBuffer().append(qtString).append("&traffic=1").toString();
        }
        if (this.showPoiTraffic) {
            qtString = new StringBuffer().append(qtString).append("&poitraffic=1").toString();
        }
        // Fixed parameters are always appended whatever the flags are. The surface layers are the
        // 38 (0-37) that SurfaceStore keeps.
        String qtString2 = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(qtString).append("&radars=1").toString()).append("&attributes=0-3|7|8|10|11|18|19|21|22|26-38").toString()).append("&surfacelayers=0-37").toString()).append("&polylinelayers=18|37").toString();
        // Each entry becomes "category|subCategory|code;items;" then either '*' or an optional '!'
        // plus children, with ',' between entries. For example category 3, subCategory 1, code 7,
        // items "a","b", not visible, active, children "c" gives "3|1|7;a|b;!c".
        if (this.pois != null && 0 != this.pois.size()) {
            String poisString = "";
            int sz = this.pois.size();
            for (int i = 0; i < sz; i++) {
                RouteOptions host = (RouteOptions) this.pois.elementAt(i);
                poisString = new StringBuffer().append(new StringBuffer().append(poisString).append(host.category).toString()).append('|').toString();
                poisString = new StringBuffer().append(new StringBuffer().append(poisString).append(host.subCategory).toString()).append('|').toString();
                poisString = new StringBuffer().append(new StringBuffer().append(poisString).append(host.code).toString()).append(';').toString();
                int itemSize = host.items.size;
                for (int j = 0; j < itemSize; j++) {
                    if (j != 0) {
                        poisString = new StringBuffer().append(poisString).append('|').toString();
                    }
                    poisString = new StringBuffer().append(poisString).append((String) host.items.get(j)).toString();
                }
                poisString = new StringBuffer().append(poisString).append(';').toString();
                // A visible entry writes '*' and skips both the active marker and its children.
                if (host.visible) {
                    poisString = new StringBuffer().append(poisString).append('*').toString();
                } else {
                    if (host.active) {
                        poisString = new StringBuffer().append(poisString).append('!').toString();
                    }
                    int childrenSize = host.children.size();
                    for (int j2 = 0; j2 < childrenSize; j2++) {
                        if (j2 != 0) {
                            poisString = new StringBuffer().append(poisString).append('|').toString();
                        }
                        poisString = new StringBuffer().append(poisString).append((String) host.children.elementAt(j2)).toString();
                    }
                }
                if (i < sz - 1) {
                    poisString = new StringBuffer().append(poisString).append(',').toString();
                }
            }
            // The whole joined string, separators included, goes through UrlEncoder.encode once,
            // after all entries are built.
            qtString2 = new StringBuffer().append(qtString2).append("&pois=").append(UrlEncoder.encode(poisString)).toString();
        }
        return qtString2;
    }
}
