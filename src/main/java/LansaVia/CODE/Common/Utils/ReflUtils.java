/*
 * Reflection helpers that reach bean properties through public get and set methods named after a
 * declared field, and that turn JDBC result rows into such objects. ToObjects builds each object
 * with its no-argument constructor and fills it through InvokeSetter, so the class needs a setter
 * taking exactly the field's type for each mapped column.
 */
package LansaVia.CODE.Common.Utils;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

public class ReflUtils
{
	public static Field GetField(Class cls, String name) throws NoSuchFieldException
	{
		return cls.getDeclaredField(name);
	}
	
	public static Object InvokeGetter(Object obj, Field fld) throws Exception
	{
		// Capitalized turns a field Name into getName; getMethod finds public methods only,
		// inherited ones included.
		return obj.getClass().getMethod("get" + Capitalized(fld.getName())).invoke(obj);
	}
	
	public static void InvokeSetter(Object obj, Field fld, Object value) throws Exception
	{
		obj.getClass().getMethod("set" + Capitalized(fld.getName()), fld.getType()).invoke(obj, value);
	}
	
	// One new object per row; each column goes into the declared field of its name, matched without regard to case.
	public static <T> ArrayList<T> ToObjects(Class cls, ResultSet rs) throws Exception
	{
		ArrayList<T> arrObjs = new ArrayList<T>();
		ResultSetMetaData rsMtDt = rs.getMetaData();
		Field[] arrFlds = cls.getDeclaredFields();
		while(rs.next())
		{
			T obj = (T)cls.getDeclaredConstructor().newInstance();
			for(int colIdx = 1; colIdx <= rsMtDt.getColumnCount(); colIdx++)
			{
				for(Field fld : arrFlds)
				{
					if(!fld.getName().equalsIgnoreCase(rsMtDt.getColumnLabel(colIdx))) continue;
					Object value;
					if(fld.getType().isEnum())
					{
						String name = rs.getString(colIdx);
						// Enum columns are read as text and matched to a constant by exact name,
						// so an unknown name throws IllegalArgumentException.
						value = name == null ? null : Enum.valueOf((Class)fld.getType(), name);
					}
					else value = rs.getObject(colIdx, fld.getType());
					InvokeSetter(obj, fld, value);
				}
			}
			arrObjs.add(obj);
		}
		return arrObjs;
	}
	
	private static String Capitalized(String name)
	{
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
