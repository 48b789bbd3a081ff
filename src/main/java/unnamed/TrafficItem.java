/*
 * One congestion entry: its route segment, label and icon, with distance and length values the
 * summary screen updates, and hidden once removed.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TrafficItem
{
    public RouteSegment item;
    public String label;
    public Image icon;
    public int distance;
    public int time;
    public boolean hidden = false;

    public TrafficItem(NavigationTrafficSummaryScreen screen, RouteSegment item, String label, Image icon)
    {
        this.item = item;
        this.label = label;
        this.icon = icon;
        distance = 0;
        time = 0;
    }
}
