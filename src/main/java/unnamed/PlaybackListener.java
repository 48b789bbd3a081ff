/*
 * Callbacks for search nodes, optionally with their recording source, and for finish and reset.
 */
package unnamed;

/** PlaybackListener
*/
public  interface PlaybackListener    {

    public void finish();

    public void reset();

    public void accept(SearchNode node);

    public void handle(RecordingSource source, SearchNode node);

}
