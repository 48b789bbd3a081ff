/*
 * Reads a binary route from a CompressedDataInput in two parts. The first is a summary record,
 * which goes into a RouteInfo. The second is a run of step records; each becomes a
 * ProgressSnapshot appended to the caller's roadmap list. A DecodeProgress tracks the work: a
 * stage (0 summary, 1 steps, 2 done), the index of the next step, and the byte count after the
 * last complete record. The summary supplies the step count that bounds the step loop, so it must
 * be decoded first.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

// Decodes a route summary and its steps into a roadmap
public final class RouteDecoder {
    /**
     * The list is kept by reference and receives the decoded steps. It is not cleared, so steps
     * are added after whatever it already holds.
     */
    public RouteDecoder(PVector pvector) {
        roadmap = pvector;
        progress = new DecodeProgress();
    }

    /**
     * Returns this decoder's progress, so callers can tell whether decoding has finished.
     */
    public final DecodeProgress createState() {
        // This is the same progress object the decoder updates, so its stage reads 2 once every
        // step has been read.
        return progress;
    }

    public final void decode(CompressedDataInput e) {
        // No debug stream is passed, so no diagnostic output is written on this path. Each call
        // continues from the stage and step index held in progress.
        decodeInto(route, roadmap, progress, e, null);
    }

    private static void decodeInto(RouteInfo xroute, PVector proadmap, DecodeProgress pstate, CompressedDataInput e, OutputStream dbgStream) {

        try {

            // The stages are separate if tests, not else-if, so a call that finishes the summary
            // goes straight on to the steps. An IndexOutOfBoundsException or IOException is caught
            // and its stack trace printed; stage and index stay where decoding stopped.
            if (pstate.stage == 0 /* summary */) {
                xroute.routeId = e.readUtf8String();

                // An empty id is replaced with "Route_" plus the current time in whole seconds;
                // for example, 1700000000123 ms gives "Route_1700000000".
                if (xroute.routeId.equals("")) {
                    xroute.routeId = "Route_";
                    xroute.routeId = xroute.routeId + "" + System.currentTimeMillis() / 1000L;
                }
                Place maxLat, maxLong, minLat, minLong;
                // Get bounding box
                minLat = e.readDecimal();
                // The corners arrive as min latitude, max longitude, max latitude, min longitude,
                // and they must be read in that order.
                maxLong = e.readDecimal();
                maxLat = e.readDecimal();
                minLong = e.readDecimal();

                // Span takes longitude first, so the corners are (maxLong, minLat) and (minLong,
                // maxLat).
                xroute.bbox.setCorners(new Span(maxLong, minLat), new Span(minLong, maxLat));

                // Length, time and step count are little-endian ints, with the transport mode as
                // one byte between them. The step count bounds the step loop below.
                xroute.totalLength = e.readIntLE(); // Get length
                xroute.totalTime = e.readIntLE(); // Get time
                xroute.transportMode = e.readByte(); // Get transport mode
                xroute.stepCount = e.readIntLE(); // Get step count

                if (dbgStream != null) {
                    dbgStream.write(("route ID : " + xroute.routeId).getBytes());
                    dbgStream.write((" " + minLat + ',' + maxLong + ',' + maxLat + ',' + minLong).getBytes());
                    dbgStream.write((" Length : " + xroute.totalLength).getBytes());
                    dbgStream.write((" Time : " + xroute.totalTime).getBytes());
                    dbgStream.write((" Transport Mode : " + xroute.transportMode).getBytes());
                    dbgStream.write((" Step Count : " + xroute.stepCount).getBytes());
                    dbgStream.write('\n');
                }

                // Recording the bytes read and moving to stage 1 with index 0 keeps the summary
                // from being read again.
                pstate.position = e.bytesRead;
                pstate.stage = 1; // step
                pstate.index = 0;
            }

            if (pstate.stage == 1 /* step */) {

                // These buffers are reused for every step in this call. angles and secondAngles
                // are cleared for each step; the road-code buffers are cleared only when junction
                // data is present.
                IntVector angles = new IntVector(255);
                IntVector secondAngles = new IntVector(255);
                IntVector vt3 = new IntVector(255);
                BooleanVector vt4 = new BooleanVector(255);

                // A step count of zero or less skips the loop and goes straight to stage 2.
                for (; pstate.index < xroute.stepCount; ++pstate.index)
                {
                    int calcLength, calcFixedTime, calcSecTime;
                    byte b_wait, txtPresent, walkable;
                    String name, roadnum, roadsign, citySign;

                    // Fixed fields, in stream order: three little-endian ints (length, fixed time,
                    // second time), a wait byte, the name, a walkable byte, then the city sign,
                    // road sign and road number strings.
                    calcLength = e.readIntLE();
                    calcFixedTime = e.readIntLE();
                    calcSecTime = e.readIntLE();
                    b_wait = e.readByte();
                    name = e.readUtf8String();
                    walkable = e.readByte();
                    citySign = e.readUtf8String();
                    roadsign = e.readUtf8String();
                    roadnum = e.readUtf8String();

                    if (dbgStream != null) {

                        dbgStream.write(("new section -------------------\n").getBytes());
                        dbgStream.write(("Length : " + calcLength + "\n").getBytes());
                        dbgStream.write(("Fixed Time : " + calcFixedTime + "\n").getBytes());
                        dbgStream.write(("Sec Time : " + calcSecTime + "\n").getBytes());
                        dbgStream.write(("Level : " + b_wait + "\n").getBytes());
                        dbgStream.write(("name : " + name + "\n").getBytes());
                        dbgStream.write(("End Way : " + walkable + "\n").getBytes());
                        dbgStream.write(("Location : " + citySign + "\n").getBytes());
                        dbgStream.write(("road sign : " + roadsign + "\n").getBytes());
                    }

                    // Defaults for a step without junction data: -1 codes and an empty chain.
                    // These values also feed buildRoadType below.
                    short distInRA = 0, timeInRA = 0;
                    byte roadcount = -1, dirNum = -1, dirCode = -1, dirInt = -1, crossType = -1;
                    int exitsCount = 0;
                    RouteChain jSeg = new RouteChain();
                    angles.clear();
                    secondAngles.clear();

                    txtPresent = e.readByte();
                    // A non-zero flag means four direction bytes and a junction block follow;
                    // otherwise the coordinates come next.
                    if (txtPresent != 0) {

                        dirNum = e.readByte(); // Get direction number
                        dirCode = e.readByte(); // Get direction
                        dirInt = e.readByte(); // Get direction indicator
                        crossType = e.readByte(); // Get crossing type

                        if (dbgStream != null) {
                            dbgStream.write(("dirNum : " + dirNum).getBytes());
                            dbgStream.write((" dirCode : " + dirCode).getBytes());
                            dbgStream.write((" dirInt : " + dirInt).getBytes());
                            dbgStream.write((" crossType : " + crossType + "\n").getBytes());

                        }

                        vt3.clear();
                        vt4.clear();
                        switch (crossType) {

                        case 5: // round about

                            // The roundabout block holds its distance and time as little-endian
                            // shorts, then a road count, then, per road, a type byte and two
                            // angles, both of which are kept.
                            distInRA = e.readShortLE();
                            timeInRA = e.readShortLE();
                            roadcount = e.readByte();

                            if (dbgStream != null) {
                                dbgStream.write(("distInRA : " + distInRA).getBytes());
                                dbgStream.write((" timeInRA : " + timeInRA).getBytes());
                                dbgStream.write((" roadCount : " + roadcount + "\n").getBytes());
                            }

                            byte entryType;
                            short _a1, _a2;
                            // The count is a signed byte, so a stored value above 127 reads as
                            // negative and no entries are read.
                            for (int idx = 0; idx < roadcount; ++idx) {
                                entryType = e.readByte();
                                _a1 = e.readShortLE();
                                _a2 = e.readShortLE();
                                if (dbgStream != null) {
                                    dbgStream.write((" ->flag : " + entryType).getBytes());
                                    dbgStream.write((" angle : " + _a1).getBytes());
                                    dbgStream.write((" spAngle : " + _a2 + "\n").getBytes());

                                }
                                angles.add(_a1);
                                secondAngles.add(_a2);
                                // Odd types set the flag. For the road code, types below 2 give 4,
                                // types 2 and 3 give 5, and higher types give 6; for example, type
                                // 3 gives true and 5.
                                vt4.add(entryType % 2 == 1);
                                vt3.add((entryType < 2) ? 4 : ((entryType < 4) ? 5 : 6));

                            }

                            // For a roundabout, the exit count is the distance-in-roundabout value
                            // read above.
                            exitsCount = distInRA;
                            jSeg = RouteBuilder.createChain(crossType, angles, secondAngles, vt3, vt4, dirCode == 1);

                            break;

                        default:
                            // Other junctions use the same five-byte entries, but the second angle
                            // is skipped, so secondAngles stays empty.
                            roadcount = e.readByte();

                            if (dbgStream != null) {
                                dbgStream.write(("roadCount : " + roadcount + "\n").getBytes());
                            }

                            for (int idx = 0; idx < roadcount; ++idx) {
                                entryType = e.readByte();
                                _a1 = e.readShortLE();
                                e.skip(2L);

                                if (dbgStream != null) {
                                    dbgStream.write((" ->flag : " + entryType).getBytes());
                                    dbgStream.write((" angle : " + _a1 + "\n").getBytes());
                                }

                                angles.add(_a1);
                                vt4.add(entryType % 2 == 1);
                                vt3.add((entryType < 2) ? 4 : ((entryType < 4) ? 5 : 6));

                            }

                            // normalise
                            if ((crossType == 3) || (crossType == 4)) {
                                // Types 3 and 4 become 2. Because crossType is reused,
                                // buildRoadType and the angle choice below also see 2.
                                crossType = 2;
                            }
                            jSeg = RouteBuilder.createChain(crossType, angles, secondAngles, vt3, vt4, false);
                            // exitsCount is the junction size worked out from the road codes in vt3.
                            exitsCount = MapMatcher.computeChecksum(vt3);
                            break;

                        } // switch crossType

                    } // has text

                    Place latStart, lonStart, latEnd, lonEnd;
                    latStart = e.readDecimal();
                    lonStart = e.readDecimal();
                    latEnd = e.readDecimal();
                    lonEnd = e.readDecimal();
                    // Points are read latitude first, while Span takes longitude first.
                    Span segStart = new Span(lonStart, latStart);

                    if (dbgStream != null) {

                        dbgStream.write(("latStart : " + latStart).getBytes());
                        dbgStream.write((" lonStart : " + lonStart).getBytes());
                        dbgStream.write((" latEnd : " + latEnd).getBytes());
                        dbgStream.write((" lonEnd : " + lonEnd).getBytes());
                        dbgStream.write((" entry : " + (angles.size > 0 ? angles.get(0) + 180 : 0)).getBytes());
                        dbgStream.write((" exit : " + (angles.size > 1 ? angles.get(1) : 0) + "\n").getBytes());

                    }

                    TurnInstruction jRoad_buildRoadType = buildRoadType(crossType, dirCode, dirInt, dirNum, walkable);

                    Span segmentPathDst = new Span(lonEnd, latEnd);
                    // The roundabout time is zero outside roundabouts. The seconds are scaled by
                    // 1000; for example, 42 plus 8 gives 50000.
                    Duration travelTime = new Duration((calcFixedTime + timeInRA) * 1000);
                    Duration travelTimeForBicycle = new Duration((calcSecTime + timeInRA) * 1000);
                    // Roundabouts take their entry and exit from the second angles; other
                    // junctions use the first angles.
                    IntVector _angles = crossType == 5 ? secondAngles : angles;
                    int turnAngle = 0;
                    // With fewer than two roads there is no exit angle, so turnAngle stays 0.
                    if (angles.size > 1) {
                        int exit;
                        int entry;
                        if (crossType == 5) {
                            // For a roundabout, each end averages its two normalised angles. The
                            // turn is then exit minus entry; for example, entry 10 and exit 100
                            // give 90 before Angle.normalize180.
                            exit = Angle.averageAngle(Angle.normalize180(angles.get(1)), Angle.normalize180(secondAngles.get(1)));
                            entry = Angle.averageAngle(Angle.normalize180(angles.get(0)), Angle.normalize180(secondAngles.get(0)));
                        } else {
                            exit = angles.get(1);
                            entry = angles.get(0);
                        }

                        turnAngle = Angle.normalize180(exit - entry);

                    }

                    // Entry is the first angle turned by 180 (for example, 30 becomes 210) and
                    // exit is the second; each is 0 when missing. The end point is passed twice.
                    // The last flag is true for a step without junction data.
                    ProgressSnapshot step = new ProgressSnapshot(jRoad_buildRoadType, jSeg, calcLength, exitsCount, calcLength + distInRA, travelTime, travelTimeForBicycle,
                            segStart, segmentPathDst, segmentPathDst, /* entry */_angles.size > 0 ? _angles.get(0) + 180 : 0,
                            /* exit */_angles.size > 1 ? _angles.get(1) : 0, turnAngle, name, citySign, roadsign, roadnum, txtPresent == 0);

                    proadmap.add(step);

                    // position moves forward only after a step has been added, so it marks the end
                    // of the last complete step.
                    pstate.position = e.bytesRead;

                }

                pstate.stage = 2 /* ready */;

                if (dbgStream != null) {
                    dbgStream.write("roadmap decoding ok".getBytes());
                }

            } // step

        } catch (IndexOutOfBoundsException ee) {
            ee.printStackTrace();

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    /**
     * Maps junction type, direction code, indicator, direction number and walkable byte to a turn
     * instruction. A direction code outside -1..2 or an indicator outside -1..4 gives a default
     * TurnInstruction.
     */
    private static TurnInstruction buildRoadType(byte roadType, byte trialRoadType, byte blue, byte red, byte yellow) {
        if (trialRoadType < -1 || trialRoadType > 2 || blue < -1 || blue > 4)
            return new TurnInstruction();

        int turnDirection = 1;
        int exitIndex = 0;
        int convertedTurn = 0;
        // A non-zero walkable byte sets 5 first, but a roundabout or an indicator of -1 with code
        // -1 overrides it.
        if (yellow != 0)
            convertedTurn = 5;
        if (roadType == 5) {
            convertedTurn = 3;
        } else {
            switch (trialRoadType) {
            case -1:

                // A step without junction data arrives here with both codes set to -1. That gives
                // turn 2, direction 1, exit 0 and a direction number of -1.
                switch (blue)// direction indicator
                {
                case -1:
                    convertedTurn = 2;
                    break;
                case 0:
                    break;
                default:
                    break;
                }
                break;

            case 0:
                exitIndex = 0;
                turnDirection = 1;
                break;

            default: {
                // Codes 1 and 2 need an indicator from 1 to 4, which becomes the exit index. Code
                // 1 gives direction 0 and code 2 gives direction 2; for example, code 2 with
                // indicator 3 gives exit 3 and direction 2.
                if (blue < 1)
                    return new TurnInstruction();
                switch (blue) {
                case 1:
                    exitIndex = 1;
                    break;
                case 2:
                    exitIndex = 2;
                    break;
                case 3:
                    exitIndex = 3;
                    break;
                case 4:
                    exitIndex = 4;
                    break;
                }
                turnDirection = (trialRoadType == 1) ? 0 : 2;
            }

            }

        }
        // Once the range check passes, a roundabout always gets turn 3, direction 1 and exit 0.
        return new TurnInstruction(convertedTurn, turnDirection, exitIndex, red, false);
    }

    public PVector roadmap;
    public RouteInfo route = new RouteInfo();
    public DecodeProgress progress;

    // Summary of a decoded route
    public static class RouteInfo {
        public GeodesicBoundingBox bbox = new GeodesicBoundingBox();
        public String routeId = "";
        public byte transportMode = 0;
        public int stepCount = 0;
        public int totalLength = 0;
        public int totalTime = 0;

        public final String toString() {
            return "RouteID: " + routeId + ", " + bbox.toString() + ", total length: " + totalLength
                    + "m, total time: " + totalTime + "s, transportMode: " + transportMode + ", " + stepCount
                    + " steps\n";
        }
    }
}
