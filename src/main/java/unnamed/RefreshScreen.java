/*
 * Menu screen that offers route refresh, traffic update and walk options, and acts on the chosen
 * entry by its index. Which entries appear depends on the update flag and on the owner's route
 * mode, and the index handlers re-check the same conditions before acting. The constructor builds
 * the menu and then makes itself the current screen. Back returns to the previous Displayable, and
 * help opens a TextPage. Traffic updates run on a new thread after the previous screen is
 * restored.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class RefreshScreen
  extends MenuItem
  implements CommandListener
{
  private GpsManager.MapCanvas owner;
  private boolean updateMode;
  private Displayable previous;

  /**
   * These commands are static, so they are built once at class load from MainMidlet.labels; the
   * labels must be loaded before this class is first used.
   */
  private static final Command selectCommand = new Command((String) MainMidlet.labels.get("LBL_SELECT"), Command.OK, 1);
  private static final Command backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 2);
  private static final Command helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.OK, 10);

  public RefreshScreen(GpsManager.MapCanvas owner,
                       boolean update,
                       MainMidlet display,
                       Displayable previous)
  {
    this.owner = owner;
    this.updateMode = update;
    this.previous = previous;

    // Content is built before setCurrent so the screen is complete when first shown.
    buildContent(display);

    display.getDisplay().setCurrent(this);
  }

  // Sets up the title, menu items and commands.
  private void buildContent(MainMidlet display)
  {
    setTitle( (String) MainMidlet.labels.get("LBL_REFRESH"));

    if(this.updateMode)
    {
      append((String) MainMidlet.labels.get("LBL_UPDATE_TRAFFIC_INFO"), display.getTrafficIcon());
    }
    else
    {
      // Mode 3 shows only the refresh entry. Any other mode adds traffic at index 1 and walk at
      // index 2, and performDefault's cases 1 and 2 rely on that order.
      if (owner.routeData.mode == 3)
      {
        append((String) MainMidlet.labels.get("LBL_REFRESH_ROUTE"),
          display.getRefreshIcon());
      }
      else
      {
        append((String) MainMidlet.labels.get("LBL_REFRESH_ROUTE"),
          display.getRefreshIcon());
        append((String) MainMidlet.labels.get("LBL_UPDATE_TRAFFIC_INFO"),
          display.getTrafficIcon());
        append((String) MainMidlet.labels.get("LBL_WALK_TO_DESTINATION"),
          display.getWalkIcon());
      }
    }

    addCommand(selectCommand);
    addCommand(backCommand);
    addCommand(helpCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d)
  {
    // Accepts both this class's select command and the one inherited from Screen, so either OK
    // command activates the highlighted entry.
    if(c == selectCommand || c == Screen.selectCommand)
    {
      performDefault();
    }
    else if(c == backCommand)
    {
      goBack();
    }
    else if(c == helpCommand)
    {
      // The help text is read from the /help_refresh.htm resource on the classpath.
      new TextPage(MainMidlet.instance,
                   (String) MainMidlet.labels.get("LBL_REFRESH"),
                   this.getClass().getResourceAsStream("/help_refresh.htm"));
    }
  }

  // Returns to the previous screen
  private void goBack()
  {
    MainMidlet.instance.getDisplay().setCurrent(previous);
  }

  private void performDefault()
  {
    // selectedIndex comes from the base class; any index outside 0 to 2 does nothing.
    switch(super.selectedIndex)
    {
      case 0:
        refreshOrUpdate();
        break;
      case 1:
        refreshIfRoute();
        break;
      case 2:
        updateIfRoute();
        break;
    }
  }

  private void refreshOrUpdate()
  {
    // In update mode, index 0 is the traffic entry, so it starts the traffic update; otherwise
    // index 0 is the route refresh.
    if(updateMode)
    {
        startRefresh();
    }
    else
    {
      setRouteMode();
    }
  }

  private void refreshIfRoute()
  {
    // Index 1 is treated as the traffic entry only when that entry was shown, which is exactly
    // when not in update mode and route mode is not 3.
    if(!updateMode && owner.routeData.mode != 3)
      startRefresh();
  }

  private void updateIfRoute()
  {
    // Same guard as refreshIfRoute: index 2 is the walk entry only in that case.
    if(!updateMode && owner.routeData.mode != 3)
      setRouteEnabled();
  }

  private void setRouteMode()
  {
    // Passes true only when the route mode is 3. Example: mode 3 calls refreshRoute(true), any
    // other mode calls refreshRoute(false).
    owner.routeData.refreshRoute(
      (owner.routeData.mode == 3));
  }

  private void startRefresh()
  {
    // Returns to the previous screen first, so the UI is not held on this menu while the update
    // runs.
    goBack();

    // runs the refresh on its own thread
    Thread refresher = new Thread(new Runnable()
    {
      public final void run()
      {
        // updateTraffic runs off the UI thread, so it must not assume it is called from the event
        // thread.
        owner.routeData.source.updateTraffic();
      }
    });
    refresher.start();
  }

  private void setRouteEnabled()
  {
    owner.routeData.refreshRoute(true);
  }

}
