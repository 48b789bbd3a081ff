package unnamed;

/**
 * A viewport described by four angles (origin, south-east, anchor and
 * north-west) and a set of flags.
 */
public final class Viewport
implements Shape
{
	/**
	 * One instance shared by all callers; changes made through its public fields are seen by every
	 * user.
	 */
	public static final Viewport	DEFAULT	= new Viewport();

	public byte flags;
	public Angle					origin;
	private Angle					southEast;
	private Angle					anchor;
	private Angle					northWest;

	/**
	 * Creates a new default viewport with flags and angles set to zero.
	 */
	public Viewport()
	{
		northWest = new Angle();
		anchor = new Angle();

		// The south-east and origin angles are created by init; the anchor and north-west angles
		// must exist before init or any assign call.
		init((byte) 0, 0, 0);
	}

	/**
	 * Creates a copy of another viewport.
	 * 
	 * @param other
	 *            The viewport to copy
	 */
	public Viewport(final Viewport other)
	{
		flags = other.flags;
		origin = new Angle(other.origin);
		southEast = new Angle(other.southEast);

		anchor = new Angle();
		// Anchor and north-west are copied with assign into new objects, so this copy never shares
		// Angle instances with the other viewport.
		anchor.assign(other.anchor);

		northWest = new Angle();
		northWest.assign(other.northWest);
	}

	/**
	 * Creates a new viewport.
	 * 
	 * @param flags
	 *            The flags to set.
	 * @param originAngle
	 *            The origin angle.
	 * @param southEastAngle
	 *            The south-east angle.
	 */
	public Viewport(final byte flags, final int originAngle, final int southEastAngle)
	{
		anchor = new Angle();
		northWest = new Angle();

		init(flags, originAngle, southEastAngle);
	}

	/**
	 * Returns the normalized difference between the north-west and the anchor
	 * angle.
	 * 
	 * @return The width of this viewport.
	 */
	public final int getWidth()
	{
		// Each difference is passed through normalize180, so a crossing of the 0/360 boundary
		// gives a small signed value instead of a jump near 360.
		return Angle
		.normalize180(northWest.degrees - anchor.degrees);
	}

	/**
	 * Returns the normalized difference between the south-east and the origin
	 * angle.
	 * 
	 * @return the height of this viewport.
	 */
	public final int getHeight()
	{
		return Angle
		.normalize180(southEast.degrees - origin.degrees);
	}

	/**
	 * Returns the normalized difference between the origin and the anchor
	 * angle.
	 * 
	 * @return the span of this viewport.
	 */
	public final int getSpan()
	{
		return Angle.normalize180(origin.degrees
				- anchor.degrees);
	}

	/**
	 * @see #hasEdgeFlag
	 * @see #hasEitherFlag
	 */
	private boolean hasCornerFlag()
	{
		// Flag bits: 0x01 solid, 0x02 and 0x04 select the kind, 0x10 and 0x20 are the two flags
		// combined by hasEitherFlag.
		return ((flags & 0x10) != 0);
	}

	/**
	 * @see #hasCornerFlag
	 * @see #hasEitherFlag
	 */
	public final boolean hasEdgeFlag()
	{
		return ((flags & 0x20) != 0);
	}

	/**
	 * @see #hasCornerFlag
	 * @see #hasEdgeFlag
	 */
	public final boolean hasEitherFlag()
	{
		return hasEdgeFlag() || hasCornerFlag();
	}

	public final boolean isSolid()
	{
		return ((flags & 0x01) != 0);
	}

	/**
	 * Copies the north-west angle.
	 * 
	 * @param newNw
	 *            The angle to write the result.
	 */
	public final void copyNorthWestTo(final Angle newNw)
	{
		newNw.assign(northWest);
	}

	/**
	 * Sets the north-west angle of this viewport.
	 */
	public final void setNorthWest(final Angle newNw)
	{
		northWest.assign(newNw);
	}

	/**
	 * @see #origin
	 */
	public final int getOriginX()
	{
		return origin.degrees;
	}

	/**
	 * @see #southEast
	 */
	public final int getSouthEastX()
	{
		return southEast.degrees;
	}

	/**
	 * Sets the anchor angle of this viewport.
	 * 
	 * @param newAnchor
	 *            The new anchor.
	 */
	public final void setAnchor(final Angle newAnchor)
	{
		anchor.assign(newAnchor);
	}

	/**
	 * Determines the kind of this viewport from its flags.
	 * 
	 * @return 1 if flag 0x02 is set, else 2 if flag 0x04 is set, else 0
	 */
	public final int getKind()
	{
		final int value;

		// 0x02 takes precedence, so when both bits are set the kind is 1.
		if ((flags & 0x02) != 0)
		{
			value = 0x01;
		}
		else if ((flags & 0x04) != 0)
		{
			value = 0x02;
		}
		else
		{
			value = 0x00;
		}

		return value;
	}

	public final String toString()
	{
		// The span is normalized again to 0..360 for display; the height stays signed.
		return origin.normalized() + "/" + southEast.normalized() + "/"
				+ anchor.normalized() + "/" + northWest.normalized() + " - "
				+ Angle.normalize360(getSpan())
				+ "/" + getHeight();
	}

	/**
	 * Sets the flags and creates the origin and south-east angles.
	 * 
	 * @param flags
	 *            Flags to set.
	 * @param originAngle
	 *            Origin angle to set.
	 * @param southEastAngle
	 *            South-east angle to set.
	 */
	private void init(final byte flags, final int originAngle, final int southEastAngle)
	{
		this.flags = flags;
		origin = new Angle(originAngle);
		southEast = new Angle(southEastAngle);
	}
}
