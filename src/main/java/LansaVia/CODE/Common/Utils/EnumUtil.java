/*
 * Gives an enum constant's name, or null for a null value.
 */
package LansaVia.CODE.Common.Utils;

public class EnumUtil
{
	public static String Name(Object value)
	{
		return value == null ? null : ((Enum)value).name();
	}
}
