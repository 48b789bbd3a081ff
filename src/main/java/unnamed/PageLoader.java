/*
 * Parses one response from a compressed stream in a fixed order: two addresses, the pages decoded
 * by RouteDecoder, a chunk read by DataImporter, then optional POI, traffic and radar layers and
 * two optional map images. Every read advances the stream held in input for the length of a
 * readBody call, so changing the order of any read breaks everything after it. Listeners
 * registered through visit and addHandler receive the decoded pages, load progress and images, and
 * each decoded layer is appended to, or replaces an entry in, the registry's layers vector.
 * LoadState records how far loading got, and getPriority turns that into a progress figure.
 */
package unnamed;

import java.util.Vector;

/**
 * 页面加载器，继承自QueryRecord类。
 * 负责加载和管理页面数据，以便在地图上显示。
 */
public final class PageLoader extends QueryRecord {
	
    /**
     * The broadcasters and LoadState are created here, so listeners can be registered before the
     * first readBody; the registry, page vector, sink and entries vector are kept as given and
     * filled in place.
     */
    public PageLoader(LayerRegistry maplayer, PVector pvector, PagedSequence pagedsequence, Vector vector) {
        handlers = new EventBroadcaster();
        blockList = new ImageBroadcaster();
        recordHandler = new RoadmapDispatcher();
        loadState = new LoadState();
        store = maplayer;
        pageList = pvector;
        pageSink = pagedsequence;
        entries = vector;
    }
    
    /**
     * Listeners added here receive the ProgressSnapshot array built once the header pages are
     * decoded.
     */
    public final void visit(ItemArrayListener iarraylistener) {
        recordHandler.addListener(iarraylistener);
    }
    
    /**
     * The handlers broadcaster is passed to the DataImporter when it is created, so these
     * listeners hear from the chunk load.
     */
    public final void addHandler(ProgressListener eventlistener) {
        handlers.addListener(eventlistener);
    }
    
    /**
     * Listeners added here receive each map image read in the two final stages.
     */
    public final void visit(Callback callback) {
        blockList.addListener(callback);
    }
    
    /**
     * Returns 0 when the whole body was read and -1 when no pages were decoded or any exception
     * occurred; s is compared with "1.4.0" to decide whether a radar block follows the traffic
     * block.
     */
    public final int readBody(CompressedDataInput data, String s) {
        String s2 = s;
        
        try {
            
            CompressedDataInput dataInput = data;
            input = dataInput;
            

            int entriesCount = 0;
            
            
           
            // The leading int is read only to advance the stream.
            input.readIntLE();
            PostalAddress addressStart = new PostalAddress();
            PostalAddress addressEnd = new PostalAddress();
            addressStart.countryCode = input.readUtf8String();
            addressStart.state = input.readUtf8String();
            addressStart.county = input.readUtf8String();
            addressStart.city = input.readUtf8String();
            addressStart.postcode = input.readUtf8String();
            // The booleans here and below are read and dropped; they sit between the address
            // fields in the stream, so the string order must match it exactly.
            input.readBoolean();
            addressStart.district = input.readUtf8String();
            addressStart.street = input.readUtf8String();
            input.readBoolean();
            addressStart.name = input.readUtf8String();
            addressStart.phone = input.readUtf8String();
            addressStart.fax = input.readUtf8String();
            addressStart.email = input.readUtf8String();
            addressEnd.countryCode = input.readUtf8String();
            addressEnd.state = input.readUtf8String();
            addressEnd.county = input.readUtf8String();
            addressEnd.city = input.readUtf8String();
            addressEnd.postcode = input.readUtf8String();
            input.readBoolean();
            addressEnd.district = input.readUtf8String();
            addressEnd.street = input.readUtf8String();
            input.readBoolean();
            addressEnd.name = input.readUtf8String();
            addressEnd.phone = input.readUtf8String();
            addressEnd.fax = input.readUtf8String();
            addressEnd.email = input.readUtf8String();
            // The decoder is made once and reused across calls, so a header already complete is
            // not decoded again.
            if (header == null){
                header = new RouteDecoder(pageList);
            }
            if (!header.createState().isComplete()) {
                header.decode(input);
                // With no pages there is no start or end point to take, so parsing stops here.
                if (pageList.size == 0)
                    return -1;
                ProgressSnapshot rms[] = new ProgressSnapshot[pageList.size];
                for (int j6 = 0; j6 < rms.length; j6++)
                    rms[j6] = (ProgressSnapshot) pageList.get(j6);

                // The sink and the two addresses share the same bounds: the first page's range is
                // the start and the last page's end is the end; with one page both come from it.
                pageSink.setStart(rms[0].getRange());
                pageSink.setEnd(rms[rms.length - 1].getEnd());
                addressEnd.location = rms[rms.length - 1].getEnd();
                addressStart.location = rms[0].getRange();
                // Both addresses are appended on each call that decodes the header, start first.
                entries.addElement(addressStart);
                entries.addElement(addressEnd);
                recordHandler.setItems(rms);
            }
            // A count of -1 means not yet read, so the int is taken from the stream only once.
            if (loadState.count == -1)
                loadState.count = input.readIntLE();
            if (chunkReader == null)
                chunkReader = new DataImporter(store, pageSink, handlers);
            if (!chunkReader.isReady()) {
                chunkReader.load(input, false, input.bytesRead);
                // The offset after the chunk is kept for getPriority.
                loadState.offset = input.bytesRead;
            }
            Vector vlayers = store.layers;
            byte bord; 
            // A zero byte means no POI block follows.
            if((bord=input.readByte())!=0) {
                
                int icountIt = input.readCompressedInt();
                // These three values are read only to skip them; timeStamp is overwritten each
                // time and never used.
                int timeStamp = input.readCompressedInt();
                
                timeStamp = input.readCompressedInt();
                
                timeStamp = input.readCompressedInt();
                // The coordinates are delta encoded and the running sums are declared outside the
                // group loop, so they carry across all groups and categories of the block, e.g.
                // deltas 100 then 5 give 100 then 105.
                int lastlon = 0;
                int lastlat = 0;
                
                for(int group=0;group<icountIt;group++) {
                    int categoryCount = input.readCompressedInt();
                    
                    timeStamp = input.readCompressedInt();
                    
                    timeStamp = input.readCompressedInt();
                    String country = input.readUtf8String();
                    String sCity = input.readUtf8String();
                    String sStreet = input.readUtf8String();
                    
                    
                    // create new name based on country, city and street
                    country = new String(country);
                    // The group label joins the three strings with "/", e.g. "A", "B", "C" become
                    // "A/B/C".
                    country += "/";
                    country += new String(sCity);
                    country += "/";
                    country += new String(sStreet);
                    
                    
                    
                    
                    int is_found = -1;
                    int selayers = vlayers.size();
                    // Any layer whose label contains the new label matches, and a later match
                    // overwrites an earlier one, so the last matching index wins.
                    for (int i = 0; i < selayers; i++) {
                        String ptName= ((PoiStore)vlayers.elementAt(i)).label;
                       if (ptName.indexOf(country) != -1) {
                           is_found = i;
                      }
                    }
                    
                    // A fresh store is built each time and replaces the matched layer, so POIs
                    // from an older layer are not kept.
                    PoiStore route = new PoiStore();
                    route.label = country;
                    StateHolder sh = new StateHolder();
                    route.addRoute(sh);
                    
                    for(int category=0;category<categoryCount;category++) {
                        
                        int poiCount = input.readCompressedInt();
                        
                        timeStamp = input.readCompressedInt();
                        
                        String categoryName = input.readUtf8String();
                        for(int j=0;j<poiCount;j++) {

                            String poiName = input.readUtf8String();
                            lastlon+=input.readCompressedInt();
                            lastlat+=input.readCompressedInt();
                            GeoPoint crossLove = new GeoPoint();
                            crossLove.longitude=lastlon;
                            crossLove.latitude = lastlat;
                            
                            RoutePosition[] vNearestEdges;
                            // Only the first edge found near the point is checked; a POI is kept
                            // only if that edge exists and is valid, otherwise it is skipped but
                            // its deltas still count toward the next point.
                            vNearestEdges=store.bitmapCache.findRoutes(crossLove,new Distance(50),new Angle());
                            
                            EdgeHandle orgEdge=null;
                            if(vNearestEdges.length!=0) {
                                orgEdge=vNearestEdges[0];
                            }
                            
                            if(orgEdge!=null&&orgEdge.isValid()==true) {
                                LabeledText poi = new LabeledText(new String(categoryName));
                                poi.label = new String(poiName);
                                poi.latitude=crossLove.latitude;
                                poi.longitude=crossLove.longitude;
                                route.addPoi(poi);
                            }
                        }
                    }
                    // Without a match the layer is appended; otherwise it replaces the matched one
                    // at the same index.
                    if(is_found==-1)
                        store.layers.addElement(route);
                    else
                        store.layers.setElementAt(route,is_found);
                }
            } // if pois
            
            
            
            // here we put an implementation of traffic jams
            bord=input.readByte();
            // The traffic block uses a fixed label to find the layer to replace, and its
            // coordinate sums start again from zero.
            if(bord!=0) {
                PoiStore route = null;
                Object poi = null;
                int lastlon = 0;
                int lastlat = 0;
                int selayers = vlayers.size();
                int is_found = -1;
                for (int i = 0; i < selayers; i++) {
                    String ptName = ((PoiStore)vlayers.elementAt(i)).label;
                    if (ptName.indexOf("WEBRASKA_POITRAFFIC") != -1) {
                        is_found = i;
                    }
                }
                route = new PoiStore();
                route.label = "WEBRASKA_POITRAFFIC";
                StateHolder sh = new StateHolder();
                int trcount = input.readIntLE();
                
                route.addRoute(sh);
                
                lastlon = 0;
                lastlat = 0;
                
                for(int segIndex=0;segIndex<trcount;segIndex++) {
                    

                    
                    RouteSegment seg = new RouteSegment();
                    lastlon+=input.readCompressedInt();
                    lastlat+=input.readCompressedInt();
                    seg.longitude=lastlon;
                    seg.latitude=lastlat;
                    // Edge ids are delta encoded too: route_id is the running sum, so ids 10 then
                    // 3 name edges 10 and 13.
                    int numroutes=input.readIntLE();
                    long route_id=0;
                    for(int routeIndex=0;routeIndex<numroutes;routeIndex++) {
                        
                        long item_id=input.readCompressedLong();
                        route_id+=item_id;
                        
                        short item_type=input.readByte();
                        
                        EdgeHandle edge = store.bitmapCache.getEdge(route_id);
                        // A type byte of 0 keeps the edge START_END, any other value makes it
                        // END_START; invalid edges are dropped but still advance the running id.
                        if(edge.isValid()==true) {
                            Segment im = new Segment(edge,(item_type==0)?EndpointMode.START_END:EndpointMode.END_START);
                            seg.edges.add(im);
                        }
                    }
                    
                    short jam_len = input.readShortLE();
                    // A length of zero or less leaves the segment's flags unchanged and reads no
                    // bytes.
                    if(jam_len>0) {
                        byte[] jam_byte = new byte[jam_len];
                        input.read(jam_byte,0,jam_len);
                        seg.flags.clear();
                        for(int i=0;i<jam_len;i++) {
                            seg.flags.add(new Byte(jam_byte[i]));
                        }
                    }
                    route.addPoi(seg);
                }
                if(is_found==-1)
                    store.layers.addElement(route);
                else
                    store.layers.setElementAt(route,is_found);
            } // if traffic
            
            // The compare is by character, so "1.4.0" and "1.5.0" both pass while "1.3.9" does
            // not.
            if(s2.compareTo("1.4.0") >= 0) {
                boolean bradar = input.readByte() != 0;
                if(bradar) {
                    int radarcount = input.readIntLE();
                    // With no radars the existing radar layer, if any, is left as it was.
                    if(radarcount > 0) {
                        int selayers = vlayers.size();
                        int is_found = -1;
                        for (int i = 0; i < selayers; i++) {
                            String ptName = ((PoiStore) vlayers.elementAt(i)).label;
                            if (ptName.indexOf("WEBRASKA_POIRADAR") != -1) {
                                is_found = i;
                            }
                        }
                        PoiStore route = new PoiStore();
                        route.label = "WEBRASKA_POIRADAR";
                        StateHolder sh = new StateHolder();
                        route.addRoute(sh);
                        
                        int lastlon = 0;
                        int lastlat = 0;
                        for(int i = 0; i < radarcount; i++) {
                            int clon = input.readCompressedInt();
                            int clat = input.readCompressedInt();
                            lastlon+=clon;
                            lastlat+=clat;
 
                            String alarm_type          = input.readUtf8String();
                            String speed_lim           = input.readUtf8String();
                            short huyd                 = input.readShortLE();
                            String radarInfo           = input.readUtf8String();
                            
                            // huyd: the way the radar faces (degrees anticlockwise from north), which the alerts
                            // read as its color and compare with the route's course.
                            RadarRoute p = new RadarRoute(lastlon, lastlat, alarm_type, speed_lim, huyd, radarInfo, 0, huyd, true);
                            route.addPoi(p);
                    
                        }
                        
                        if(is_found==-1)
                            store.layers.addElement(route);
                        else
                            store.layers.setElementAt(route,is_found);
                   
                    }
                }
                
              
               
            }
            
            
            // now handle segment loading
            
            if (loadState.state == 0) {
            
                // read the optional block for state 0
                boolean hasSegment = input.readByte() != 0;
                // A zero byte means the image is absent; the state still advances.
                if (hasSegment) {
                    
                    // read it
                    this.secondBlock = new MapImage();
                    // The state 0 image is kept in secondBlock.
                    secondBlock.read(input);
                    
                    // and pass it on
                    this.blockList.handle(this.secondBlock);
                    
                }
                
                // next state, remember how far we have read
                this.loadState.state = 1;
                // The offset is updated after each stage so getPriority reports bytes read so far.
                this.loadState.offset = this.input.bytesRead;
                
            }
                        
            
            if (loadState.state == 1) {
                
                // read the optional block for state 1
                boolean hasSegment = input.readByte() != 0;
                if (hasSegment) {
                    
                    // read it
                    this.firstBlock = new MapImage();
                    // The state 1 image is kept in firstBlock.
                    firstBlock.read(input);
                    
                    // and pass it to the listeners
                    this.blockList.handle(this.firstBlock);
                    
                }
                
                
                // next state, remember how far we have read
                this.loadState.state = 2;
                this.loadState.offset = this.input.bytesRead;                
            }
                        
        } catch (Exception exception) {
            Throwable e = exception;
            e.printStackTrace();
            System.out.println(e.toString());
            input = null;
            return -1;
        }
        
        
        // The stream is held only for this call and is dropped before returning.
        input = null;
        
        return 0;
    }
    
    /**
     * Reports progress in stages: 0 before any header exists, the decoder position while the
     * header is incomplete or the count is unread, position plus one if no chunk reader exists
     * yet, the record count while the chunk is loading, and the saved byte offset after that.
     */
    public final int getPriority() {
        if (header == null){
            return 0;
        }else if (header.createState().isComplete() && loadState.count != -1){
            if (chunkReader == null){
                return header.createState().position + 1;
            }else if (!chunkReader.isReady()){
                return chunkReader.getRecordCount();
            }else{
                return loadState.offset;
            }
        }else{
            return header.createState().position;
        }
    }
    
    /**
     * Only the stream reference is cleared; the header decoder, chunk reader and LoadState keep
     * their progress.
     */
    public final void reset() {
        input = null;
    }
    
    private CompressedDataInput input;
    private LayerRegistry store;
    private DataImporter chunkReader;
    private EventBroadcaster handlers;
    private MapImage firstBlock;
    private MapImage secondBlock;
    private ImageBroadcaster blockList;
    private PagedSequence pageSink;
    private PVector pageList;
    private RouteDecoder header;
    private RoadmapDispatcher recordHandler;
    private Vector entries;
    private LoadState loadState;

    /**
     * Holds load progress: count of -1 means unread, offset is the stream position after the last
     * stage, and state moves from 0 to 1 to 2 as the two image stages finish.
     */
    private final class LoadState {
        
        public LoadState() {this.reset();}
        
        private void reset() {
            this.count = -1;
            this.offset = 0;
            this.state = 0;
        }
        
        /**
         * Stored as a char but used only with the values 0, 1 and 2.
         */
        public char state;
        
        public int offset;
        
        public int count;
    }
    
}
