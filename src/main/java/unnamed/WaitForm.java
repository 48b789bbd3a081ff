/*
 * Provides one shared wait screen: a centred "Please wait" label above a non-interactive gauge of
 * indefinite length. getInstance builds the form on its first call and reuses it afterwards,
 * keeping the label and gauge in static fields.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class WaitForm extends Form {

	private static StringItem waitLabel = null;
	private static Gauge progressGauge = null;
	private static WaitForm instance = null;

	public static synchronized WaitForm getInstance() {
		if (instance == null) {
			instance = new WaitForm();
		} else {
			// On an indefinite gauge, CONTINUOUS_RUNNING is a state rather than a count, so this
			// setValue puts the reused gauge back into its running animation.
			progressGauge.setValue(Gauge.CONTINUOUS_RUNNING);
		}
		return instance;
	}

	private WaitForm() {
		super(null);

		try {
			waitLabel = new StringItem(null, "Please wait ...");
			waitLabel.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);

			progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			// The width leaves a 4-pixel margin, and the height is a sixth of the form's: for
			// example, 48 pixels on a form 288 pixels high.
			progressGauge.setPreferredSize(this.getWidth() - 4, this.getHeight() / 6);
			progressGauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);
		
			this.append(waitLabel);
			this.append(progressGauge);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
