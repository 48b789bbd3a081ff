/*
 * Builds route request query strings: a subclass's getPath result comes first, followed by the
 * shared toll, transport mode, image, image size, format and radius parameters. A request carries
 * no payload. Booleans are written as 1 or 0; for example, toll true and mode 2 give
 * "&toll=1&transportmode=2".
 */
package unnamed;

// Query parameters shared by the route requests
public abstract class BaseRouteRequest implements RouteRequest
{
	public boolean enabled=false;
	
	public BaseRouteRequest(Margins margins, boolean toll, int mode,
		boolean image,
		String format, int width, int height,
		boolean enabled)
	{
	  this.margins = margins;
	  this.format = format;
	  this.toll = toll;
	  this.transportMode = mode;
	  this.image = image;
	  this.itinImgWidth = width;
	  this.itinImgHeight = height;
	  this.enabled= enabled;
	}

	public ByteChunk payload()
	{
		return null;
	}


    private boolean toll,image;
	private Margins margins;
	private int transportMode,itinImgWidth,itinImgHeight;
	private String format;

public abstract String getPath();

    public final String getQuery()
    {
        String result = getPath()+
        	"&toll="+(toll?"1":"0")+
        	"&transportmode="+transportMode+
        	"&image="+(image?"1":"0")+
        	"&itinimgwidth="+itinImgWidth+
        	"&itinimgheight="+itinImgHeight+
        	"&format="+UrlEncoder.encode(format)+
        	"&radiuses=";

		// The radiuses value is whatever margins.toString produces, so a null margins throws
		// NullPointerException here.
		return result + margins.toString();
	}
}
