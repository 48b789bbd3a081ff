package unnamed;

public final class Tracker {

	private Speed settings;

	private GpsFix current;
	private boolean ready;

	public Tracker() {
		settings = new Speed();
		settings.setSpeedKmh(7);
		ready = false;
		current = new GpsFix();
	}

	/**
	 * filters incoming GpsFix parts
	 * @param aPart the incoming fix
	 * @return boolean true if a fix is available, false if the part was rejected
	 */
	public final synchronized boolean update(GpsFix aPart) {
		new GpsFix(aPart);
		if (aPart.quality != Toggle.on) {
			if (aPart.hasSpeed && aPart.hasHeading) {
				if (aPart.getSpeedRounded() <= settings.speed && current.coordValid
						&& aPart.distanceTo(current) < 10) {
					// slow and close to the last position: keep the position,
					// only update time, speed and heading
					int heading = (current.hasHeading ? current : aPart).getHeading();
					int speed = aPart.getSpeedDirect();
					current.updateUtcTime(aPart.utcTime);
					current.setSpeedDirect(speed);
					current.setHeading(heading);
				} else {
					GpsFix part = new GpsFix(aPart);
					int heading = part.getHeading();
					int speed = part.getSpeedDirect();
					part.deriveFrom(current);
					current = part;
					current.setHeading(heading);
					current.setSpeedDirect(speed);
				}
				current.satelliteCount = aPart.satelliteCount;
			} else if (current.coordValid && current.distanceTo(aPart) < 3) {
				// no speed and heading: keep the previous position and heading
				GpsFix part = new GpsFix(aPart);
				part.setHeading(current.getHeading());
				part.setDistance(0);
				part.setSpeedDirect(0);
				part.longitude = current.longitude;
				part.latitude = current.latitude;
				current = part;
			} else if (!current.coordValid) {
				// so far no valid coordinates
				current = new GpsFix(aPart);
			} else {
				// accept the new time
				current.updateUtcTime(aPart.utcTime);
				current.satelliteCount = aPart.satelliteCount;
			}
			ready = true;
		} else {
			ready = false;
		}

		return ready;
	}

	/**
	 * 
	 * @return the current GpsFix or null if none is available
	 */
	public final synchronized GpsFix getCurrent() {
		if (ready) {
			// the current fix is ready to read
			return current;
		} else {
			// no valid fix currently available
			return null;
		}
	}
}
