package unnamed;

/**
 * One record read from compressed input. ttl, flagBits and flagBit10 start at -1 to mark that
 * nothing has been read yet.
 */
public class QueryRecord
{
	public int		status		= 0;

	public String	name;

	public int		ttl;

	public String	data;

	public int		flagsExtra;

	public String	extra;

	public int		flagBits;

	public int		flagBit10;

	private String	label;

	public QueryRecord()
	{
		ttl = -1;
		flagsExtra = 0;
		flagBits = -1;
		flagBit10 = -1;
	}

	public final int getStatus()
	{
		return status;
	}

	/**
	 * Returns the label read by {@link #readHeader}, or null if none was read.
	 * 
	 * @return the label.
	 */
	public final String getLabel()
	{
		return label;
	}

	public final String getName()
	{
		return name;
	}

	public void visit(ItemArrayListener itemArrayListener)
	{
	}

	public void visit(Callback callback)
	{
	}

	public int getPriority()
	{
		return 0;
	}

	public final int readWith(final CompressedDataInput dataInput, final String version)
	{
		return readBody(dataInput, version);
	}

	/** Reads record-specific data; the base implementation reads nothing. */
	public int readBody(final CompressedDataInput dataInput, final String version)
	{
		return 0;
	}

	/**
	 * Reads and parses the label, name, counters, flags, data and, from
	 * version 1.4.1 on, the extra string.
	 * 
	 * @param dataInput
	 *            The input to read from.
	 * @param version
	 *            The version of the data format.
	 * @return the label length read, -1 for a negative length or an error.
	 */
	public final int readHeader(final CompressedDataInput dataInput, final String version)
	{
		status = 0;
		short classTypeLength;

		try
		{
			// A length of zero means no label; any other value is followed by a UTF-8 label
			// string, and its sign chooses status 2 or 3.
			classTypeLength = dataInput.readShortLE();

			if (classTypeLength != 0)
			{
				label = dataInput.readUtf8String();
				if (classTypeLength < 0)
				{ // bit 15 set
					status = 2;
					// A negative length is reported as -1, the same value returned on error;
					// status tells the two apart (2 against 1).
					classTypeLength = -1;
				}
				else
				{
					status = 3; // bit 15 cleared
				}
			}

			name = dataInput.readUtf8String();

			ttl = dataInput.readIntLE();

			flagsExtra = dataInput.readIntLE();

			int b = dataInput.read();
			flagBits = b & 0x0E; // bits 1-3
			flagBit10 = b & 0x10; // bit 4

			// A length of zero or less leaves data unchanged, null in a fresh record. Bytes are
			// decoded with the platform charset.
			short len = dataInput.readShortLE();
			if (len > 0)
			{
				final byte[] bytes = new byte[len];
				dataInput.read(bytes, 0, len);
				data = new String(bytes);
			}
			// Plain string comparison of versions, so "1.10" sorts before "1.4.1". An empty extra
			// is stored as null.
			if (version.compareTo("1.4.1") >= 0)
			{
				extra = dataInput.readUtf8String();
				if ("".equals(extra))
				{
					extra = null;
				}
			}
			else
			{
				extra = null;
			}
			return classTypeLength;
		}
		catch (final Exception ex)
		{
			System.out
			.println("exception dans IbDNQuery processHeader : " + ex);
			status = 1;
			return -1;
		}
	}
}
