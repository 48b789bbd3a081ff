/*
 * Holds three fixed-size caches and a Vector of layers, and finds a layer by its label.
 */
package unnamed;

import java.util.Vector;

public final class LayerRegistry {

    public final EdgeStore bitmapCache = new EdgeStore(20);
    public final PolylineStore tileCache = new PolylineStore(200,20);
    public final SurfaceStore labelCache = new SurfaceStore(200,20);
    public final Vector layers = new Vector();
    
    
    public final PoiStore findByName(String _name) {
	// Lookup by label
	for (int _poi=0; _poi< layers.size(); ++_poi) {
	    PoiStore poiStore = (PoiStore)layers.elementAt(_poi);
	    // Compares labels by reference, so only the same String instance matches. Null entries are
	    // skipped.
	    if (null != poiStore && poiStore.label == _name) {
		return poiStore;	
	    }
	}
	return null;
    }

    public final PoiStore getPoiStore() {
	return findByName("WEBRASKA_POITRAFFIC");
    }

    
}
