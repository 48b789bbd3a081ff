package unnamed;

public final class PathTool
{
    private PVector points;

    public static int defaultIterations = 8;

    public PathTool(PVector pvector)
    {
        points = pvector;
    }

    /**
     * Interpolates each point toward its successor with weights (k - i)/k and i/k, so with k = 8
     * and i = 2 the weights are 6/8 and 2/8. Each pass drops one point from the active range, so
     * point 0 ends as the curve point at step i of k. j must be at least 1 for the loop to end at
     * zero.
     */
    private static void smoothRange(PVector pvector, int i, int j, int k)
    {
        int l = k - i;
        int i1 = i;
        do
        {
            for(int j1 = 0; j1 < j; j1++)
            {
                IntPoint intpoint = (IntPoint)pvector.get(j1);
                IntPoint intpoint1 = (IntPoint)pvector.get(j1 + 1);
                intpoint.x = (l * intpoint.x + i1 * intpoint1.x) / k;
                intpoint.y = (l * intpoint.y + i1 * intpoint1.y) / k;
            }

        } while(--j != 0);
    }

    public static void offsetPoints(PVector pvector, IntPoint intpoint)
    {
        for(int i = 0; i < pvector.size; i++)
        {
            IntPoint intpoint1 = (IntPoint)pvector.get(i);
            intpoint1.x = intpoint1.x + intpoint.x;
            intpoint1.y = intpoint1.y + intpoint.y;
        }

    }

    /**
     * Rotates the radius from intpoint to intpoint1 one degree per step toward intpoint2; flag
     * picks the turn direction and the order in which the two angles are subtracted.
     */
    public final boolean drawArc(IntPoint intpoint, IntPoint intpoint1, IntPoint intpoint2, boolean flag)
    {
        int i = intpoint1.x - intpoint.x;
        // The y difference is taken the other way round, as y grows downward; line 73 undoes this.
        int j = intpoint.y - intpoint1.y;
        int k = (new Angle(intpoint, intpoint1)).normalized();
        int l = (new Angle(intpoint, intpoint2)).normalized();
        int k1 = flag ? 1 : -1;
        int i1;
        int j1;
        if(flag)
        {
            i1 = l;
            j1 = k;
        } else
        {
            i1 = k;
            j1 = l;
        }
        int l2 = i1 - j1;
        // Endpoints within 2 units get no in-between points, only the two ends.
        if(intpoint1.distanceTo(intpoint2) <= 2)
            l2 = 0;
        // Wraps a negative span into 0..359 degrees.
        if(l2 < 0)
            l2 += 360;
        addPoint(intpoint1);
        // Runs span - 1 times, since both endpoints are added separately.
        while(--l2 > 0)
        {
            int l1 = Angle.cos(k1);
            int m1 = Angle.sin(k1);
            int i2 = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(i), l1) + FixedMath.multiply(FixedMath.toFixed(j), m1));
            int j2 = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(j), l1) - FixedMath.multiply(FixedMath.toFixed(i), m1));
            addPointAt(intpoint.x + i2, intpoint.y - j2);
            k1 += flag ? 1 : -1;
        }
        addPoint(intpoint2);
        return true;
    }

    public final boolean fitCurve(IntPoint aintpoint[], int i, int j)
    {
        return fitCurveSmoothed(aintpoint, i, j, defaultIterations);
    }

    private boolean fitCurveSmoothed(IntPoint aintpoint[], int i, int j, int k)
    {
        // Point count must fit whole segments of j + 1 points; otherwise nothing is added and
        // false is returned.
        if(i > j + 2)
        {
            if((i + 1) % (j + 1) != 0)
                return false;
        } else
        if(i % (j + 1) != 0)
            return false;
        PVector pvector = new PVector(j + 1);
        addPoint(aintpoint[0]);
        for(int l = 0; l < i / j; l++)
        {
            pvector = new PVector(j + 1);
            // control points are kept with 10 fractional bits while smoothing
            for(int i1 = 0; i1 <= j; i1++)
            {
                IntPoint intpoint = new IntPoint(0, 0);
                // A shift by 10 scales by 1024, so x = 3 becomes 3072; line 111 shifts back.
                intpoint.x = aintpoint[l * j + i1].x << 10;
                intpoint.y = aintpoint[l * j + i1].y << 10;
                pvector.add(intpoint);
            }

            for(int j1 = 0; j1 <= k; j1++)
            {
                PVector pvector1 = new PVector(j + 1);
                for(int k1 = 0; k1 <= j; k1++)
                {
                    IntPoint intpoint1 = (IntPoint)pvector.get(k1);
                    pvector1.add(new IntPoint(intpoint1.x, intpoint1.y));
                }
                smoothRange(pvector1, j1, j, k);
                addPointAt(((IntPoint)pvector1.get(0)).x >> 10, ((IntPoint)pvector1.get(0)).y >> 10);
            }

        }

        return true;
    }

    /**
     * i and j are the minimum x and y, k and l the maximum x and y.
     */
    public static void clampPoints(PVector pvector, int i, int j, int k, int l)
    {
        for(int i1 = 0; i1 < pvector.size; i1++)
        {
            IntPoint intpoint = (IntPoint)pvector.get(i1);
            if(intpoint.y > l)
                intpoint.y = l;
            else
            if(intpoint.y < j)
                intpoint.y = j;
            if(intpoint.x > k)
                intpoint.x = k;
            else
            if(intpoint.x < i)
                intpoint.x = i;
        }

    }

    public final void mirrorPoints(boolean flag, int i)
    {
        for(int j = 0; j < points.size; j++)
        {
            IntPoint intpoint = (IntPoint)points.get(j);
            if(flag)
                intpoint.y = intpoint.y - 2 * (intpoint.y - i);
            else
                intpoint.x = intpoint.x - 2 * (intpoint.x - i);
        }

    }

    /**
     * Skips a point equal to the last one, so joined curves share no duplicate vertex.
     */
    public final void addPoint(IntPoint intpoint)
    {
        if(points.size > 0 && ((IntPoint)points.last()).isSameAs(intpoint))
        {
            return;
        } else
        {
            points.add(intpoint);
            return;
        }
    }

    private void addPointAt(int i, int j)
    {
        addPoint(new IntPoint(i, j));
    }

    public final void shiftPoints(IntPoint intpoint)
    {
        for(int i = 0; i < points.size; i++)
        {
            IntPoint intpoint1 = (IntPoint)points.get(i);
            intpoint1.x = intpoint1.x + intpoint.x;
            intpoint1.y = intpoint1.y + intpoint.y;
        }

    }
}
