/*
 * Decodes a data stream in stages: a header decoder fills `attributes`, then route, summary and
 * surface workers each read the next section when the header marks it present, with
 * `reader.mark()` after each stage. The `state` field records the last completed stage, so a later
 * call that rebinds the same reader to a new source resumes there instead of restarting, and the
 * workers are built once and reused. Every call goes through load, which picks doImport or
 * doUpdate; both wrap the work in listener start and finish, and call abort with the shared
 * options before rethrowing. encode goes the other way: a flag byte, then a fixed header and
 * delta-coded edge ids.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DataImporter {
	private LayerRegistry schema;
	private Holder options;
	private ReadyLock lock;
	private PagedSequence filter;
	private ProgressListener listener;
	private WcfHeader attributes;
	private WcfInputStream reader;
	/**
	 * Stage numbers, set to 0 through 4 by both constructors; `state` holds one of them and starts
	 * at stateNone.
	 */
	private int stateNone;
	private int stateAttributes;
	private int stateRoutes;
	private int stateSummaries;
	private int stateComplete;
	private int state;
	private RouteWorker routeWorker;
	private SummaryWorker summaryWorker;
	private SurfaceDecoder extraWorker;
	
	/**
	 * Reads the ready flag only between acquireShared and releaseShared on the gate; the
	 * constructor starts the flag false.
	 */
	private final class ReadyLock {
		private ThreadGate gate;
		private boolean ready;
		
		public ReadyLock() {
			gate = new ThreadGate();
			ready = false;
		}
		
		public final boolean isReady() {
			this.gate.acquireShared();
			boolean ret = this.ready;
			this.gate.releaseShared();
			return ret;
		}
	}
	
	/**
	 * Same setup as the two-argument constructor, but keeps a progress listener; every callback
	 * site checks for null, so a null listener just means no callbacks.
	 */
	public DataImporter(LayerRegistry schema, PagedSequence filter, ProgressListener listener) {
		options = new Holder();
		lock = new ReadyLock();
		this.listener = null;
		attributes = null;
		reader = null;
		stateNone = 0;
		stateAttributes = 1;
		stateRoutes = 2;
		stateSummaries = 3;
		stateComplete = 4;
		state = stateNone;
		routeWorker = null;
		summaryWorker = null;
		extraWorker = null;
		
		this.filter = filter;
		this.schema = schema;
		this.listener = listener;
	}
	
	public DataImporter(LayerRegistry schema, PagedSequence filter) {
		options = new Holder();
		lock = new ReadyLock();
		listener = null;
		attributes = null;
		reader = null;
		stateNone = 0;
		stateAttributes = 1;
		stateRoutes = 2;
		stateSummaries = 3;
		stateComplete = 4;
		state = stateNone;
		routeWorker = null;
		summaryWorker = null;
		extraWorker = null;
		
		this.filter = filter;
		this.schema = schema;
	}
	
	/**
	 * Output is one byte (1 for updates, 0 otherwise) followed by writeRecords; null edges give
	 * just the flag byte, and an IOException gives null.
	 */
	public static byte[] encode(EdgeHandle[] edges, boolean updates) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataWriter dr = new DataWriter(baos);
		try {
			dr.write(updates ? 1 : 0);
			writeRecords(dr, edges);
			return baos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
	
	public final boolean isReady() {
		return lock.isReady();
	}
	
	/**
	 * Returns the reader's markPos, and 0 before the first load has created a reader.
	 */
	public final int getRecordCount() {
		if (reader != null) {
			return reader.markPos;
		}
		return 0;
	}

	/**
	 * The first call creates the reader; later calls rebind it with setSource, so the stage
	 * reached earlier still applies. It returns true whenever it returns, and failures come out as
	 * exceptions.
	 */
	public final boolean load(InputStream source, boolean updates, int validEntries) throws ImportException, IllegalArgumentException, Exception {		
		if (reader == null) {
			reader = new WcfInputStream(source, validEntries);
		} else {
			reader.setSource(source, validEntries);
		}
		
		if (updates) {
			doUpdate();
		} else {
			doImport();
		}
		
		return true;
	}
	
	private boolean load2(InputStream source, boolean updates) throws ImportException, IllegalArgumentException, Exception {
		return load(source, updates, 0);
	}
	
	/**
	 * Layout: long 1, long 1, the edge count as an int, long 0, long 0, then each edge id as a
	 * delta from the previous one, starting from 0. Example: ids 100, 130, 125 are written as 100,
	 * 30, -5.
	 */
	private static void writeRecords(OutputStream stream, EdgeHandle[] edges) throws IOException {
		if (edges != null) {
			DataWriter dr = new DataWriter(stream);
			dr.writeLong(1L);
			dr.writeLong(1L);
			dr.writeInt(edges.length);
			dr.writeLong(0L);
			dr.writeLong(0L);
			long last = 0L;
			for (int i=0; i < edges.length; i++) {
				long offset = edges[i].getEdgeId();
				dr.writeDelta(offset - last);
				last =offset;
			}
		}
	}
	
	public final boolean importData(InputStream source) throws ImportException, IllegalArgumentException, Exception {
		return load2(source, false);
	}

	/**
	 * Each stage runs only if the previous stage finished and the header has that section. If the
	 * settings are not ready, state stays at stateAttributes and no later stage runs. If mapState
	 * has no avoidance, summaries are skipped and surface decoding runs straight from stateRoutes.
	 */
	private synchronized void doImport() throws Exception {
		

		if (reader == null) {
			throw new IllegalArgumentException("Cannot import data from a null dataStream");
		}
		
		try {
			if (listener != null) {
				listener.start();
			}
		} catch (Exception ex) {
			// Exceptions thrown by the listener's start are printed and swallowed, so they never
			// stop the import.
			ex.printStackTrace();
		}
		
		try {
			
			if (state == stateNone) {
				WcfHeaderDecoder decoder = new WcfHeaderDecoder(reader);
				attributes = decoder.decode();
				reader.mark();
				state = stateAttributes;
			}
			
			if (state == stateAttributes && attributes.settings != null && attributes.settings.isReady()) {
				if (routeWorker == null) {
					if (filter == null) {
						routeWorker = new RouteWorker(reader, schema.bitmapCache, attributes.settings, listener, options);
					} else {
						routeWorker = new RouteWorker(reader, schema.bitmapCache, attributes.settings, filter, listener, options);
					}
				}
				routeWorker.decode3();
				reader.mark();
				this.state = stateRoutes;
			}
			
			if (state == stateRoutes && attributes.mapState != null && attributes.mapState.hasAnyAvoidance()) {
				if (summaryWorker == null) {
					summaryWorker = new SummaryWorker(reader, schema.tileCache, attributes.mapState, listener, options);
				}
				summaryWorker.decode4();
				reader.mark();
				state = stateSummaries;
			}
			
			if ((state == stateSummaries || state == stateRoutes) &&
				attributes.logger != null && attributes.logger.anySet()) {
				if (extraWorker == null) {
					extraWorker = new SurfaceDecoder(reader, schema.labelCache, attributes.logger, listener, options);
				}
				extraWorker.decode2();
				reader.mark();
				state = stateComplete;
			}
			
			try {
				if (listener != null) {
					listener.finish();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		} catch (Exception ex) {
			// On failure, state keeps the last completed stage, so the next load continues from
			// there. Abort is called with the shared options before the exception is rethrown.
			ex.printStackTrace();
			if (listener != null) {
				listener.abort(options);
			}
			throw ex;
		}
	}

	/**
	 * Runs only the header and route stages; routes are decoded with decodeReversed, and the
	 * filter is never passed to the worker. It returns 0, which load ignores.
	 */
	private synchronized int doUpdate() throws Exception {

		int ret = 0;

		if (reader == null) {
			throw new IllegalArgumentException("Cannot update data from a null dataStream");
		}

		try {
			
			if (listener != null) {
				listener.start();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// This snapshot is used only for the header check. Later checks read this.state, so a
			// header decoded in this call still moves on to routes in the same call.
			final int state = this.state;
			
			if (state == stateNone) {
				WcfHeaderDecoder decoder = new WcfHeaderDecoder(reader);
				attributes = decoder.decode();
				reader.mark();
				this.state = stateAttributes;
			}
			
			if (attributes == null) {
				throw new IllegalArgumentException("Cannot update data with a null dataAttributes");
			}
			if (this.state == stateAttributes && attributes.settings != null && attributes.settings.isReady()) {
				if (routeWorker == null) {
					routeWorker = new RouteWorker(reader, schema.bitmapCache, attributes.settings, listener, options);
				}
				routeWorker.decodeReversed();
				reader.mark();
				this.state = stateRoutes;
			}
			
			try {
				if (listener != null) {
					listener.finish();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		} catch (Exception ex) {
			// Unlike doImport, an exception thrown by abort is caught here, so the original
			// exception is the one rethrown.
			try {
				if (listener != null) {
					listener.abort(options);
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			throw ex;
		}

		return ret;
	}
}
