/*
 * Turns a navigation step into a list of prompt tokens and sums a number for them from routeData,
 * whose rows hold a name in column 0 and an integer string in column 1. The constructor collects
 * the distances named by rows that contain -D-. collectInstructions picks tokens from the node's
 * depth and its current and next TurnInstruction, and rounds the remaining distance to one of
 * those collected distances. It then adds up column 1 of every row that matches a token;
 * computeCost is that same sum with the tokens thrown away.
 */
package unnamed;

import java.util.Vector;

public final class TurnInstructionBuilder {
    private String turnNames[] = {
            "Go", "Keep", "Bear", "Turn", "TurnSharp"
    };
    private String directionNames[] = {
            "Ahead", "Left", "Right"
    };
    private String routeData[][];
    private IntVector distances;
    private IntVector otherDistances;

    public TurnInstructionBuilder(String data[][]) {
        distances = new IntVector(0);
        routeData = data;
        buildDistances();
    }

    /**
     * A row such as xx-D-00250.e yields 250 because digits are read at positions 5 to 9, which
     * needs a two-character prefix; distances keep table order, and otherDistances gets the same
     * values.
     */
    private void buildDistances() {
        if (distances.size != 0)
            return;
        distances = new IntVector(10);
        otherDistances = new IntVector(10);
        Vector vector = new Vector();
        for (int i = 0; i < routeData.length; i++) {
            String s = routeData[i][0];
            if (s.indexOf("-D-") > 0)
                vector.addElement(s);
        }

        int count = vector.size();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                int distance = Integer.parseInt(((String) vector.elementAt(i)).substring(5, 10));
                distances.add(distance);
            }
        }
        Vector otherVector = new Vector();
        for (int i = 0; i < routeData.length; i++) {
            String s = routeData[i][0];
            if (s.indexOf("-D-") > 0)
                otherVector.addElement(s);
        }

        int otherCount = otherVector.size();
        if (otherCount != 0) {
            for (int i = 0; i < otherCount; i++) {
                int distance = Integer.parseInt(((String) otherVector.elementAt(i)).substring(5, 10));
                otherDistances.add(distance);
            }
        }
    }

    /**
     * Picks the distance closest below value, also accepting one up to a twentieth above it. With
     * 100, 200, 500: value 480 gives 500 (overshoot 20, 20*20<=500), while 470 gives 200
     * (30*20>500). Mode 3 measures the gap to the midpoint with the previous entry, so 360 gives
     * 500 (midpoint 350). Ties go to the later entry, since the loop runs backward with a strict
     * comparison.
     */
    private int nearestDistance(int value, int mode) {
        int bestDelta = Integer.MAX_VALUE;
        int best = value;
        if (distances.size == 0)
            return value;
        for (int index = distances.size - 1; index >= 0; index--) {
            int delta = value - distances.get(index);
            if (mode == 3)
                delta = value - (distances.get(index) + distances.get(index > 0 ? index - 1 : index)) / 2;
            // a small overshoot (up to a twentieth of the distance) still counts
            if (delta < 0 && Math.abs(delta) * 20 <= distances.get(index))
                delta = Math.abs(delta);
            if (delta >= 0 && delta < bestDelta) {
                bestDelta = delta;
                best = distances.get(index);
            }
        }

        // Under the shortest distance that has a prompt, the shortest is said.
        return bestDelta == Integer.MAX_VALUE ? distances.get(0) : best;
    }

    public final int computeCost(SearchNode node) {
        return collectInstructions(new Vector(), node);
    }

    /**
     * Clears vector, fills it with tokens and returns their summed cost; with no distances or no
     * current entry it returns 0 and vector stays empty.
     */
    public final int collectInstructions(Vector vector, SearchNode node) {
        vector.removeAllElements();
        ProgressSnapshot progresssnapshot = node.currentEntry();
        int depth = node.depth;
        if (distances.size == 0 || progresssnapshot == null)
            return 0;
        // A slack of -1, or anything negative, counts as distance 0.
        int slack;
        if ((slack = node.slack()) == -1)
            slack = 0;
        if (slack < 0)
            slack = 0;
        TourOptions touroptions = node.context.tempNode.options;
        int distance = nearestDistance(slack, touroptions.costTracker);
        // Depths 0 and 1 add nothing and 2 and 3 add fixed tokens. An active snapshot at depth 4
        // or 5 announces distance and destination, at 6 only the final token, and at any other
        // depth nothing; otherwise the current TurnInstruction is spoken.
        if (depth == 0 || depth == 1) {
        } else if (depth == 2) {
            vector.addElement("-UTurn");
        } else if (depth == 3) {
            vector.addElement("-T-GoStraight-Ahead");
        } else if (progresssnapshot.active) {
            if (depth == 4 || depth == 5) {
                vector.addElement("-D-" + formatNumber(distance, 5));
                vector.addElement("-DS-Destination");
            } else if (depth == 6)
                vector.addElement("-DS-00000");
        } else {
            TurnInstruction turninstruction = progresssnapshot.getConfig();
            boolean roundabout = false;
            if (turninstruction.instructionType == 3)
                roundabout = true;
            // For a roundabout (type 3) the exit number replaces the modifier and direction stays
            // Ahead; otherwise modifier indexes turnNames, and direction 0 maps to Left, 2 to
            // Right and anything else to Ahead.
            int turnIndex;
            if (roundabout)
                turnIndex = (int) turninstruction.exitNumber;
            else
                turnIndex = turninstruction.modifier;
            int directionIndex = 0;
            if (!roundabout)
                switch (turninstruction.direction) {
                    case 0:
                        directionIndex = 1;
                        break;

                    case 2:
                        directionIndex = 2;
                        break;
                }
            // Depth 6 leaves out the distance and the EndWay and roundabout lead-ins, though type
            // 6 still gets AtTheRoundabout.
            if (depth != 6)
                vector.addElement("-D-" + formatNumber(distance, 5));
            if (turninstruction.instructionType == 6) {
                if (roundabout)
                    vector.addElement("-AtTheRoundabout");
                vector.addElement("-UTurn2");
            } else if (roundabout) {
                if (depth != 6)
                    vector.addElement("-AtTheRoundabout");
                vector.addElement("-R-" + turnIndex);
            } else {
                if (turninstruction.instructionType == 5 && depth != 6)
                    vector.addElement("-EndWay");
                // At depth 4 a left or right turn uses the TP marker instead of T, as in
                // -TP-Turn-Left; straight-ahead turns keep T.
                vector.addElement("-" + (((depth != 4) || (directionIndex == 0)) ? "T" : "TP") + "-" + turnNames[turnIndex] + "-" + directionNames[directionIndex]);
            }
        }
        // When lowIndex is positive and depth is at least 4, the first child's turn is appended
        // after -AndThen, built the same way but always with T and never with a distance.
        if (node.lowIndex > 0 && depth >= 4) {
            TurnInstruction nextInstruction = node.childAt(0).getConfig();
            boolean nextRoundabout = false;
            if (nextInstruction.instructionType == 3)
                nextRoundabout = true;
            int nextTurnIndex;
            if (nextRoundabout)
                nextTurnIndex = (int) nextInstruction.exitNumber;
            else
                nextTurnIndex = nextInstruction.modifier;
            int nextDirectionIndex = 0;
            if (!nextRoundabout)
                switch (nextInstruction.direction) {
                    case 0:
                        nextDirectionIndex = 1;
                        break;

                    case 2:
                        nextDirectionIndex = 2;
                        break;
                }
            vector.addElement("-AndThen");
            if (nextInstruction.instructionType == 6) {
                if (nextRoundabout)
                    vector.addElement("-AtTheRoundabout");
                vector.addElement("-UTurn2");
            } else if (nextRoundabout) {
                vector.addElement("-AtTheRoundabout");
                vector.addElement("-R-" + nextTurnIndex);
            } else {
                if (nextInstruction.instructionType == 5)
                    vector.addElement("-EndWay");
                vector.addElement("-T-" + turnNames[nextTurnIndex] + "-" + directionNames[nextDirectionIndex]);
            }
        }
        // A token matches a row whose text between index 2 and the first dot equals it, so
        // -D-00250 matches xx-D-00250.e; each matching row adds its column 1, and unmatched tokens
        // add nothing.
        int cost = 0;
        int count = vector.size();
        for (int i = 0; i < count; i++) {
            String s = (String) vector.elementAt(i);
            for (int k = 0; k < routeData.length; k++) {
                String s1 = routeData[k][0];
                if (s1.substring(2, s1.indexOf(".")).equals(s))
                    cost += Integer.parseInt(routeData[k][1]);
            }

        }

        return cost;
    }

    /**
     * Zero-pads value to width digits: (250, 5) gives 00250, and (0, 5) gives 00000 since zero
     * gets one pad per divisor and no digits. Returns null for width below 1, negative value, or
     * value with more than width digits.
     */
    private static String formatNumber(int value, int width) {
        if (width < 1 || value < 0)
            return null;
        int limit = 10;
        for (int i = 1; i < width; i++)
            limit *= 10;

        if (value >= limit)
            return null;
        int divisor = limit / 10;
        String s = "";
        while (value < divisor && divisor > 0) {
            s = s + "0";
            divisor /= 10;
        }
        if (value != 0)
            s = s + value;
        return s;
    }
}
