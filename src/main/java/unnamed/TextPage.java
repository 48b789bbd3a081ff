/*
 * A Form that shows text as rendered image items, with a back command that restores the screen
 * that was current at construction. One constructor renders a whole string at once. The stream
 * constructors read all bytes and render them in slices, optionally after showing WaitForm and on
 * a new thread. findTagEnd, skipWord and skipPunctuation choose where each slice ends, just after
 * a closing tag and the words that follow it.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class TextPage extends Form implements CommandListener {
    
    
    public void commandAction(Command cmd, Displayable disp) {
	if (cmd == backCommand) {
	    back();
	}
    }
    
    
    /**
     * Returns to the displayable that init saved, which is the one that was current before this
     * page.
     */
    public final void back() {midlet.getDisplay().setCurrent(previous);}
    
    public MainMidlet midlet;
    private Displayable previous;
    public Command backCommand;
    
    /**
     * Created once and kept in the public field, so commandAction compares against this same
     * instance.
     */
    public final Command getBackCommand() {
	if (null == backCommand) {
	    backCommand = new Command((String)MainMidlet.labels.get("LBL_BACK") , Command.OK, 0);
	}
	return backCommand;
    }
    
    public TextPage(MainMidlet midlet, String title, String tinyTitle, String content) {
	super(new StringBuffer().append(title).append(" - ").append(tinyTitle).toString());
	init(midlet);
	// An empty content string adds no items, and content must not be null.
	if (!content.equals("")) {
	    Image[] images = TextImageItem.renderPages(content, imageWidth, AppSettings.getInstance().imageHeight);
	    for (int ii=0; ii<images.length; ++ii) {
		append(new TextImageItem(images[ii]));
	    }
	}
    }
    
    public TextPage(final MainMidlet midlet, final String title, final InputStream is) {
	this(midlet, title, is, true, true);
    }
    
    public TextPage(final MainMidlet midlet, final String title, final InputStream is, final boolean waitForm, boolean async) {
	super(title);
	init(midlet);
	    
	if (is != null) {
	    
	    if (waitForm) {
		MainMidlet.instance.getDisplay().setCurrent(WaitForm.getInstance());
	    }
		
	    // The thread renders into this page and appends items from there while the constructor
	    // returns at once.
	    if (async) {
		new Thread (new Runnable() {
		    private final InputStream input = is;
		    private final TextPage     page = TextPage.this;
		    public final void run() { 
			
			TextPage.renderFrom(page, input);
		    }//run 
		}
		).start();
		return;
	    }
	    render(is);
	}
    }
    /**
     * Reads the whole stream. Text is fed to Storage in slices that end just after a closing tag,
     * the word after it and any punctuation, stepping at least 100 bytes each time; the loop stops
     * once a slice reaches the last byte.
     */
    private void render(InputStream is) {
	
	byte[] data = new byte[0];
	try{
	    ByteArrayOutputStream all = new ByteArrayOutputStream();
	    byte[] buffer = new byte[512];
	    for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
		all.write(buffer, 0, n);
	    }
	    data = all.toByteArray();
	}catch (IOException e) {e.printStackTrace();}
	// The step is 100 bytes, or less for short input, e.g. 40 bytes give 39.
	int       renderFrom = Math.min(100, data.length - 1);//start at X pos
	int        lastRender = 0;
	Storage storage       = null;
	
	for (int page=renderFrom; page < data.length; ) {//render all pages
	    
	    int pageX = findTagEnd(data, page);
	    // Slices are contiguous: each starts where the previous one ended.
	    String s = new String(data, lastRender, pageX - lastRender);
	    lastRender = pageX;
	    
	    if (null == storage) {
		// The first slice creates the Storage, and later slices are appended to it so that layout
		// carries on across slices.
		storage = new Storage(s, new MapZoom(), true);
	    }else {
		storage.append(s);
	    }
	    Image [] pages = TextImageItem.renderPagesFrom(storage, imageWidth, -1);
	    // A null result means nothing new was ready to render, and the loop goes on unless the end
	    // has been reached.
	    if (null == pages) {
		if (pageX == data.length - 1) {
		    break;
		}
	    }else {
		for (int ii=0; ii<pages.length; ++ii) {
		    append(new TextImageItem(pages[ii]));
		}
		if (pageX == data.length - 1) {
		    break;
		}
	    }
	    // The next search starts renderFrom bytes past the last end and is clamped to the last
	    // index, e.g. end 950, length 1000 and step 100 give 999.
	    page = Math.min(pageX + renderFrom, data.length - 1);
	}//for
	System.gc();
    }

    /**
     * Read once from AppSettings, when the class loads.
     */
    public static int imageWidth = AppSettings.getInstance().textWidth; 
    
    private void init(MainMidlet midlet) {
	
	this.setCommandListener(this);
	this.previous = midlet.getDisplay().getCurrent();
	this.midlet = midlet;
	this.addCommand(getBackCommand());	
    }
    
    
    /**
     * Returns the index just past the '>' of the first closing tag and past any following bytes
     * that Storage treats as word characters or separators, then any punctuation, clamped to
     * data.length - 1. Any '/' counts as closing, even one that does not follow '<'.
     */
    private int findTagEnd(byte[] data, int from) {
	boolean closed = false;
	// scan up to the first closing tag
	while (from < data.length && !closed) {
	    if ('<' == data[from]) from++;
	    if (from >= data.length) break;
	    if ('/' == data[from]) closed = true;
	    from++;
	}//while
	// If no '/' was found, from is already at the end and is clamped below.
	if (from < data.length) {
	    while (from < data.length && '>' != data[from]) ++from;
	    // Steps over the '>' itself.
	    from += 1;
	    from = skipWord(data, from);
	    
	    from = skipPunctuation(data, from);
	}
	if (from >= data.length) from = data.length - 1;
	
	return from;
    }
    /**
     * Separators count as part of a word here, so several words in a row are skipped together.
     */
    private static int skipWord(byte[] data, int from) {
	while (from < data.length && 
	       (Storage.isWordChar((char)data[from]) || Storage.isSeparator((char)data[from]))) 
	{
	    ++from;
	}
	return from;
    }
    private int skipPunctuation(byte[] data, int from) {
	while (from < data.length &&  isPunctuation((char)data[from])) {++from;}
	return from;
    }
    private static boolean isPunctuation(char c) {
	if (',' == c ||
	    '?' == c ||
	    '.' == c ||
	    ';' == c ||
	    ':' == c ||
	    '!' == c ||
	    '\'' == c) 
	{
	    return true;
	}
	return false;
    }

    /**
     * Called by the worker thread that the stream constructor starts.
     */
    static public void renderFrom(TextPage page, InputStream stream) {
	page.render(stream);
    }
}
