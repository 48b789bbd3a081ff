/*
 * Holds the parts of a postal address and renders them as a street line and a city line, each laid
 * out by the country code; toString joins the two. formatAddress first merges postcode and city,
 * then branches on the country to add district, state or county, taking abbreviations from the
 * County and AustralianState tables. getStreetLine uses the CountryCode table to order name and
 * street. Both read the eight text fields with equals, so those fields must be non-null, as the
 * default constructor ensures.
 */
package unnamed;

/**
 * This class holds the values for a postal address or "street address". The
 * default constructor sets the name, street, city, postcode, district, county,
 * state and country code to empty ("") instead of null.
 */
public class PostalAddress
{
	public String name;

	public String street;

	public String city;

	public String postcode;

	public String district;

	public String county;

	public String state;

	public String countryCode;

	public String phone;

	public String fax;

	public String email;

	public GeoPoint location;

	/**
	 * Phone, fax, email and location stay null; only the eight strings read by the formatting
	 * methods get empty values.
	 */
	public PostalAddress()
	{
		name = "";
		street = "";
		city = "";
		postcode = "";
		district = "";
		county = "";
		state = "";
		countryCode = "";
	}

	/**
	 * Stores the arguments as given; a null one can make formatAddress or getStreetLine throw a
	 * NullPointerException when they call equals on it.
	 */
	public PostalAddress(final String name, final String streetAddress, final String city,
			final String zip, final String district, final String county, 
			final String state, final String countryCode)
	{
		this.name = name;
		this.street = streetAddress;
		this.city = city;
		this.postcode = zip;
		this.district = district;
		this.county = county;
		this.state = state;
		this.countryCode = countryCode;
	}

	public String toString()
	{
		// An empty street line leaves a leading space, e.g. "" and "Paris, 75001" give " Paris,
		// 75001".
		return getStreetLine().toString() + " " + formatAddress().toString();
	}

	/**
	 * Formats the city part of the address according to the country.
	 * 
	 * @return the formatted address as <code>String</code> object.
	 */
	public final String formatAddress()
	{
		// mainLine is replaced by postcode plus city only when both are non-empty; if either is
		// missing the postcode is dropped and mainLine is the city alone.
		String mainLine = city;
		final String zip = postcode;
		final String cit = city;

		if (!zip.equals("") && !cit.equals(""))
		{
			// These codes put the postcode first, e.g. AU, "2000" and "Sydney" give "2000,
			// Sydney"; other codes give "Paris, 75001".
			if (countryCode.equals("AU") || countryCode.equals("CA")
					|| countryCode.equals("GB") || countryCode.equals("GI")
					|| countryCode.equals("IE") || countryCode.equals("PR")
					|| countryCode.equals("US") || countryCode.equals("ZA"))
			{
				mainLine = new StringBuffer().append(zip).append(", ").append(
						cit).toString();
			}
			else
			{
				mainLine = new StringBuffer().append(cit).append(", ").append(
						zip).toString();
			}
		}

		if (countryCode.equals("AD"))
			return mainLine;

		// The district gets the country code and a hyphen in front, e.g. SE, district "North" and
		// mainLine "X" give "SE-North X".
		if (countryCode.equals("GR") || countryCode.equals("SE")
				|| countryCode.equals("CH"))
		{
			if (mainLine.equals("") && !this.district.equals(""))
			{
				return new StringBuffer().append(countryCode.toString())
						.append("-").append(this.district).toString();
			}
			else
			{
				if (this.district.equals(""))
				{
					return mainLine;
				}
				else
				{
					return new StringBuffer().append(
							countryCode.toString()).append("-").append(
							this.district).append(" ").append(mainLine)
							.toString();
				}
			}
		}

		// The state follows a comma and the district a space, skipping empty parts; e.g. "Austin",
		// "TX" and "North" give "Austin, TX North".
		if (countryCode.equals("CA") || countryCode.equals("US"))
		{
			final String abbr = state;

			if (mainLine.equals(""))
			{
				if (abbr.equals(""))
				{
					return this.district;
				}
				else if (this.district.equals(""))
				{
					return abbr;
				}
				else
				{
					return new StringBuffer().append(abbr).append(
							" ").append(this.district).toString();
				}
			}
			else if (this.district.equals(""))
			{
				if (abbr.equals(""))
				{
					return mainLine;
				}
				else
				{
					return new StringBuffer().append(mainLine)
							.append(", ").append(abbr).toString();
				}
			}
			else if (abbr.equals(""))
			{
				if (mainLine.equals(""))
				{
					return this.district;
				}
				else
				{
					return new StringBuffer().append(mainLine)
							.append(", ").append(this.district).toString();
				}
			}
			else
			{
					return new StringBuffer().append(mainLine)
							.append(", ").append(abbr).toString()
							+ " " + this.district;
			}
		}

		if (countryCode.equals("GB"))
		{
			// look up the county abbreviation
			int i = 0;
			// Stops at the first county whose name matches ignoring case, or at the last table
			// entry when none does, so that entry is the default; the table must not be empty.
			for (; (i < County.counties.length - 1)
					&& !this.county.equalsIgnoreCase(County.counties[i].name.toString());
			i++)
				;

			// The county is left out when its text holds London or Manchester as checked by
			// containsPrefixIgnoreCase, or equals the city.
			if (containsPrefixIgnoreCase("London", this.county)
					|| containsPrefixIgnoreCase("Manchester", this.county)
					|| this.county.equals(cit))
			{
				if (mainLine.equals(""))
				{
					return this.district;
				}
				else if (this.district.equals(""))
				{
					return mainLine;
				}
				else
				{
					return new StringBuffer().append(mainLine)
							.append(" ").append(this.district).toString();
				}
			}
			else
			{
					final String showCounty;
					if (County.counties[i].abbreviation
							.equals(""))
					{
						showCounty = this.county;
					}
					else
					{
						showCounty = County.counties[i].abbreviation;
					}

					if (mainLine.equals(""))
					{
						return new StringBuffer().append(showCounty)
								.append(" ").append(this.district)
								.toString();
					}
					else if (this.district.equals(""))
					{
						return new StringBuffer().append(mainLine)
								.append(", ").append(showCounty)
								.toString();
					}
					else
					{
							return new StringBuffer().append(mainLine)
									.append(", ").append(showCounty)
									.append(" ").append(this.district)
									.toString();
					}
				}

		}

		if (countryCode.equals("IE") || countryCode.equals("ZA")
				|| countryCode.equals("HU") || countryCode.equals("PL"))
		{
			if (mainLine.equals(""))
			{
				return this.district;
			}
			else if (this.district.equals(""))
			{
				return mainLine;
			}
			else
			{
				return new StringBuffer().append(mainLine)
						.append(" ").append(this.district)
						.toString();
			}
		}

		// Puerto Rico is written out in every case, between mainLine and district when they are
		// present.
		if (countryCode.equals("PR"))
		{
			if (mainLine.equals(""))
			{
				if (this.district.equals(""))
				{
					return "Puerto Rico";
				}
				else
				{
					return new StringBuffer().append("Puerto Rico")
							.append(", ").append(this.district)
							.toString();
				}
			}
			else
			{
				if (this.district.equals(""))
				{
					return new StringBuffer().append(mainLine)
							.append(", ").append("Puerto Rico").toString();
				}
				else
				{
					return new StringBuffer().append(mainLine)
							.append(", Puerto Rico, ").append(this.district)
							.toString();
				}
			}
		}

		if (countryCode.equals("AU"))
		{
			String County = this.county;
			String Abbr;

			if (!County.equals(""))
			{

				// A case-sensitive substring test: the county is appended only if the city text
				// does not already contain it.
				if (this.city.indexOf(County) == -1)
				{
					mainLine = new StringBuffer().append(mainLine)
						.append(", ").append(County).toString();
				}
			}

			int i = 0;
			// Same lookup as for GB, ending on the last entry when no name matches; an empty
			// abbreviation falls back to the state text.
			for (; (i < AustralianState.STATES.length - 1)
					&& !state.equalsIgnoreCase(AustralianState.STATES[i].name.toString());
			i++)
				;

			if (!AustralianState.STATES[i].abbreviation.equals(""))
			{
				Abbr = AustralianState.STATES[i].abbreviation;
			}
			else
			{
				Abbr = state;
			}

			if (mainLine.equals(""))
			{
				if (Abbr.equals(""))
				{
					return this.district;
				}
				else if (this.district.equals(""))
				{
					return Abbr;
				}
				else
				{
					return new StringBuffer().append(Abbr).append(
							" ").append(this.district).toString();
				}
			}
			else if (this.district.equals(""))
			{
				if (Abbr.equals(""))
				{
					return mainLine;
				}
				else
				{
					return new StringBuffer().append(mainLine)
							.append(", ").append(Abbr).toString();
				}
			}
			else if (Abbr.equals(""))
			{
				if (mainLine.equals(""))
				{
					return this.district;
				}
				else
				{
					return new StringBuffer().append(mainLine)
							.append(", ").append(this.district).toString();
				}
			}
			else
			{
					return new StringBuffer().append(mainLine)
							.append(", ").append(state)
							.append(" ").append(this.district).toString();
			}
		}

		// Other codes put the district first, e.g. "North" and "Paris, 75001" give "North Paris,
		// 75001".
		if (mainLine.equals(""))
		{
			return this.district;
		}
		else if (this.district.equals(""))
		{
			return mainLine;
		}
		else
		{
			return new StringBuffer().append(this.district).append(" ")
					.append(mainLine).toString();
		}
	}

	/**
	 * True when the first argument occurs, ignoring case, inside the second at a spot whose
	 * character equals its first character exactly: ("London", "Greater London") matches at index
	 * 8, ("London", "greater london") does not since 'l' is not 'L'. The first argument must be
	 * non-empty.
	 */
	private static boolean containsPrefixIgnoreCase(final String string, final String prefix)
	{
		final char prefixFirst = string.charAt(0);
		final char[] prefixChars = prefix.toCharArray();
		for (int ix = 0; ix < prefixChars.length; ix++)
		{
			if ((prefixChars[ix] == prefixFirst) && string.regionMatches(true, 0, prefix, ix, string.length()))
			{
				return true;
			}
		}
		return false;
	}

	public final String getStreetLine()
	{
		String returns = "";
		int i = 0;

		// Same last-entry-as-default lookup as the other tables; an empty street always yields "",
		// an empty name yields the street alone.
		for (; (i < CountryCode.ALL.length - 1)
				&& !countryCode.equals(CountryCode.ALL[i].code); i++)
			;

		if (!this.street.equals(""))
		{
			if (name.equals(""))
			{
				returns = this.street;
			}
			else
			{
				// With euFlag 0 the name leads, followed by a space for these five codes ("12 High
				// St") or a comma otherwise; a nonzero euFlag puts the street first ("High St,
				// 12").
				if (CountryCode.ALL[i].euFlag == 0)
				{
					if (countryCode.equals("GB")
							|| countryCode.equals("AU")
							|| countryCode.equals("GI")
							|| countryCode.equals("US")
							|| countryCode.equals("CA"))
					{
						returns = new StringBuffer().append(name).append(
								" ").append(this.street).toString();
					}
					else
					{
						returns = new StringBuffer().append(name).append(
								", ").append(this.street).toString();
					}
				}
				else
				{
					returns = new StringBuffer().append(this.street)
							.append(", ").append(name).toString();
				}
			}
		}

		return returns;
	}

}
