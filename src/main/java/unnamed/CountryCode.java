package unnamed;

/**
 * Some entries of ISO-3166-1 country codes, each with a flag.
 */

public final class CountryCode {

	public String code;

	public int euFlag;

	private CountryCode(String code, int euFlag) {
		this.code = code;
		this.euFlag = euFlag;
	}

	/**
	 * The last entry has a null code and marks the end of the table, so loops over it should stop
	 * there.
	 */
	public static final CountryCode ALL[] = new CountryCode[] {
			new CountryCode("AD", 1), // ANDORRA
			new CountryCode("AT", 1), // AUSTRIA
			new CountryCode("BE", 1), // BELGIUM
			new CountryCode("CA", 0), // CANADA
			new CountryCode("GB", 0), // UNITED KINGDOM
			new CountryCode("CZ", 1), // CZECH REPUBLIC
			new CountryCode("DK", 1), // DENMARK
			new CountryCode("FI", 1), // FINLAND
			new CountryCode("FR", 0), // FRANCE
			new CountryCode("DE", 1), // GERMANY
			new CountryCode("GI", 0), // GIBRALTAR
			new CountryCode("GR", 1), // GREECE
			new CountryCode("IE", 0), // IRELAND
			new CountryCode("IT", 1), // ITALY
			new CountryCode("LI", 1), // LIECHTENSTEIN
			new CountryCode("LU", 0), // LUXEMBOURG
			new CountryCode("MC", 0), // MONACO
			new CountryCode("NL", 1), // NETHERLANDS
			new CountryCode("NO", 1), // NORWAY
			new CountryCode("PT", 1), // PORTUGAL
			new CountryCode("PR", 0), // PUERTO RICO
			new CountryCode("SM", 1), // SAN MARINO
			new CountryCode("SK", 1), // SLOVAKIA
			new CountryCode("ZA", 0), // SOUTH AFRICA
			new CountryCode("ES", 0), // SPAIN
			new CountryCode("SE", 1), // SWEDEN
			new CountryCode("CH", 1), // SWITZERLAND
			new CountryCode("US", 0), // USA
			new CountryCode("VA", 1), // VATICAN CITY
			new CountryCode("AU", 0), // AUSTRALIA
			new CountryCode("HU", 1), // HUNGARY
			new CountryCode("PL", 1), // POLAND
			new CountryCode(null, 0) // fake last country
	};

}
