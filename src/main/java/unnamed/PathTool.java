package unnamed;

public final class PathTool
{
    private PVector points;

    public static int defaultIterations = 8;

    public PathTool(PVector pointList)
    {
        points = pointList;
    }

    /**
     * Interpolates each point toward its successor with weights (stepCount - stepIndex)/stepCount
     * and stepIndex/stepCount, so with stepCount = 8 and stepIndex = 2 the weights are 6/8 and 2/8.
     * Each pass drops one point from the active range, so point 0 ends as the curve point at step
     * stepIndex of stepCount. degree must be at least 1 for the loop to end at zero.
     */
    private static void smoothRange(PVector controlPoints, int stepIndex, int degree, int stepCount)
    {
        int currentWeight = stepCount - stepIndex;
        int nextWeight = stepIndex;
        do
        {
            for(int j1 = 0; j1 < degree; j1++)
            {
                IntPoint current = (IntPoint)controlPoints.get(j1);
                IntPoint next = (IntPoint)controlPoints.get(j1 + 1);
                current.x = (currentWeight * current.x + nextWeight * next.x) / stepCount;
                current.y = (currentWeight * current.y + nextWeight * next.y) / stepCount;
            }

        } while(--degree != 0);
    }

    public static void offsetPoints(PVector pointList, IntPoint offset)
    {
        for(int i = 0; i < pointList.size; i++)
        {
            IntPoint point = (IntPoint)pointList.get(i);
            point.x = point.x + offset.x;
            point.y = point.y + offset.y;
        }

    }

    /**
     * Rotates the radius from center to start one degree per step toward end; clockwise
     * picks the turn direction and the order in which the two angles are subtracted.
     */
    public final boolean drawArc(IntPoint center, IntPoint start, IntPoint end, boolean clockwise)
    {
        int dx = start.x - center.x;
        // The y difference is taken the other way round, as y grows downward; line 73 undoes this.
        int dy = center.y - start.y;
        int startAngle = (new Angle(center, start)).normalized();
        int endAngle = (new Angle(center, end)).normalized();
        int rotation = clockwise ? 1 : -1;
        int toAngle;
        int fromAngle;
        if(clockwise)
        {
            toAngle = endAngle;
            fromAngle = startAngle;
        } else
        {
            toAngle = startAngle;
            fromAngle = endAngle;
        }
        int span = toAngle - fromAngle;
        // Endpoints within 2 units get no in-between points, only the two ends.
        if(start.distanceTo(end) <= 2)
            span = 0;
        // Wraps a negative span into 0..359 degrees.
        if(span < 0)
            span += 360;
        addPoint(start);
        // Runs span - 1 times, since both endpoints are added separately.
        while(--span > 0)
        {
            int cosine = Angle.cos(rotation);
            int sine = Angle.sin(rotation);
            int rotatedX = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(dx), cosine) + FixedMath.multiply(FixedMath.toFixed(dy), sine));
            int rotatedY = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(dy), cosine) - FixedMath.multiply(FixedMath.toFixed(dx), sine));
            addPointAt(center.x + rotatedX, center.y - rotatedY);
            rotation += clockwise ? 1 : -1;
        }
        addPoint(end);
        return true;
    }

    public final boolean fitCurve(IntPoint controlPoints[], int pointCount, int degree)
    {
        return fitCurveSmoothed(controlPoints, pointCount, degree, defaultIterations);
    }

    private boolean fitCurveSmoothed(IntPoint controlPoints[], int pointCount, int degree, int stepCount)
    {
        // Point count must fit whole segments of degree + 1 points; otherwise nothing is added and
        // false is returned.
        if(pointCount > degree + 2)
        {
            if((pointCount + 1) % (degree + 1) != 0)
                return false;
        } else
        if(pointCount % (degree + 1) != 0)
            return false;
        PVector segment = new PVector(degree + 1);
        addPoint(controlPoints[0]);
        for(int l = 0; l < pointCount / degree; l++)
        {
            segment = new PVector(degree + 1);
            // control points are kept with 10 fractional bits while smoothing
            for(int i1 = 0; i1 <= degree; i1++)
            {
                IntPoint scaled = new IntPoint(0, 0);
                // A shift by 10 scales by 1024, so x = 3 becomes 3072; line 111 shifts back.
                scaled.x = controlPoints[l * degree + i1].x << 10;
                scaled.y = controlPoints[l * degree + i1].y << 10;
                segment.add(scaled);
            }

            for(int j1 = 0; j1 <= stepCount; j1++)
            {
                PVector stepPoints = new PVector(degree + 1);
                for(int k1 = 0; k1 <= degree; k1++)
                {
                    IntPoint point = (IntPoint)segment.get(k1);
                    stepPoints.add(new IntPoint(point.x, point.y));
                }
                smoothRange(stepPoints, j1, degree, stepCount);
                addPointAt(((IntPoint)stepPoints.get(0)).x >> 10, ((IntPoint)stepPoints.get(0)).y >> 10);
            }

        }

        return true;
    }

    /**
     * minX and minY are the minimum x and y, maxX and maxY the maximum x and y.
     */
    public static void clampPoints(PVector pointList, int minX, int minY, int maxX, int maxY)
    {
        for(int i1 = 0; i1 < pointList.size; i1++)
        {
            IntPoint point = (IntPoint)pointList.get(i1);
            if(point.y > maxY)
                point.y = maxY;
            else
            if(point.y < minY)
                point.y = minY;
            if(point.x > maxX)
                point.x = maxX;
            else
            if(point.x < minX)
                point.x = minX;
        }

    }

    public final void mirrorPoints(boolean mirrorY, int axis)
    {
        for(int j = 0; j < points.size; j++)
        {
            IntPoint point = (IntPoint)points.get(j);
            if(mirrorY)
                point.y = point.y - 2 * (point.y - axis);
            else
                point.x = point.x - 2 * (point.x - axis);
        }

    }

    /**
     * Skips a point equal to the last one, so joined curves share no duplicate vertex.
     */
    public final void addPoint(IntPoint point)
    {
        if(points.size > 0 && ((IntPoint)points.last()).isSameAs(point))
        {
            return;
        } else
        {
            points.add(point);
            return;
        }
    }

    private void addPointAt(int x, int y)
    {
        addPoint(new IntPoint(x, y));
    }

    public final void shiftPoints(IntPoint offset)
    {
        for(int i = 0; i < points.size; i++)
        {
            IntPoint point = (IntPoint)points.get(i);
            point.x = point.x + offset.x;
            point.y = point.y + offset.y;
        }

    }
}
