/*
 * Extends PoiKey with active and visible flags, a set of child strings and a vector of items. The
 * copy constructor builds new collections from the source's; the label constructor starts inactive
 * and hidden, with the label as its sole child when one is given.
 */
package unnamed;

public final class RouteOptions extends PoiKey {

	public boolean active;
	public boolean visible;
	public StringSet children;
	public PVector items;

	public RouteOptions(RouteOptions routeOptions) {
		super(routeOptions);
		this.active = routeOptions.active;
		this.visible = routeOptions.visible;
		this.children = new StringSet(routeOptions.children);
		this.items = new PVector(routeOptions.items);
	}

	public RouteOptions(LabeledString labeledString) {
		super(labeledString);
		this.active = false;
		this.visible = false;
		this.children = new StringSet();
		if (labeledString != null) {
			this.children.addElement(labeledString.label);
		}
		this.items = new PVector();
	}
}
