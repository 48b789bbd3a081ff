package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Display the details form for a POI with options menu (Go to, Go from, Map, ...). 
 */
public final class PoiScreen implements MenuListener {

  /**
   * A reference to the top level midlet.
   */
  private MainMidlet midlet;

  /**
   * The POI of the selected result in the list. As in the result list, its name is the readers'
   * fax field; name is the house number (PostalAddress.getStreetLine).
   */
  private Section poi;

  /**
   * The title of the screen displaying the list of results.
   */
  private String title;


  /**
   * True if the POI has phone details.
   */
  private boolean hasCall;

  /**
   * True if the POI has internet details.
   */
  private boolean hasWeb;

  // Manager used to fetch the POI details
  private RouteQuerier navigator;
  private DownloadTask pendingAction;

  /**
   * Creates a new POI screen.
   *
   * @param midlet A reference to top level midlet
   * @param poi The POI to display.
   * @param title The title of the screen displaying the list of of results.
   * @param profile The profile.
   */
  public PoiScreen(MainMidlet midlet, Section poi, String title, Snapshot profile) {
    this.midlet = midlet;
    this.poi = poi;
    this.title = title;

    // resets the menu
    midlet.getPoiMenu().clear();

    // sets title
    midlet.getPoiMenu().setTitle(MainMidlet.labels.get("LBL_POI_LONG") + " - " + this.poi.fax);

    // builds menu
    buildMenu(profile);

    // opens form
    midlet.getDisplay().setCurrent(midlet.getPoiMenu());
  }

  public final String getName() {
    return poi.fax;
  }

  /**
   * Builds the menu depending on the results details.
   * First checks if the POI has phone or web details, then builds the
   * menu with Go to (or Go from), Map around, Call, Web links
   * and Details commands.
   *
   * @param profile The profile, which selects the icon of the details command.
   */
  private void buildMenu(Snapshot profile) {
    hasCall = false;
    Vector phoneDetails = poi.notes;
    if (phoneDetails != null)
    {
      // Set when at least one phone entry reports it is valid; the web check below works the same
      // way.
      for (int i = 0; i < phoneDetails.size() && !hasCall; i++)
      {
        hasCall = ((Section.TextItem)phoneDetails.elementAt(i)).hasText();
      }
    }

    hasWeb = false;
    Vector webDetails = poi.entries;
    if (webDetails != null)
    {
      for (int i = 0; i < webDetails.size() && !hasWeb; i++)
      {
        hasWeb = ((Section.TextItem)webDetails.elementAt(i)).hasText();
      }
    }

    /* builds the menu */
    String[] items = new String[3 + (hasCall ? 1 : 0) + (hasWeb ? 1 : 0)];
    Image[] icons = new Image[items.length];

    int currentIndex = 0;
    if (MainMidlet.getNavigationMode() == 2)
    {
    	items[currentIndex] = (String)MainMidlet.labels.get("LBL_GO_FROM");
    	icons[currentIndex++] = midlet.getGoFromIcon();
    }
    else
    {
    	items[currentIndex] = (String)MainMidlet.labels.get("LBL_GO_TO");
    	icons[currentIndex++] = midlet.getGoToIcon();
    }

    items[currentIndex] = (String)MainMidlet.labels.get("LBL_MAP_AROUND");
    icons[currentIndex++] = midlet.getMapIcon();

    if (hasCall)
    {
      items[currentIndex] = (String)MainMidlet.labels.get("LBL_CALL");
      icons[currentIndex++] = midlet.getCallIcon();
    }
    if (hasWeb)
    {
      items[currentIndex] = (String)MainMidlet.labels.get("LBL_WEB_LINKS");
      icons[currentIndex++] = midlet.getWebIcon();
    }
    items[currentIndex] = (String)MainMidlet.labels.get("LBL_DETAILS");
    icons[currentIndex] = (profile.getValue(SearchFlags.FREE_DETAIL) == 1) ? midlet.getDetailsIcon() : midlet.getDetailsAltIcon();

    for (int i = 0; i < items.length; i++)
    {
      midlet.getPoiMenu().append(items[i], icons[i]);
    }
  }

  /**
   * Notifies this listener when a menu command is triggered.
   *
   * @param command The index of the selected menu item.
   */
  public final void onCommand(int command) {
    // Index 2 is Call, else Web links, else Details; index 3 is Web links only when both Call and
    // Web exist, and Details otherwise.
    switch (command) {
      /* Go to / Go from */case 0:
        showDetails();

        // Mode 0 routes to the state's destination, not to the position just stored; it is
        // assigned first so that the lookup can return this POI.
        if (MainMidlet.state.navigation.mode == 0) {
          MainMidlet.state.destination = ((PostalAddress)poi).location;
          midlet.startRoute(MainMidlet.state.navigation.getDestination(), false);
        } else {
          if(MainMidlet.getNavigationMode() == 2) {
            midlet.startRoute(((PostalAddress)poi).location, true);
          } else {
            MainMidlet.state.destination = ((PostalAddress)poi).location;

            // sets navigation mode to purpose.
            MainMidlet.setNavigationMode((byte)2);

            // ... and immediately lets the user choose his itinerary settings
            midlet.getDisplay().setCurrent(midlet.getRouteSettingsScreen());
          }
        }
        break;
      /* Map around */case 1:
        MainMidlet.setNavigationMode((byte)4);
        new GpsManager.MapCanvas(((PostalAddress)poi).location, title, midlet, midlet.getPoiMenu());
        showDetails();
        break;
      /* Call, Web links or Details */case 2:
        if (hasCall)
        {
          Vector phoneDetails = poi.notes;
          if (phoneDetails != null && phoneDetails.size() > 0)
          {
            midlet.getDisplay().setCurrent(new ItemListScreen((byte)1, midlet, poi.fax + " - " + (String)MainMidlet.labels.get("LBL_CALL"), phoneDetails));
          }
        }
        else if (hasWeb)
        {
          Vector webDetails = poi.entries;
          if (webDetails != null && webDetails.size() > 0)
          {
            midlet.getDisplay().setCurrent(new ItemListScreen((byte)2, midlet, poi.fax + " - " + (String)MainMidlet.labels.get("LBL_WEB_LINKS"), webDetails));
          }
        }
        else
        {
          startNavigation();
        }
        break;
      /* Web Links or Details */case 3:
        if (hasCall && hasWeb) // case where both web and call commands
        // were available.
        {
          Vector webDetails = poi.entries;
          if (webDetails != null && webDetails.size() > 0)
          {
            midlet.getDisplay().setCurrent(new ItemListScreen((byte)2, midlet, poi.fax + " - " + (String)MainMidlet.labels.get("LBL_WEB_LINKS"), webDetails));
          }
        }
        else
        {
          startNavigation();
        }
        break;
      /* Details */case 4:
        // go to complete POI details screen
        startNavigation();
        break;
    }
  }
  private void startNavigation() {

    // This screen registers as the listener, and openPoiScreen later reads the result from
    // pendingAction.
    navigator = RouteQuerier.getInstance(midlet.getDisplay(), false);
    RouteQuerier.setProgressListener(this);
    pendingAction = navigator.getQueryFactory().buildFromSection(poi);
    navigator.startQuery(pendingAction);
  }

  private void showDetails() {
    RouteStop dialog = new RouteStop(poi.fax, poi.getStreetLine() + "\n" + poi.formatAddress() + "\n" + MainMidlet.formatLocation(poi.location), ((PostalAddress)poi).location, poi.countryCode, true);
    RecentRecords dispatcher;
    (dispatcher = new RecentRecords(RecordStoreManager.PREVIOUS_ADDRESSES_KEY)).addRecent(dialog);
  }


  public final void onStart() {
    // Valid only after startNavigation has set pendingAction, and it replaces the shown POI with
    // the resolved one.
    poi = ((SingleItemReader)pendingAction.listener).item;

    midlet.showScreen(new PoiDetailScreen(midlet, poi.fax, poi));
  }


  public final void onUpdate(int n, int i) {
  }
  public final void onStop() {
  }
  public final void onReset() {
  }
}
