/*
 * Builds SQL text for entity classes by reflection, mapping a class to the table named by its
 * lowercase simple name and its declared fields to columns. Insert and update texts are cached per
 * class, and building either one also caches the class's field array. The value lists are read
 * from that array, so placeholders and values follow one field order. The field named Id is left
 * out of column lists and serves as the key, bound last for updates.
 */
package LansaVia.CODE.MSSQL.DB;

import LansaVia.CODE.Common.Utils.EnumUtil;
import LansaVia.CODE.Common.Utils.ReflUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MsSQLRefUtil
{
	private final ConcurrentHashMap<Class, String> _hmInsQry = new ConcurrentHashMap<Class, String>();	// Instead of a single query this will be object based..
	/**
	 * Filled by the query builders and read by ValuesForInsert and ValuesForUpdate, so a builder
	 * must have run for the class first.
	 */
	private final ConcurrentHashMap<Class, Field[]> _hmClsFields = new ConcurrentHashMap<Class, Field[]>();
	private final ConcurrentHashMap<Class, String> _hmUpdQry = new ConcurrentHashMap<Class, String>();
	
	public String SelectQuery(final Class cls, final Long id) throws Exception
	{
		// A null id still produces the text Id = null.
		return this.SelectQuery(cls, " Id = "+id, null, null, null);
	}
	
	public String SelectQuery(final Class cls, final String where) throws Exception
	{
		return this.SelectQuery(cls, where, null, null, null);
	}
	
	/**
	 * Blank where and order clauses are skipped; limit is added only when above 0, and offset only
	 * when 0 or more. Example: class User, where Age > 3, order Name, limit 10 and offset 0 give
	 * Select * From user Where Age > 3 Order By Name Limit 10 Offset 0.
	 */
	public String SelectQuery(final Class cls,final String where, final String order, final Integer limit, final Integer offset) throws Exception
	{
		StringBuilder sbQry = new StringBuilder();
		
		sbQry.append(" Select * From ").append(cls.getSimpleName().toLowerCase());
		if(where != null && (!where.trim().isEmpty())) sbQry.append(" Where ").append(where);
		if(order != null && (!order.trim().isEmpty())) sbQry.append(" Order By ").append(order);
		if(limit != null && limit > 0) sbQry.append(" Limit ").append(limit);
		if(offset != null && offset >= 0) sbQry.append(" Offset ").append(offset);
		
		return sbQry.toString();
	}
	
	String InsertQuery(Object obj)
	{
		if(!_hmInsQry.containsKey(obj.getClass()))
		{
			String insQry = BuildInsertQuery(obj);
			_hmInsQry.put(obj.getClass(), insQry);
			System.out.println(insQry); 
		}
		return _hmInsQry.get(obj.getClass());
	}
	
	String ReplaceQuery(Object obj)
	{
		if(! _hmInsQry.containsKey(obj.getClass()))
		{
			String insQry = BuildInsertQuery(obj);
			_hmInsQry.put(obj.getClass(), insQry);
		}
		String insQry = _hmInsQry.get(obj.getClass());
		// Derived from the insert text on each call, so both forms share one cache entry; every
		// Insert in the text becomes Replace.
		return insQry.replace("Insert", "Replace");
	}
	
	String UpdateQuery(Object obj)
	{
		if(!_hmUpdQry.containsKey(obj.getClass()))
		{
			String updQry = BuildUpdateQuery(obj);
			_hmUpdQry.put(obj.getClass(), updQry);
		}
		return _hmUpdQry.get(obj.getClass());
	}
	
	/**
	 * Example: class Item with fields Id, Name and Price gives Insert Into item ( Name, Price )
	 * Values (?,? ).
	 */
	private String BuildInsertQuery(Object obj)
	{
		String tableName = obj.getClass().getSimpleName().toLowerCase();
		Field[] arrFlds = obj.getClass().getDeclaredFields();
		
		_hmClsFields.put(obj.getClass(), arrFlds);
		
		// Now build the fld list;
		String fldNames ="";
		String fldValues ="";
		
		
		for(Field fld : arrFlds)
		{
			if((!fld.getName().equals("Id")))
			{
				fldNames = fldNames.isEmpty() ? fld.getName() : fldNames+", "+fld.getName();
				fldValues = fldValues.isEmpty() ? "?" : fldValues+","+"?";
			}
		}
		
		String insQry = new StringBuilder().append("Insert Into ").append(tableName).append(" ( ").append(fldNames).append(" ) ")
				.append(" Values (").append(fldValues).append(" )")
				.toString();
		System.out.println(insQry);
		return insQry;	
	}
	
	/**
	 * Reads the getter of each non-Id field in cached order, so the values line up with the
	 * placeholders of the insert text.
	 */
	ArrayList<Object> ValuesForInsert(Object obj) throws Exception
	{
		ArrayList<Object> arrFldVals = new ArrayList<Object>();
		
		Field[] arrFlds = _hmClsFields.get(obj.getClass());
		for(Field fld : arrFlds)
		{
			if((!fld.getName().equals("Id")))
			{	
				// If the field is an enumeration then store the name of the enum, not the actual value.
				Object value = ReflUtils.InvokeGetter(obj, fld);
				if(fld.getType().isEnum()) value = EnumUtil.Name(value);
				arrFldVals.add(value);
				
			}
		}
		
		return arrFldVals;
	}
	
	/**
	 * Example: the same Item class gives Update item Set Name=?, Price=? Where Id=?.
	 */
	private String BuildUpdateQuery(Object obj)
	{
		String tableName = obj.getClass().getSimpleName().toLowerCase();
		Field[] arrFlds = obj.getClass().getDeclaredFields();
		
		_hmClsFields.put(obj.getClass(), arrFlds);
		
		// Now build the fld list;
		String fldNames ="";
		String fldValues ="";
		
		for(Field fld : arrFlds)
		{
			if((!fld.getName().equals("Id")))
			{
				fldNames = fldNames.isEmpty() ? fld.getName()+"=?" : fldNames+", "+fld.getName()+"=?";
			}
		}
		
		return "Update "+tableName+" Set "+fldNames+" Where Id=?";
	}
	
	/**
	 * Collects the non-Id values in cached field order and appends the Id last to match the
	 * trailing Where Id=?. A null Id throws before anything is bound.
	 */
	ArrayList<Object> ValuesForUpdate(Object obj) throws Exception
	{
		Object objId = null;
		ArrayList<Object> arrFldVals = new ArrayList<Object>();
		Field[] arrFlds = _hmClsFields.get(obj.getClass());
		
		for(Field fld : arrFlds)
		{
			if(fld.getName().equals("Id"))
			{
				objId = ReflUtils.InvokeGetter(obj, fld);
			}
			else
			{
				Object value = ReflUtils.InvokeGetter(obj, fld);
				if(fld.getType().isEnum()) value = EnumUtil.Name(value);
				arrFldVals.add(value);
			}
		}
		if(objId == null) throw new Exception("Found Id: NULL. Can't update object: "+obj.toString());
		arrFldVals.add(objId);
		return arrFldVals;
	}
	
	/**
	 * Looks up Id declared directly on the object's class, not an inherited one, and sets it
	 * through the ReflUtils setter.
	 */
	void SetId(Object obj, Long id) throws Exception
	{
		Field idFld = obj.getClass().getDeclaredField("Id");
		if(idFld == null) return;
		ReflUtils.InvokeSetter(obj, idFld, id);
	}
}
