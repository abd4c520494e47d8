/*
 * Hands out JDBC connections from reused PooledConnections, with a fair semaphore capping how many
 * are out at once. getConnection takes a permit, reuses a free PooledConnection or opens one and
 * registers this listener on it, and records it in _out; the close and error events then push it
 * back on _free or close it, releasing the permit either way. _free and _out are guarded by the
 * instance lock.
 */
package LansaVia.CODE.MSSQL.DB;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

// A small pool over the data source's PooledConnections: at most maxConnections out at once.
public class ConnectionPoolManager implements ConnectionEventListener
{
	private final ConnectionPoolDataSource _dataSource;
	private final Semaphore _permits;
	private final ArrayDeque<PooledConnection> _free = new ArrayDeque<PooledConnection>();
	private final HashSet<PooledConnection> _out = new HashSet<PooledConnection>();
	
	public ConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections)
	{
		_dataSource = dataSource;
		_permits = new Semaphore(maxConnections, true);
	}
	
	public Connection getConnection() throws SQLException
	{
		_permits.acquireUninterruptibly();
		PooledConnection pooled = null;
		try
		{
			synchronized(this)
			{
				pooled = _free.poll();
			}
			if(pooled == null)
			{
				pooled = _dataSource.getPooledConnection();
				pooled.addConnectionEventListener(this);
			}
			Connection conn = pooled.getConnection();
			synchronized(this)
			{
				_out.add(pooled);
			}
			return conn;
		}
		catch(SQLException ex)
		{
			_permits.release();
			// On failure the permit is returned and the PooledConnection is closed instead of
			// going back to _free.
			if(pooled != null) pooled.close();
			throw ex;
		}
	}
	
	// A connection that its caller closes goes back to the pool.
	public void connectionClosed(ConnectionEvent event)
	{
		PooledConnection pooled = (PooledConnection)event.getSource();
		synchronized(this)
		{
			// Events for connections not recorded as out are ignored, so a repeated close event
			// cannot release a permit twice.
			if(!_out.remove(pooled)) return;
			_free.push(pooled);
		}
		_permits.release();
	}
	
	// One that signals an error is dropped.
	public void connectionErrorOccurred(ConnectionEvent event)
	{
		PooledConnection pooled = (PooledConnection)event.getSource();
		synchronized(this)
		{
			if(!_out.remove(pooled)) return;
		}
		try
		{
			pooled.close();
		}
		catch(SQLException ex) {}
		_permits.release();
	}
}
