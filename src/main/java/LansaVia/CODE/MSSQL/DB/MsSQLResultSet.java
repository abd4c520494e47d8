/*
 * Holds what the JSON form of MsSQLDBManager.Select returns: the rows as a JSON array, plus the
 * limit and offset when they were given and the total count when counting was requested. Any field
 * not set stays null.
 */
package LansaVia.CODE.MSSQL.DB;

import java.util.ArrayList;

import org.json.JSONArray;

public class MsSQLResultSet
{
	private ArrayList<Object> _objRS;
	private JSONArray _jsonRS;
	private Integer _limit;
	private Integer _offset;
	private Integer _count;
	
	public ArrayList<Object> getObjRS() {
		return _objRS;
	}
	public void setObjRS(ArrayList<Object> _objRS) {
		this._objRS = _objRS;
	}
	public JSONArray getJsonRS() {
		return _jsonRS;
	}
	public void setJsonRS(JSONArray _jsonRS) {
		this._jsonRS = _jsonRS;
	}
	public Integer getLimit() {
		return _limit;
	}
	public void setLimit(Integer _limit) {
		this._limit = _limit;
	}
	public Integer getOffset() {
		return _offset;
	}
	public void setOffset(Integer _offset) {
		this._offset = _offset;
	}
	public Integer getCount() {
		return _count;
	}
	public void setCount(Integer _count) {
		this._count = _count;
	}
	
}
