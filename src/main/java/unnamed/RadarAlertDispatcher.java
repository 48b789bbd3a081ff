/*
 * Turns each position result into radar alerts for registered RouteListeners. onResult finds the
 * radar layer, gathers the radars inside a box sized by speed and sorts them nearest first. It
 * tests each radar along the route when a route and a valid route position exist, and by
 * straight-line course otherwise. Each alert is sent to every listener with a running number, and
 * alerted records whether the last fix alerted, so onFinish is sent once when alerts stop.
 */
package unnamed;

import java.util.Vector;

public final class RadarAlertDispatcher implements SearchCallback {
	/**
	 * Look-ahead factor, 30 from the public constructor: the search box uses speed times this, and
	 * an on-route radar alerts only when distance divided by speed is below it.
	 */
	private int searchRadius;
	private LayerRegistry radarContext;
	private PoiStore poiSource;
	private PVector listeners;
	private RoutePosition criteria;
	private boolean alerted;
	private GeoPoint distanceCalculator;
	private PagedSequence poiIndex;
	private RoutePath matchResult;

	/**
	 * The radar layer is looked up in the map data of the route, whose track locates the radars.
	 */
	public RadarAlertDispatcher(final LayerRegistry iproviderpointscontent, final PagedSequence route) {
		this(iproviderpointscontent, 30);
		poiIndex = route;
	}

	private RadarAlertDispatcher(final LayerRegistry iproviderpointscontent, final int i) {
		criteria = new RoutePosition();
		distanceCalculator = new GeoPoint();
		alerted = false;
		poiIndex = null;
		matchResult = new RoutePath();
		radarContext = iproviderpointscontent;
		searchRadius = i;
		listeners = new PVector(5);
	}

	private void resetAlerted() {
		alerted = false;
	}

	public final void onResult(final RoutePosition routeposition, final GpsFix gpsfix, final boolean flag) {
		poiSource = null;
		if (radarContext != null) {
			final Vector vector = radarContext.layers;
			if (vector != null) {
				final int i = vector.size();
				for (int j = 0; j < i; j++) {
					final PoiStore store = (PoiStore)vector.elementAt(j);
					// The last layer with this label wins; with none, onResult returns and leaves
					// alerted as it was.
					if (store.label.equals("WEBRASKA_POIRADAR"))
						poiSource = store;
				}

			}
		}
		if (poiSource == null) {
			return;
		} else {
			int i = 0;
			// At rounded speed 20 and searchRadius 30, the box is built with 600.
			final int j = gpsfix.getSpeedRounded() * searchRadius;
			final GeodesicBoundingBox bbox = new GeodesicBoundingBox(gpsfix, j);
			final PVector pVec = poiSource.findPoiList(bbox);
			if (pVec.size != 0) {
				final ObjectComparator comparator = new ObjectComparator() {

					private GpsFix anchor;

					// Puts the radar nearest the fix first.
					public final int compare(final Object obj, final Object obj1) {
						if ((obj instanceof RadarRoute) && (obj1 instanceof RadarRoute)) {
							final GeoPoint first = (RadarRoute)obj;
							final GeoPoint second = (RadarRoute)obj1;
							return first.distanceTo(anchor) - second.distanceTo(anchor);
						} else {
							throw new IllegalArgumentException("POIRadarComparator can only compare two POIRadar objects");
						}
					}

					
					{
						anchor = gpsfix;
					}
				};
				pVec.sortRange(comparator, 0, pVec.size - 1);
				// k ends as 1 plus the number of route items after l whose lane counts were summed
				// before the total reached j, and it bounds the window that searchWindow scans.
				int k = 1;
				int l = 0x7fffffff;
				if (poiIndex != null && routeposition.isValid()) {
					l = poiIndex.findIndex(routeposition.getLeftIndex(), true);
					int length = 0;
					int index = l + 1;
					for (final int end = poiIndex.size(); index < end; k++)
						if (length < j) {
							length += radarContext.bitmapCache.getLaneCount(poiIndex.getItem(index) >> 1);
							index++;
						} else {
							break;
						}
					// Off the route (-1) the matched edge gives no route position either.
					if (l == -1)
						l = 0x7fffffff;
				}
				for (int j1 = 0; j1 < pVec.size; j1++) {
					final RadarRoute radar = (RadarRoute)pVec.get(j1);
					int alert = 0;
					int distance = 0;
					if (l != 0x7fffffff && radar.visible) {
						poiIndex.searchWindow(radar, 20, l, k, criteria);
						if (criteria.isValid()) {
							final int bearing = criteria.tryMoveAlong(distanceCalculator, matchResult);
							if (bearing != 0x7fffffff) {
								final int angle = Angle.normalize180(bearing - radar.color);
								distance = poiIndex.distanceBetween(routeposition, criteria);
								// The route bearing must be within 20 of the reverse of
								// radar.color, or, when radar.radius is 0, within 20 of
								// radar.color itself.
								if (angle > 160 || angle < -160 || radar.radius == 0 && angle > -20 && angle < 20) {
									distance = poiIndex.distanceBetween(routeposition, criteria);
									if (distance > 0) {
										final int seconds = distance / gpsfix.getSpeedRounded();
										if (seconds < searchRadius)
											alert = 1;
									}
								}
							}
						}
					} else {
						// Without a usable route position, or for a radar that is not visible,
						// only the course check applies, and it uses straight-line distance.
						final int delta = gpsfix.courseTo(radar);
						final int angle = Angle.normalize180(delta - -gpsfix.getHeading());
						if (angle < 20 && angle > -20) {
							distance = gpsfix.distanceTo(radar);
							alert = 1;
						}
					}
					if (alert != 0) {
						notifyAlertListeners(radar, distance, gpsfix.getSpeedRounded(), i);
						i++;
					}
				}

			}
			// onFinish goes out once, on the first fix without alerts that follows a fix with
			// alerts.
			if (i != 0)
				alerted = true;
			else if (alerted) {
				notifyNoneListeners();
				resetAlerted();
			}
			return;
		}
	}

	public final void addListener(final RouteListener routeplanlistener) {
		synchronized (listeners) {
			listeners.add(routeplanlistener);
		}
	}

	public final void removeListener(final RouteListener routeplanlistener) {
		synchronized (listeners) {
			listeners.remove(routeplanlistener);
		}
	}

	/**
	 * Each listener gets the radar and its alert number k; an exception from one listener is
	 * printed, and the remaining listeners are still called.
	 */
	private void notifyAlertListeners(final RadarRoute poiradar, final int i, final int j, final int k) {
		for (int l = 0; l < listeners.size; l++)
			try {
				((RouteListener)listeners.get(l)).onInstruction(poiradar, k);
			} catch (Exception exception) {
				System.out.println((new StringBuffer()).append("Exception in RadarAlertDispatcher.notifyRadarAlertListeners: ").append(exception.toString()).toString());
			}

	}

	private void notifyNoneListeners() {
		for (int i = 0; i < listeners.size; i++)
			try {
				((RouteListener)listeners.get(i)).onFinish();
			} catch (Exception exception) {
				System.out.println((new StringBuffer()).append("Exception in RadarAlertDispatcher.notifyRadarNoneListeners: ").append(exception.toString()).toString());
			}

	}
}
