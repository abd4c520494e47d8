/*
 * Keeps one shared manager for the process: InitDBManager builds it on the first call and ignores
 * later calls, and This returns it, or null before initialisation.
 */
package LansaVia.CODE.MSSQL.DB;

public class MsSQLOneDBManager extends MsSQLDBManager
{
	private static MsSQLOneDBManager _this;
	public MsSQLOneDBManager(String dbserver, String dbinstance ,Integer dbport, String dbname, String dbuser, String dbpasswd, Integer dbnoofconn, Integer retrylimit)
	{
		super(dbserver, dbinstance ,dbport, dbname, dbuser, dbpasswd, dbnoofconn, retrylimit);
	}
	
	public static MsSQLOneDBManager This()
	{
		return _this;
	}
	
	public static void InitDBManager(String dbserver, String dbinstance, int dbport, String dbname, String dbuser, String dbpasswd, int dbnoofconn, int retrylimit) throws Exception
	{
		if(_this != null) return;
		_this = new MsSQLOneDBManager(dbserver, dbinstance, dbport, dbname, dbuser, dbpasswd, dbnoofconn, retrylimit);
	}
}
