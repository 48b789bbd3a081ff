/*
 * Holds one intersection along a route and derives a TurnInstruction from it. The constructor
 * checks the lengths of the distance and travel-time arrays, copies them element by element, and
 * builds its own GeoPoint and Angle objects from the arguments. getGuidance combines the ramp,
 * end-of-road, type, Y-road, complexity and sharpness values to choose an exit number, a direction
 * and a turn type. The other methods copy points and angles into objects the caller supplies, or
 * select values by index or flag.
 */
package unnamed;

public final class Intersection {
    /**
     * Exactly three values. The constructor checks the length, and getDistance reads them with an
     * unchecked index from 0 to 2.
     */
    public int[] distances;
    /**
     * Exactly two values: index 0 is the time with traffic and index 1 the time without, as
     * getTravelTime selects.
     */
    public int[] travelTimes;
    public Angle entryAngle;
    /**
     * Only tested for being positive, when a ramp is taken.
     */
    public int possibleExits;
    /**
     * A value of 180 means no Y-road. Any other value makes getGuidance treat the turn as a
     * Y-road, with direction 2 at or below 0 and direction 0 above.
     */
    public int yRoadAngle;
    public GeoPoint entryPoint;
    public GeoPoint exitPoint;
    public int exitLocationIndex;
    /**
     * Type 5 and type 7 are the only values the methods here single out.
     */
    public int type;
    public int exitPosition;
    public int importance;
    /**
     * Compared with the caller's threshold in getGuidance to choose between the narrow and the
     * wide straight band.
     */
    public int complexity;
    public boolean takeRamp;
    public boolean endOfRoad;
    public boolean maneuver;
    public boolean forwardOnly;
    public Angle exitAngle;
    public int entryLocationIndex;
    /**
     * getGuidance compares this against bands from 0 to 360, with values around 180 counting as
     * straight.
     */
    public int sharpness;

    public Intersection(final int type, final int exitPosition, final int sharpness, final int complexity, final int importance, final boolean takeRamp, final boolean endOfRoad, final int yRoadAngle, final int possibleExits, final int entryLocationIndex, final int exitLocationIndex, final int[] distances, final int[] travelTimes, final GeoPoint entryPoint, final GeoPoint exitPoint, final Angle entryAngle, final Angle exitAngle, final boolean maneuver, final boolean forwardOnly) {
        super();
        this.distances = new int[3];
        this.travelTimes = new int[2];
        // Both lengths are checked before any copying, so a wrong length throws
        // IllegalArgumentException rather than an ArrayIndexOutOfBoundsException.
        if (travelTimes.length != 2) {
            throw new IllegalArgumentException("time parameter must be an array of 2 elts instead of " + travelTimes.length);
        }
        if (distances.length != 3) {
            throw new IllegalArgumentException("time parameter must be an array of 3 elts instead of " + distances.length);
        }
        this.type = type;
        this.exitPosition = exitPosition;
        this.complexity = complexity;
        this.importance = importance;
        this.sharpness = sharpness;
        this.takeRamp = takeRamp;
        this.endOfRoad = endOfRoad;
        this.entryLocationIndex = entryLocationIndex;
        this.exitLocationIndex = exitLocationIndex;
        this.yRoadAngle = yRoadAngle;
        this.possibleExits = possibleExits;
        this.entryPoint = new GeoPoint(entryPoint);
        this.exitPoint = new GeoPoint(exitPoint);
        this.entryAngle = new Angle(entryAngle);
        this.exitAngle = new Angle(exitAngle);
        // Values are copied into the object's own arrays, so the caller's arrays stay separate
        // from the object.
        this.travelTimes[0] = travelTimes[0];
        this.travelTimes[1] = travelTimes[1];
        this.distances[0] = distances[0];
        this.distances[1] = distances[1];
        this.distances[2] = distances[2];
        this.maneuver = maneuver;
        this.forwardOnly = forwardOnly;
    }

    public final void copyEntryAngleTo(final Angle target) {
        target.assign(this.entryAngle);
    }

    public final void copyExitAngleTo(final Angle exitAngle) {
        exitAngle.assign(this.exitAngle);
    }

    public final int getDistance(final int index) {
        return this.distances[index];
    }

    public final boolean isSpecialType() {
        boolean special = false;
        if (this.type == 7) {
            special = true;
        }
        return special;
    }

    /**
     * Builds the turn instruction. Ramp takes precedence, then type 5, then a Y-road, then the
     * complexity check; the first match wins. The direction is 0 for a turn above about 180, 2 below
     * it, and 1 when straight. Sharpness of 175..185 on a complex turn, or 160..200 on a simple
     * one, stays straight with type 0, so simple turns need a wider deviation before they are
     * announced.
     */
    public final TurnInstruction getGuidance(final int complexityThreshold) {
        // The defaults describe a straight instruction: direction 1, type 0, exit number 0 and no
        // guidance flag.
        boolean guidance = false;
        int direction = 1;
        int type = 0;
        int exitNumber = 0;
        // Narrowed to a byte for TurnInstruction, so values outside -128..127 wrap.
        byte exitPosition = (byte)this.exitPosition;
        if (this.takeRamp) {
            exitNumber = 1;
            // With no possible exits the ramp stays straight. Otherwise a Y-road angle takes
            // precedence over sharpness, and a sharpness of exactly 180 goes to direction 2.
            if (this.possibleExits > 0) {
                if (this.isYRoad()) {
                    direction = this.isYRoadLeft() ? 2 : 0;
                }
                else if (this.sharpness <= 180) {
                    direction = 2;
                }
                else {
                    direction = 0;
                }
                type = 1;
            }
            else {
                direction = 1;
            }
        }
        else if (this.type == 5) {
            // Type 5 only sets exit number 3 and keeps direction 1 and type 0, whatever the
            // sharpness.
            exitNumber = 3;
        }
        else if (this.isYRoad()) {
            type = 1;
            direction = this.isYRoadLeft() ? 2 : 0;
            exitNumber = 4;
        }
        else if (this.complexity >= complexityThreshold) {
            guidance = true;
            // For example, a sharpness of 250 gives direction = 0 and type 3; a sharpness of 100 gives direction =
            // 2 and type 3.
            if (this.sharpness > 185) {
                direction = 0;
                // A sharpness above 360 leaves type 0 but keeps direction 0.
                if (this.sharpness <= 240) {
                    type = 2;
                }
                else if (this.sharpness <= 320) {
                    type = 3;
                }
                else if (this.sharpness <= 360) {
                    type = 4;
                }
            }
            else if (this.sharpness < 175) {
                direction = 2;
                // A negative sharpness leaves type 0 but keeps direction 2.
                if (this.sharpness >= 120) {
                    type = 2;
                }
                else if (this.sharpness >= 40) {
                    type = 3;
                }
                else if (this.sharpness >= 0) {
                    type = 4;
                }
            }
        }
        else {
            // End of road sets exit number 5 but still lets sharpness choose the direction and
            // type below.
            if (this.endOfRoad) {
                exitNumber = 5;
            }
            // A sharpness of 190 stays straight here (direction 1, type 0), while the complex
            // branch gives direction 0 and type 2. A sharpness of 210 gives direction 0 and type 2
            // in both.
            if (this.sharpness > 200) {
                direction = 0;
                if (this.sharpness <= 240) {
                    type = 2;
                }
                else if (this.sharpness <= 320) {
                    type = 3;
                }
                else if (this.sharpness <= 360) {
                    type = 4;
                }
            }
            else if (this.sharpness < 160) {
                direction = 2;
                if (this.sharpness >= 120) {
                    type = 2;
                }
                else if (this.sharpness >= 40) {
                    type = 3;
                }
                else if (this.sharpness >= 0) {
                    type = 4;
                }
            }
        }
        return new TurnInstruction(exitNumber, direction, type, exitPosition, guidance);
    }

    public final int getLocationIndex(final boolean entry) {
        int locationIndex;
        if (entry) {
            locationIndex = this.entryLocationIndex;
        }
        else {
            locationIndex = this.exitLocationIndex;
        }
        return locationIndex;
    }

    public final GeoPoint copyEntryPoint() {
        return new GeoPoint(this.entryPoint);
    }

    public final void copyEntryPointTo(final GeoPoint point) {
        point.setFrom(this.entryPoint);
    }

    public final void copyExitPointTo(final GeoPoint point) {
        point.setFrom(this.exitPoint);
    }

    /**
     * Pass true for the time at index 0 and false for the time at index 1.
     */
    public final int getTravelTime(final boolean withTraffic) {
        final int[] travelTimes = this.travelTimes;
        int timeIndex = 1;
        if (withTraffic) {
            timeIndex = 0;
        }
        return travelTimes[timeIndex];
    }

    /**
     * Any angle other than 180 counts as a Y-road, including 0 and negative values.
     */
    private boolean isYRoad() {
        boolean yRoad = false;
        if (this.yRoadAngle != 180) {
            yRoad = true;
        }
        return yRoad;
    }

    private boolean isYRoadLeft() {
        boolean left = false;
        if (this.yRoadAngle <= 0) {
            left = true;
        }
        return left;
    }

    /**
     * Builds a multi-line dump of every field; points and angles use their own toString.
     */
    public final String toString() {
        String text = "IntersectionForGuidance:\ntake ramp: " + this.takeRamp;
        final String withEndOfRoad = text + "\nend of road: " + this.endOfRoad;
        final String withManeuver = withEndOfRoad + " ,maneuver: " + this.maneuver;
        final String withType = withManeuver + " ,type:" + this.type;
        final String withExitPosition = withType + " ,exit position: " + this.exitPosition;
        final String withComplexity = withExitPosition + "\ncomplexity: " + this.complexity;
        final String withImportance = withComplexity + " ,importance: " + this.importance;
        final String withEntryLocationIndex = withImportance + " ,entry location index: " + this.entryLocationIndex;
        final String withExitLocationIndex = withEntryLocationIndex + " ,exit location index: " + this.exitLocationIndex;
        final String withSharpness = withExitLocationIndex + " ,sharpness: " + this.sharpness;
        final String withYRoadAngle = withSharpness + " ,y-road angle: " + this.yRoadAngle;
        final String withPossibleExits = withYRoadAngle + "\npossible exits: " + this.possibleExits;
        final String withTravelTimes = withPossibleExits + "\ntravel time with/without traffic: " + this.travelTimes[0] + "," + this.travelTimes[1];
        final String withDistances = withTravelTimes + "\ndistance btw start and intersection,light: " + this.distances[0] + "," + this.distances[1] + "," + this.distances[2];
        final String withEntryPoint = withDistances + "\nentry point: " + this.entryPoint;
        final String withExitPoint = withEntryPoint + " ,exit point: " + this.exitPoint;
        final String withEntryAngle = withExitPoint + "\nentry angle: " + this.entryAngle;
        return text = withEntryAngle + " ,exit angle: " + this.exitAngle + "\n";
    }
}
