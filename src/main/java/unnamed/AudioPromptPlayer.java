/*
 * Turns the instruction names that a source's prompt builder collects for a node into AMR file
 * names and plays them through the shared audio player. The last file list is kept so replay can
 * play it again. Radar callbacks play one radar sound per radar until onFinish clears that state.
 * recordCount is static, so every instance shares the count from the most recent collection.
 */
package unnamed;

import java.util.Vector;

public final class AudioPromptPlayer implements PlaybackListener, RouteListener {

    private String[] audioFiles;
    private AudioPlayer player = null;
    private static int recordCount = 0;
    private boolean radarActive = false;
    private RadarRoute radarStation;

    public AudioPromptPlayer() {
        // The player comes from the AppSettings singleton, so setting mimeType here changes that
        // shared player object.
        this.player = AppSettings.getInstance().audioPlayer;
        this.player.mimeType = "audio/amr";
    }

    public final void handle(RecordingSource source, SearchNode node) {
        // When node.flag is false nothing happens, and the previous audioFiles stay available to
        // replay.
        if (node.flag) {
            Vector names = new Vector();
            if (source.promptBuilder != null) {
                // With no prompt builder, names stays empty, recordCount keeps its old value, and
                // an empty list is played.
                recordCount = source.promptBuilder.collectInstructions(names, node);
            }
            String[] files = new String[names.size()];

            for (int i = 0; i < files.length; i++) {
                String name = (String) names.elementAt(i);
                // Example: name "12" becomes "EI12.amr".
                files[i] = new StringBuffer().append("EI").append(name).append(".amr").toString();
            }

            this.audioFiles = files;
            this.player.playFiles(files);
        }
    }

    public final void stopPlayback() {
        if (this.player != null) {
            this.player.stop();
        }
    }

    /**
     * Does the same work as handle but without the node.flag check.
     */
    public final void loadRecordings(RecordingSource source, SearchNode node) {
        Vector names = new Vector();
        if (source.promptBuilder != null) {
            recordCount = source.promptBuilder.collectInstructions(names, node);
        }
        String[] files = new String[names.size()];

        for (int i = 0; i < files.length; i++) {
            String name = (String) names.elementAt(i);
            files[i] = new StringBuffer().append("EI").append(name).append(".amr").toString();
        }

        this.audioFiles = files;
        this.player.playFiles(files);
    }

    public final void replay() {
        // audioFiles is null until handle or loadRecordings has run once.
        if (this.audioFiles != null) {
            this.player.playFiles(this.audioFiles);
        }
    }

    public final void reset() {
    }

    public final void finish() {
    }

    public final void accept(SearchNode route) {
    }

    public final void onInstruction(RadarRoute radar, int type) {
        // Read as !radarActive || (type == 0 && radar != radarStation). Example: while radar A is
        // active, a type 0 call for radar B plays the sound and switches to B. A type 1 call for B
        // does nothing.
        if (!this.radarActive || type == 0 && radar != this.radarStation) {
            this.radarActive = true;
            this.radarStation = radar;
            this.player.play("radar.amr");
        }
    }

    public final void onFinish() {
        // Clearing both fields lets the next onInstruction play the sound again.
        this.radarActive = false;
        this.radarStation = null;
    }

    public static int getRecordCount() {
        return recordCount;
    }
}
