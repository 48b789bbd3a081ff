package unnamed;

/**
 * Reader for traffic updates.
 */
public final class TrafficUpdateReader extends QueryRecord {
	
	public LayerRegistry store;
	public DataImporter segmentReader;
	public PagedSequence mapData;
	
	/**
	 * Version of incremental update.
	 */
	public int version = -1;
	
	/**
	 * Whether the record starts with a marker byte; a zero marker means the record carries no data.
	 */
	public boolean hasMarker;
	
	/**
	 * Creates a reader for traffic data.
	 */
	public TrafficUpdateReader(LayerRegistry store, boolean hasMarker) {
		this.store = store;
		this.hasMarker = hasMarker;
	}
	
	/**
	 * Returns 1 when a record was read, 0 when the marker byte is zero, and -1 on any exception.
	 */
	public final int readBody(CompressedDataInput input, String recordName) {
		
		// The version int is read only while version is still -1, so only the first record read by
		// this reader carries it.
		try {
			// Map data version marker
			if (hasMarker == false || input.readByte() != 0) {
				
				// Map data version
				if (version == -1) version = input.readIntLE();
				
				// Read map data update
				if (segmentReader == null) {
					// Created once, then reused for every later record.
					segmentReader = new DataImporter(store, mapData);
				}
				segmentReader.load(input, true, input.bytesRead);
				
				// Traffic statuses
				int segmentCount = input.readIntLE();
				PoiStore trafficLayer = store.findByName("WEBRASKA_POITRAFFIC");
				PoiStore layerCopy = null;
				int layerIndex = -1;
				
				if (trafficLayer != null) {
					// The old traffic layer's position is remembered so the new layer replaces it
					// in place; without an old layer the new one is appended.
					layerIndex = store.layers.indexOf(trafficLayer);
					layerCopy = new PoiStore();
					layerCopy.label = "WEBRASKA_POITRAFFIC";
				}
				
				// With zero segments nothing is installed, so an existing traffic layer stays
				// unchanged.
				if (segmentCount != 0) {
					if (layerCopy == null) {
						layerCopy = new PoiStore();
						layerCopy.label = "WEBRASKA_POITRAFFIC";
					}
					
					layerCopy.addRoute(new StateHolder());
					int runningLongitude = 0;
					int runningLatitude = 0;
					
					for (int i = 0; i < segmentCount; i++) {
						RouteSegment segmentData = new RouteSegment();
						
						// The segment's place, longitude and latitude each delta coded from the
						// segment before, as in a route's traffic block; the layer's tree files it
						// there.
						runningLongitude += input.readCompressedInt();
						runningLatitude += input.readCompressedInt();
						segmentData.longitude = runningLongitude;
						segmentData.latitude = runningLatitude;
						
						int entryCount = input.readIntLE();
						// Edge deltas restart from 0 for each segment.
						long runningEdgeIndex = 0;
						
						for (int j = 0; j < entryCount; j++) {
							runningEdgeIndex += input.readCompressedLong();
							// The direction byte is consumed even when the edge is dropped, so the
							// stream stays aligned.
							byte directionByte = input.readByte();
							EdgeHandle edgeHandle = store.bitmapCache.getEdge(runningEdgeIndex);
							
							if (edgeHandle.isValid()) {
								// Direction 0 means START_END; any other value means END_START.
								Segment entry = new Segment(edgeHandle, directionByte == 0 ? EndpointMode.START_END : EndpointMode.END_START);
								segmentData.edges.add(entry);
							}
						}
						
						short dataSize = input.readShortLE();
						
						// A size of zero or less reads no flag bytes.
						if (dataSize > 0) {
							byte[] buffer = new byte[dataSize];
							input.read(buffer, 0, dataSize);
							segmentData.flags.clear();
							
							for (int j = 0; j < dataSize; ++j) {
								segmentData.flags.add(new Byte(buffer[j]));
							}
						}
						
						layerCopy.addPoi(segmentData);
					}
					
					if (layerIndex == -1) {
						store.layers.addElement(layerCopy);
					} else {
						store.layers.setElementAt(layerCopy, layerIndex);
					}
				}
			} else {
				return 0;
			}
		} catch (Exception e) {
			// The layer list changes only after all segments are read, so a failure part way
			// leaves it as it was.
			return -1;
		}
		
		return 1;
	}
	
	public final int getPriority() {
		if (segmentReader != null) {
			// Stays 0 until the first record has created the segment reader.
			return segmentReader.getRecordCount();
		}
		
		return 0;
	}
	
}
