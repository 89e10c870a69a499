package com.sollaza.flighttrack.data.sources;

import java.io.InputStream;

/**
 * @brief Defines an object that parses info from an InputStream.
 *
 */
public interface SourceParser {

	/**
	 * The TripIt parsers return null on failure. Callers cast the result to the type each parser
	 * builds.
	 */
	public Object parse(InputStream in);

}
