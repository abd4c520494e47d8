/*
 * Runs SQL against a SQL Server database through a connection pool, maps rows onto objects or
 * JSON, and writes objects back by reflection. The constructor builds the pool from its settings.
 * Each operation that reaches the database borrows a connection through GetConnection, which
 * rebuilds the pool and retries on driver errors, and then hands its statement, result set and
 * connection to CloseDBConnection. Query text for objects comes from the shared MsSQLRefUtil,
 * whose per-class caches tie each object's field values to its placeholders. Update and the array
 * form of Execute turn off auto-commit to group their statements in one transaction, and restore
 * it afterwards.
 */
package LansaVia.CODE.MSSQL.DB;

import LansaVia.CODE.Common.Utils.ReflUtils;

import com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSQLDBManager
{
	/**
	 * Rebuilt by InitConnPool at construction and again on each failed attempt in GetConnection.
	 */
	private ConnectionPoolManager _connPoolMgr;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final String _dbServer;
	private final String _dbInstance;
	private final String _dbName;

	private final String _dbUser;
	private final String _dbPasswd;
	private final Integer _portNo;
	/**
	 * Pool size handed to ConnectionPoolManager; it is unboxed there, so it must not be null.
	 */
	private final Integer _noOfConn;
	/**
	 * A value of -1 means retry without limit; any other value caps the attempts in GetConnection.
	 */
	private final Integer _retryLimit;
	private final MsSQLRefUtil _myQuery;
	
	
	public MsSQLDBManager(String dbserver,String dbInstance, Integer dbport, String dbname, String dbuser, String dbpasswd, Integer dbnoofconn, Integer retrylimit)
	{
		_dbServer = dbserver;
		_dbInstance=dbInstance;
		_portNo = dbport;
		_dbName = dbname;
		_dbUser = dbuser;
		_dbPasswd = dbpasswd;
		_noOfConn = dbnoofconn;
		// One query builder per manager, so its per-class caches are shared by every call on this
		// instance.
		_myQuery = new MsSQLRefUtil();
		_retryLimit = retrylimit;
		// Called last so that every setting it reads has already been assigned.
		InitConnPool();
	}
	
	/**
	 * Creates a fresh driver data source from the stored settings and wraps it in a new pool
	 * manager, replacing the reference to any previous one.
	 */
	private void InitConnPool()
	{
		SQLServerConnectionPoolDataSource msDS = new SQLServerConnectionPoolDataSource();
		msDS.setServerName(_dbServer);
		msDS.setInstanceName(_dbInstance);
		msDS.setPortNumber(_portNo);
		msDS.setDatabaseName(_dbName);
		msDS.setUser(_dbUser);
		msDS.setPassword(_dbPasswd);
		
		_connPoolMgr = new ConnectionPoolManager(msDS, _noOfConn.intValue());
	}
	
	/**
	 * Borrows a pooled connection, rebuilding the pool after each SQLServerException and trying
	 * again. Example with a limit of 3: attempts 0, 1 and 2 fail, the loop ends and the last
	 * exception is thrown. Other exception types leave at once without a retry. With a limit of 0
	 * the loop never runs and null is returned.
	 */
	public Connection GetConnection() throws Exception
	{
		Exception ex = null;
		Connection conn = null;
		
		int tryCnt = 0;
		while(_retryLimit == -1 || tryCnt < _retryLimit)
		{
			try
			{
				conn = _connPoolMgr.getConnection();
				// Clears the error left by earlier failed attempts so that a later success is not
				// reported as a failure.
				ex = null;
				break;
			}
			catch(SQLServerException sqlEx)
			{
				ex =  sqlEx;
				logger.warn("Got SQLServerException for Try: "+tryCnt+" . Reconnecting...");
				InitConnPool();
				tryCnt++;
			}
		}
		
		if(ex != null) throw ex;
		return conn;
	}
	
	/**
	 * Closes each given resource in its own try, so a failure on one still lets the others close;
	 * null arguments are skipped and failures are only logged.
	 */
	public void CloseDBConnection(Statement st, ResultSet rs, Connection dbconn)
	{
		try
		{
			if (st != null) st.close();
		}
		catch (Exception e) { logger.warn("Could not close the statement", e); }
		try
		{
			if (rs != null) rs.close();
		}
		catch (Exception e) { logger.warn("Could not close the result set", e); }
		try
		{
			if (dbconn != null)	dbconn.close();
		}
		catch (Exception e) { logger.warn("Could not close the connection", e); }
	}
	
	
	/**
	 * Runs the queries in order inside one transaction. Either all of them are committed, or on
	 * the first failure all are rolled back and the error is rethrown. An empty array commits
	 * nothing.
	 */
	public void Execute(final String[] queries) throws Exception
	{
		Connection dbConn = null;
		Statement st = null;
		ResultSet rs = null;
		
		try
		{
			dbConn =GetConnection();
			dbConn.setAutoCommit(false);
			for(String query: queries)
			{
				logger.debug(query);
				// Only the last statement reaches CloseDBConnection, so each earlier one is closed
				// here before it is replaced.
				if(st != null) st.close();
				st = dbConn.createStatement();
				st.execute(query);
			}
			dbConn.commit();
		}
		catch (Exception ex)
		{
			if(dbConn!=null) dbConn.rollback();
			throw ex;
		}
		finally
		{
			// Restores auto-commit on success and on failure alike, before the connection is
			// closed.
			if(dbConn!=null) dbConn.setAutoCommit(true);
			CloseDBConnection(st, rs, dbConn);
		}
	}
	
	/**
	 * Runs one statement under the connection's default auto-commit; errors are rethrown after the
	 * resources are closed.
	 */
	public void Execute(final String query) throws Exception
	{
		Connection dbConn = null;
		Statement st = null;
		ResultSet rs = null;
		
		try
		{
			logger.debug(query);
			dbConn =GetConnection();
			st = dbConn.createStatement();
			st.execute(query);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(st, rs, dbConn);
		}
	}
	
	/**
	 * Loads the row whose Id equals the given value from the table named by the class's lowercase
	 * simple name, and maps it with ReflUtils. Returns the first mapped object, or null when no
	 * row matches.
	 */
	public <T> T Find(final Class cls,final Long id) throws Exception
	{
		T newT = null;
		
		Connection dbConn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try
		{
			String qry = _myQuery.SelectQuery(cls, id);
			logger.debug(qry);
			dbConn =GetConnection();
			st = dbConn.prepareStatement(qry);
			rs = st.executeQuery();
			ArrayList<T> arrObjs = ReflUtils.<T>ToObjects(cls, rs);
			if(arrObjs.size() > 0) newT = arrObjs.get(0);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(st, rs, dbConn);
		}
		return newT;
	}
	
	/**
	 * Returns null for no match and the object for exactly one; throws when the where clause
	 * matches two or more rows.
	 */
	public <T> T Find(final Class cls,final String where) throws Exception
	{
		ArrayList<T> arrObjs = Select(cls, where, null, null, null);
		if(arrObjs == null || arrObjs.isEmpty()) return null;
		if(arrObjs.size()== 1) return arrObjs.get(0);
		throw new Exception("Found many entities while expecting only one...");
	}
	
	/**
	 * Builds the query from the clauses through MsSQLRefUtil, which skips blank ones, then runs it
	 * through the query form of Select.
	 */
	public <T> ArrayList<T> Select(final Class cls,final String where, final String order, final Integer limit, final Integer offset) throws Exception
	{
		try
		{ 
			String qry = _myQuery.SelectQuery(cls, where, order, limit, offset);
			return Select(cls, qry);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
		}
	}
	
	public <T> ArrayList<T> Select(final Class cls,final String query) throws Exception
	{
		ArrayList<T> arrObjs = null;
		
		Connection dbConn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try
		{
			logger.debug(query);
			dbConn =GetConnection();
			st = dbConn.prepareStatement(query);
			rs = st.executeQuery();
			arrObjs = ReflUtils.<T>ToObjects(cls, rs);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(st, rs, dbConn);
		}
		return arrObjs;
	}
	
	/**
	 * Runs a raw query and returns its rows as JSON, with an optional total count. When count is
	 * true, a count query derived from the text runs first on the same connection. Its statement
	 * and result set are closed before the page query reuses those variables. count is unboxed, so
	 * it must not be null. Limit and offset are appended as text, and are recorded in the result
	 * only when given.
	 */
	public MsSQLResultSet Select(final String query, final Integer limit, final Integer offset, Boolean count) throws Exception
	{
		MsSQLResultSet myRs = new MsSQLResultSet();
		Connection dbConn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try
		{
			dbConn =GetConnection();
			if(count)
			{
				//TODO: Needs a stable code here.
				String cntQry = CountQuery(query);
				logger.debug(cntQry);
				st = dbConn.prepareStatement(cntQry);
				rs = st.executeQuery();
				// Keeps the first column of the last row; a plain count query yields one row.
				while (rs.next()) {myRs.setCount(rs.getInt(1));}
				// Passing a null connection keeps it open for the page query below.
				CloseDBConnection(st, rs, null);
			}
			
			String qry = query;
			if(limit != null) {qry = qry+" Limit "+limit; myRs.setLimit(limit);}
			if(offset != null) {qry = qry+" Offset "+offset; myRs.setOffset(offset);}
			
			logger.debug(qry);
			st = dbConn.prepareStatement(qry);
			rs = st.executeQuery();
			ResultSetMetaData rsMtDt = rs.getMetaData();
			
			// Each row becomes a JSON object keyed by "table.column".
			JSONArray arrObjs = new JSONArray();
			while (rs.next ())
			{
				JSONObject obj = new JSONObject();
				for (int i = 0; i < rsMtDt.getColumnCount(); i++)
				{
					int colIdx = i+1;
					// Key example: column label name from table customer gives customer.name. Two
					// columns with the same table and label share a key, and the later value
					// replaces the earlier one.
					String key = rsMtDt.getTableName(colIdx)+"."+rs.getMetaData().getColumnLabel(colIdx);
					// SQL NULL becomes an empty string, so null and empty values look the same in
					// the JSON.
					String value = rs.getString(colIdx) == null ? "" : rs.getString(colIdx);
					obj.put(key, value);
				}
				arrObjs.put(obj);
			}
			myRs.setJsonRS(arrObjs);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(st, rs, dbConn);
		}
		return myRs;
	}
	
	/**
	 * Same as the full form with no limit, no offset and no count.
	 */
	public MsSQLResultSet Select(final String query) throws Exception
	{
		return Select(query, null, null, false);
	}
	
	/**
	 * Turns a query into a count query by replacing its select list with count(1). Keyword case is
	 * first unified to Select and From. The select list is then taken from just after the first
	 * lowercase t, which is the end of Select only when the query starts with that keyword.
	 * Example: SELECT a, b FROM x becomes Select a, b From x. The text from index 6 up to From is
	 * a, b with its surrounding spaces, and the result is Select count(1)From x.
	 */
	private String CountQuery(String query) throws Exception
	{
		String cntQry = query;
		cntQry = cntQry.replace("SELECT", "Select");
		cntQry = cntQry.replace("from", "From");
		cntQry = cntQry.replace("FROM", "From");

		String selectstr = cntQry.substring(cntQry.indexOf('t') + 1 , cntQry.indexOf("From"));
		// String.replace swaps every occurrence of the select-list text, not only the first.
		cntQry = cntQry.trim().replace(selectstr, " count(1)");

		return cntQry;
	}

	/**
	 * Inserts one object on its own connection with default auto-commit, and writes the generated
	 * key into its Id.
	 */
	public void Insert(Object object) throws Exception
	{
		Connection dbConn = null;
		
		try
		{
			dbConn =GetConnection();
			DoInsert(dbConn, object);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(null, null, dbConn);
		}
	}
	
	/**
	 * Same as Insert, but runs the Replace form of the cached insert text.
	 */
	public void Replace(Object object) throws Exception
	{
		Connection dbConn = null;
		
		try
		{
			dbConn =GetConnection();
			DoReplace(dbConn, object);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(null, null, dbConn);
		}
	}

	/**
	 * Binds the insert values into the Replace text and writes any generated key into the object's
	 * Id. The connection stays open for the caller.
	 */
	private void DoReplace(Connection dbConn, Object object) throws Exception
	{
		String qry = _myQuery.ReplaceQuery(object);
		// Must follow ReplaceQuery, which fills the field cache that ValuesForInsert reads.
		ArrayList<Object> arrFldVals = _myQuery.ValuesForInsert(object);
		logger.debug(qry+"\r\n"+arrFldVals.toString());
		PreparedStatement st = dbConn.prepareStatement(qry, Statement.RETURN_GENERATED_KEYS);
		ResultSet rs = null;
		try
		{
			for(int cnt =0; cnt< arrFldVals.size();cnt++)
			{
				// JDBC parameters start at 1, so value cnt goes to placeholder cnt+1.
				st.setObject((cnt+1) , arrFldVals.get(cnt));	
			}
			st.execute();
			rs = st.getGeneratedKeys();
			while (rs.next ())
			{
				Field fldId = ReflUtils.GetField(object.getClass(), "Id");
				if(fldId !=null) ReflUtils.InvokeSetter(object, fldId, rs.getLong(1));
			}
		}
		finally
		{
			CloseDBConnection(st, rs, null);
		}
	}
	
	/**
	 * Inserts one object on the caller's connection, so it joins any transaction the caller has
	 * open; only the statement and result set are closed here.
	 */
	private void DoInsert(Connection dbConn, Object object) throws Exception
	{
		String qry = _myQuery.InsertQuery(object);
		// InsertQuery must run first, because it fills the cached field array whose order both the
		// placeholders and these values follow.
		ArrayList<Object> arrFldVals = _myQuery.ValuesForInsert(object);
		logger.debug(qry+"\r\n"+arrFldVals.toString());
		PreparedStatement st = dbConn.prepareStatement(qry, Statement.RETURN_GENERATED_KEYS);
		ResultSet rs = null;
		try
		{
			for(int cnt =0; cnt< arrFldVals.size();cnt++)
			{
				st.setObject((cnt+1) , arrFldVals.get(cnt));	
			}
			st.execute();
			rs = st.getGeneratedKeys();
			// A single-row insert returns at most one key, which is stored as a Long through the
			// Id setter.
			while (rs.next ())
			{
				Field fldId = null;
				try
				{
					fldId = ReflUtils.GetField(object.getClass(), "Id");
				}
				catch(NoSuchFieldException nex)
				{
					// Objects without an Id field are inserted without key write-back.
					fldId = null;
				}
				if(fldId !=null) ReflUtils.InvokeSetter(object, fldId, rs.getLong(1));
			}
		}
		finally
		{
			CloseDBConnection(st, rs, null);
		}
	}
	
	/**
	 * Updates one row by Id on the caller's connection. The values list ends with the Id, matching
	 * the final Where Id=? placeholder.
	 */
	private void DoUpdate(Connection dbConn, Object object) throws Exception
	{
		String qry = _myQuery.UpdateQuery(object);
		logger.debug(qry);
		PreparedStatement st = dbConn.prepareStatement(qry);
		try
		{
			ArrayList<Object> arrFldVals = _myQuery.ValuesForUpdate(object);
			for(int cnt =0; cnt< arrFldVals.size();cnt++)
			{
				if(arrFldVals.get(cnt) == null)
					st.setNull((cnt+1), Types.NULL);
				else
					st.setObject((cnt+1) , arrFldVals.get(cnt));
			}
			st.executeUpdate();
		}
		finally
		{
			CloseDBConnection(st, null, null);
		}
	}
	
	/**
	 * Saves the objects in one transaction. An object with a null Id is inserted and receives its
	 * generated key, an object with an Id is updated by that Id, and null entries are skipped. The
	 * Id getter's result is cast to Long, so each non-null object needs a Long Id field.
	 */
	public void Update(Object... objects) throws Exception
	{
		Connection dbConn = null;
		Statement st = null;
		ResultSet rs = null;
		// Tracks the inserts made in this call so that their keys can be cleared if the
		// transaction fails.
		ArrayList<Object> arrInserted = new ArrayList<Object>();
		try
		{
			dbConn = GetConnection();
			dbConn.setAutoCommit(false);
			for(Object object : objects)
			{
				if(object != null)
				{
					Long id = (Long)ReflUtils.InvokeGetter(object, ReflUtils.GetField(object.getClass(), "Id"));
					if(id ==null)
					{
						//This is Insert
						arrInserted.add(object);
						DoInsert(dbConn, object);
					}
					else
					{
						//This is Update
						DoUpdate(dbConn, object);
					}
				}
			}
		}
		catch (Exception ex)
		{
			if(dbConn != null) dbConn.rollback();
			// The rolled back rows are gone: their keys must not stay in the objects.
			for(Object object : arrInserted) ReflUtils.InvokeSetter(object, ReflUtils.GetField(object.getClass(), "Id"), null);
			throw ex;
		}
		finally
		{
			if(dbConn != null)
			{	
				dbConn.commit();
				dbConn.setAutoCommit(true);
			}
			CloseDBConnection(st, rs, dbConn);
		}
	}
	
	/**
	 * Passes a trailing null, which the varargs loop skips, so a single object is saved through
	 * the transactional path.
	 */
	public void Update(Object object) throws Exception
	{
		Update(object, null);
	}
	
	/**
	 * Deletes one row by Id from the table named by the lowercase simple class name; a null id
	 * returns before any connection is taken.
	 */
	public void Delete(Class objcls, Long id) throws Exception
	{
		Connection dbConn = null;
		Statement st = null;
		ResultSet rs = null;
		try
		{
			if(id == null) return;
			String delQry ="Delete From "+objcls.getSimpleName().toLowerCase()+" Where Id="+id;
			logger.debug(delQry);
			dbConn =GetConnection();
			st = dbConn.createStatement();
			st.execute(delQry);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(st, rs, dbConn);
		}
	}
	
	/**
	 * Deletes every row whose Id is in the list. Example: the list [3, 7, 9] becomes 3,7,9, giving
	 * Delete From item Where Id IN ( 3,7,9 ) for class Item. A null or empty list returns without
	 * connecting.
	 */
	public void Delete(Class objcls, ArrayList<Integer> arrids) throws Exception
	{
		Connection dbConn = null;
		Statement st = null;
		ResultSet rs = null;
		try
		{
			if(arrids == null || arrids.isEmpty()) return;
			String ids = arrids.toString().replace("[", "").replace("]", "").replace(", ", ",");
			String delQry ="Delete From "+objcls.getSimpleName().toLowerCase()+" Where Id IN ( "+ids+" )";
			dbConn =GetConnection();
			st = dbConn.createStatement();
			st.execute(delQry);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			CloseDBConnection(st, rs, dbConn);
		}
	}
}
