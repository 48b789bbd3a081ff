/*
 * Extends a geographic point with one GPS reading: altitude, UTC time and date, heading, distance,
 * speed, satellite count, HDOP and a quality flag. Each optional value has a has-flag, and its
 * getter checks that flag before returning the value. Derivations need isValid to hold, which
 * means the time is present, the coordinates are valid, the satellite count is nonzero and quality
 * is not Toggle.on. deriveFrom fills heading, distance, time gap and speed by comparing this fix
 * with a previous one, whose time is treated as the earlier. copyFrom and the copy constructor
 * copy every field, including the superclass state.
 */
package unnamed;

public final class GpsFix extends GeoPoint
{

    /**
     * Starts with every optional value absent and quality set to Toggle.on, so a new fix stays
     * invalid until time, coordinates and quality are set.
     */
    public GpsFix()
    {
        altitude = 0;
        utcTime = 0;
        timeDelta = 0;
        heading = 0;
        distance = 0;
        scaledDistance = 0;
        speed = 0;
        satelliteCount = 0;
        hdop = 0;
        reset2();
        clearUtcTime();
        clearUtcDate();
    }

    public GpsFix(GpsFix gpsfix)
    {
        super(gpsfix);
        coordValid = gpsfix.coordValid;
        hasAltitude = gpsfix.hasAltitude;
        altitude = gpsfix.altitude;
        hasUtcTime = gpsfix.hasUtcTime;
        utcTime = gpsfix.utcTime;
        timeDelta = gpsfix.timeDelta;
        hasUtcDate = gpsfix.hasUtcDate;
        utcDate = gpsfix.utcDate;
        hasHeading = gpsfix.hasHeading;
        heading = gpsfix.heading;
        hasDistance = gpsfix.hasDistance;
        distance = gpsfix.distance;
        scaledDistance = gpsfix.scaledDistance;
        hasSpeed = gpsfix.hasSpeed;
        speed = gpsfix.speed;
        satelliteCount = gpsfix.satelliteCount;
        hdop = gpsfix.hdop;
        quality = gpsfix.quality;
    }

    /**
     * Copies the same fields as the copy constructor but reuses this object; the superclass part
     * goes through setFrom.
     */
    public final void copyFrom(GpsFix gpsfix)
    {
        super.setFrom(gpsfix);
        coordValid = gpsfix.coordValid;
        hasAltitude = gpsfix.hasAltitude;
        altitude = gpsfix.altitude;
        hasUtcTime = gpsfix.hasUtcTime;
        utcTime = gpsfix.utcTime;
        timeDelta = gpsfix.timeDelta;
        hasUtcDate = gpsfix.hasUtcDate;
        utcDate = gpsfix.utcDate;
        hasHeading = gpsfix.hasHeading;
        heading = gpsfix.heading;
        hasDistance = gpsfix.hasDistance;
        distance = gpsfix.distance;
        scaledDistance = gpsfix.scaledDistance;
        hasSpeed = gpsfix.hasSpeed;
        speed = gpsfix.speed;
        satelliteCount = gpsfix.satelliteCount;
        hdop = gpsfix.hdop;
        quality = gpsfix.quality;
    }

    public final void setAltitude(int i)
    {
        altitude = i;
        hasAltitude = true;
    }

    public final int getAltitude()
    {
        // Returns Integer.MAX_VALUE when no altitude is set, so an absent altitude can be told
        // apart from a real altitude of 0.
        return !hasAltitude ? 0x7fffffff : altitude;
    }

    public final void clearAltitude()
    {
        hasAltitude = false;
    }

    /**
     * Returns a new GeoPoint built from this fix, which carries only the coordinate part.
     */
    public final GeoPoint toLocation()
    {
        return new GeoPoint(this);
    }

    /**
     * A negative distance is ignored and leaves the previous value and flag unchanged. Otherwise
     * the raw value is kept in distance and its FixedMath.toFixed form in scaledDistance.
     */
    public final void setDistance(int i)
    {
        if(i < 0)
        {
            return;
        } else
        {
            distance = i;
            scaledDistance = FixedMath.toFixed(i);
            hasDistance = true;
            return;
        }
    }

    public final int getDistance()
    {
        // Returns the converted scaledDistance rather than the raw distance, and -1 when no
        // distance is set.
        return !hasDistance ? -1 : scaledDistance;
    }

    /**
     * Marks speed, distance, heading, altitude and coordinates absent and sets quality to
     * Toggle.on, which makes isValid false; time and date are left as they are.
     */
    public final void reset2()
    {
        quality = Toggle.on;
        hasSpeed = false;
        hasDistance = false;
        hasHeading = false;
        hasAltitude = false;
        coordValid = false;
    }

    public final boolean isValid()
    {
        // All four conditions are required; for example, a fix with a time and valid coordinates
        // but a satelliteCount of 0 is invalid.
        return hasUtcTime && coordValid && satelliteCount != 0 && quality != Toggle.on;
    }

    public final void setHeading(int i)
    {
        hasHeading = true;
        // Wraps the heading into -180..180: 270 becomes -90, -270 becomes 90 and 540 becomes 180.
        // Java's % keeps the sign of the dividend, so negative inputs need the second check.
        i %= 360;
        if(i > 180)
        {
            i -= 360;
        }
        if(i < -180)
        {
            i += 360;
        }
        heading = i;
    }

    public final int getHeading()
    {
        return !hasHeading ? 0 : heading;
    }

    /**
     * Runs heading, distance, time gap and speed in that order. computeSpeed returns at once if a
     * speed is already present, such as one set by setSpeed or updateUtcTime.
     */
    public final void deriveFrom(GpsFix gpsfix)
    {
        computeHeading(gpsfix);
        computeDistance(gpsfix);
        computeTimeDelta(gpsfix);
        computeSpeed(gpsfix);
    }

    /**
     * Stores the gap to the new time in timeDelta; for example, going from 86390 to 10 gives 86400
     * - 86390 + 10 = 20.
     */
    public final void updateUtcTime(int i)
    {
        if(utcTime <= i)
        {
            timeDelta = i - utcTime;
        } else
        {
            // the time passed midnight (86400 seconds per day)
            timeDelta = 0x15180 - utcTime + i;
        }
        utcTime = i;
        // A new time sets distance and speed to zero and marks them present, which also makes a
        // later computeSpeed skip recomputing the speed.
        hasDistance = true;
        hasSpeed = true;
        speed = 0;
        distance = 0;
        scaledDistance = 0;
    }

    public final void setSpeed(int i)
    {
        hasSpeed = true;
        // Stores the argument after FixedMath multiply and divide by these two constants. getSpeed
        // applies the inverse and rounds, while setSpeedDirect and getSpeedDirect skip the
        // scaling.
        speed = FixedMath.divide(FixedMath.multiply(i, 40960), 147456);
    }

    public final void setSpeedDirect(int i)
    {
        hasSpeed = true;
        speed = i;
    }

    public final int getSpeed()
    {
        return !hasSpeed ? 0 : FixedMath.roundToInt(FixedMath.divide(FixedMath.multiply(speed, 147456), 40960));
    }

    public final int getSpeedDirect()
    {
        return !hasSpeed ? 0 : speed;
    }

    public final int getSpeedRounded()
    {
        // Rounds the stored speed without undoing the scaling that setSpeed applies.
        return !hasSpeed ? 0 : FixedMath.roundToInt(speed);
    }

    public final void setUtcDate(int i)
    {
        utcDate = i;
        hasUtcDate = true;
    }

    public final void setUtcTime(int i)
    {
        utcTime = i;
        hasUtcTime = true;
    }

    public final void clearUtcDate()
    {
        hasUtcDate = false;
        utcDate = 0;
    }

    public final void clearUtcTime()
    {
        hasUtcTime = false;
    }

    /**
     * Writes utcTime into the holder even when no time is set; the return value says whether the
     * written value counts.
     */
    private boolean copyTimeTo(IntKey intkey)
    {
        if(intkey != null)
        {
            intkey.value = utcTime;
        }
        return hasUtcTime;
    }

    /**
     * Lists only the fields whose flag is set. Satellite count and HDOP always appear, and a
     * quality label follows only for Toggle.off or Toggle.on.
     */
    public final String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(coordValid)
        {
            stringbuffer.append(new StringBuffer().append("coord=").append(super.toString()).toString());
        }
        if(hasUtcTime)
        {
            stringbuffer.append(new StringBuffer().append(" utcTime=").append(utcTime).toString());
        }
        if(hasAltitude)
        {
            stringbuffer.append(new StringBuffer().append(" altitude=").append(altitude).toString());
        }
        if(hasUtcDate)
        {
            stringbuffer.append(new StringBuffer().append(" utcDate=").append(utcDate).toString());
        }
        if(hasHeading)
        {
            stringbuffer.append(new StringBuffer().append(" heading=").append(getHeading()).toString());
        }
        if(hasDistance)
        {
            stringbuffer.append(new StringBuffer().append(" distance=").append(distance).toString());
        }
        if(hasSpeed)
        {
            stringbuffer.append(new StringBuffer().append(" speed=").append(FixedMath.roundToInt(speed)).toString());
        }
        stringbuffer.append(new StringBuffer().append(" numberOfSatellites=").append(satelliteCount).toString());
        stringbuffer.append(new StringBuffer().append(" HDOP=").append(hdop).toString());
        stringbuffer.append(" quality=");
        if(quality == Toggle.off)
        {
            stringbuffer.append("eGoodGpsFix");
        } else
        if(quality == Toggle.on)
        {
            stringbuffer.append("eInvalidFix");
        }
        return stringbuffer.toString();
    }

    private void computeTimeDelta(GpsFix gpsfix)
    {
        IntKey intkey = new IntKey();
        // Both fixes need a time, otherwise the gap is 0. When the other fix's time is not later
        // than this one, the gap is the plain difference; for example, from 100 to 160 it is 60.
        if(hasUtcTime && gpsfix.copyTimeTo(intkey))
        {
            if(intkey.value <= utcTime)
            {
                timeDelta = utcTime - intkey.value;
            } else
            {
                timeDelta = 0x15180 - utcTime + intkey.value;
            }
        } else
        {
            timeDelta = 0;
        }
    }

    private void computeDistance(GpsFix gpsfix)
    {
        // Distance is computed only when both fixes pass isValid; otherwise it is marked absent,
        // and the old numbers stay in the fields.
        if(isValid() && gpsfix.isValid())
        {
            scaledDistance = fixedDistanceTo(gpsfix);
            distance = FixedMath.roundToInt(scaledDistance);
            hasDistance = true;
        } else
        {
            hasDistance = false;
        }
    }

    private void computeHeading(GpsFix gpsfix)
    {
        if(isValid() && gpsfix.isValid())
        {
            // When the two points are near each other per isNear, the previous fix's heading is
            // carried over (0 if it had none) instead of a course computed between close points.
            if(super.isNear(gpsfix))
            {
                heading = !gpsfix.hasHeading ? 0 : gpsfix.heading;
            } else
            {
                // Converts courseTo into this field's convention and folds results above 180 down
                // by 360; for example, a course of -90 gives 270 and then -90.
                heading = 180 - courseTo(gpsfix);
                if(heading > 180)
                {
                    heading -= 360;
                }
            }
            hasHeading = true;
        } else
        {
            hasHeading = false;
        }
    }

    private void computeSpeed(GpsFix gpsfix)
    {
        if(hasSpeed)
        {
            return;
        }
        // Finds the elapsed time between the fixes, which is 0 if the other fix has no time. A
        // zero gap, or an invalid fix on this side, leaves speed absent, which also keeps the
        // divisions below from dividing by zero.
        IntKey intkey = new IntKey();
        int i = 0;
        if(gpsfix.copyTimeTo(intkey))
        {
            i = intkey.value > utcTime ? 0x15180 - utcTime + intkey.value : utcTime - intkey.value;
        }
        if(!isValid() || i == 0)
        {
            hasSpeed = false;
            return;
        }
        int j = distanceTo(gpsfix);
        // Picks the division by size. When the gap is at or above 0x7ffff, the plain integer
        // quotient is stored. When the distance is that large, the integer quotient is converted
        // with toFixed. Otherwise both values are converted before FixedMath.divide.
        if(i >= 0x7ffff)
        {
            speed = j / i;
        } else
        if(j >= 0x7ffff || i >= 0x7ffff)
        {
            speed = FixedMath.toFixed(j / i);
        } else
        {
            speed = FixedMath.divide(FixedMath.toFixed(j), FixedMath.toFixed(i));
        }
        hasSpeed = true;
    }

    /**
     * Toggle.on marks an invalid fix and Toggle.off a good one, matching the labels that toString
     * prints.
     */
    public Toggle quality;
    public boolean hasSpeed;
    public boolean coordValid;
    public boolean hasHeading;
    public boolean hasUtcTime;
    public int utcDate;
    public int utcTime;
    /**
     * A count of zero makes isValid false.
     */
    public byte satelliteCount;
    public int hdop;
    private boolean hasAltitude;
    private int altitude;
    private boolean hasUtcDate;
    /**
     * Holds the time between this fix and the previous one, set by updateUtcTime and deriveFrom.
     */
    private int timeDelta;
    private int heading;
    private boolean hasDistance;
    private int distance;
    /**
     * distance holds the integer form, and scaledDistance holds the FixedMath form that
     * getDistance returns.
     */
    private int scaledDistance;
    /**
     * Holds whatever last set it: a scaled value from setSpeed, the argument unchanged from
     * setSpeedDirect, or a quotient from computeSpeed.
     */
    private int speed;
}
