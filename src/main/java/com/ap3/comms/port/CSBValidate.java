/*
 * Package-private static predicates, each returning true only when one byte equals a value in its
 * fixed accepted list. There are two sets of four checks, plain and Ink, and each takes a single
 * byte.
 */
package com.ap3.comms.port;

public class CSBValidate {

	static boolean Is1stASB ( byte dbData )
	{
		// All listed values are below 0x80, so the byte casts leave them unchanged; a literal
		// above 0x7F would need such a cast to ever match a signed byte.
		if ( dbData == ((byte)0x14) || dbData == ((byte)0x5C) || dbData == ((byte)0x3C) || dbData == ((byte)0x1C) || dbData == ((byte)0x10) || dbData == ((byte)0x58) ||
			 dbData == ((byte)0x38) || dbData == ((byte)0x18)|| dbData == ((byte)0x30) || dbData == ((byte)0x34) || dbData == ((byte)0x54) )
			return true;

		return false;
	}

	static boolean Is2stASB ( byte dbData )
	{
		if ( dbData == 0x00 || dbData == 0x20 || dbData == 0x40 || dbData == 0x60 ||
			 dbData == 0x02 || dbData == 0x08 || dbData == 0x04 || dbData == 0x01 )
			return true;

		return false;
	}

	static boolean Is3stASB ( byte dbData )
	{
		// Zero passes this check, Is2stASB and Is4stASB, but not Is1stASB.
		if ( dbData == 0x00 || dbData == 0x03 || dbData == 0x0C || dbData == 0x0F )
			return true;

		return false;
	}

	static boolean Is4stASB ( byte dbData )
	{
		if ( dbData == 0x0F || dbData == 0x4F || dbData == 0x00 )
			return true;

		return false;
	}
	
	static boolean Is1stInkASB( byte dbData )
	{
		// Only one value passes here, unlike the eleven accepted by Is1stASB.
		if ( dbData == 0x35 )
			return true;

		return false;
	}

	static boolean Is2stInkASB( byte dbData )
	{
		if ( dbData == 0x40 || dbData == 0x41 ||
			 dbData == 0x42 ||
			 dbData == 0x44 || dbData == 0x48 || dbData == 0x4C || 
			 dbData == 0x60 )
			return true;

		return false;
	}

	static boolean Is3stInkASB( byte dbData )
	{

		// These three values are a subset of those accepted by Is2stInkASB.
		if ( dbData == 0x40 || dbData == 0x41 || dbData == 0x42 )
			return true;
		return false;
	}

	static boolean Is4stInkASB( byte dbData )
	{
		if ( dbData == 0x00 )
			return true;
		return false;
	}
}
