/*
 * A stand-in for SQL Server, for the library's tests and for trying the library by hand; it is not SQL Server.
 * A small TCP server that answers the part of the TDS 7.4 wire protocol that Microsoft's JDBC driver sends
 * for this library's calls, and hands every SQL text to an in-memory H2 database in MySQL mode, one H2
 * connection per client connection, the database named after the login's database.
 * By hand: SqlServerStandIn [port] (1433 without one).
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

public class SqlServerStandIn
{
	private static final String KEYS_QUERY = " select SCOPE_IDENTITY() AS GENERATED_KEYS";
	private static final byte[] COLLATION = { 9, 4, (byte)0xD0, 0, 0x34 };
	private final ServerSocket _server;
	
	public SqlServerStandIn(int port) throws IOException
	{
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Daemon(() -> {
			try
			{
				while(true) Daemon(new Session(_server.accept()));
			}
			catch(IOException ex) {}
		});
	}
	
	public int getPort()
	{
		return _server.getLocalPort();
	}
	
	public static void main(String[] args) throws Exception
	{
		SqlServerStandIn standIn = new SqlServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
		System.out.println("SQL Server stand-in on port " + standIn.getPort());
		Thread.currentThread().join();
	}
	
	private static void Daemon(Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}
	
	private static class Session implements Runnable
	{
		private final Socket _socket;
		private final ByteArrayOutputStream _reply = new ByteArrayOutputStream();
		private ByteBuffer _req;
		private Connection _h2;
		
		Session(Socket socket)
		{
			_socket = socket;
		}
		
		public void run()
		{
			try(Socket socket = _socket)
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				byte[] head = new byte[8];
				while(true)
				{
					ByteArrayOutputStream msg = new ByteArrayOutputStream();
					int status = -1;
					do
					{
						in.readFully(head);
						if(status < 0) status = head[1];
						byte[] body = new byte[((head[2] & 0xFF) << 8 | (head[3] & 0xFF)) - 8];
						in.readFully(body);
						msg.write(body);
					}
					while((head[1] & 1) == 0);
					_req = ByteBuffer.wrap(msg.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
					_reply.reset();
					Handle(head[0], status);
					Send(out);
				}
			}
			catch(Exception ex) {}
			finally
			{
				try
				{
					if(_h2 != null) _h2.close();
				}
				catch(SQLException ex) {}
			}
		}
		
		private void Handle(int type, int status) throws Exception
		{
			if(type == 0x12)
			{
				// Pre-login: VERSION 15.0.2000, ENCRYPTION not supported.
				Bytes(0, 0, 11, 0, 6, 1, 0, 17, 0, 1, 0xFF, 15, 0, 7, 0xD0, 0, 0, 2);
				return;
			}
			if(type == 0x10)
			{
				Login();
				return;
			}
			try
			{
				if((status & 0x18) != 0)
				{
					// A pooled connection handed out again: reset the session.
					_h2.rollback();
					// SQL Server's reset also drops temporary tables and restores session
					// settings; here only the open transaction and auto-commit are reset.
					_h2.setAutoCommit(true);
				}
				if(type == 0x01) Batch();
				else if(type == 0x03) Rpc();
				else Done(0xFD, 0, 0, 0);
			}
			catch(SQLException ex)
			{
				_reply.reset();
				String msg = String.valueOf(ex.getMessage());
				Bytes(0xAA);
				Num(28 + 2 * msg.length(), 2);
				// The error number sent is H2's own error code rather than a SQL Server error
				// number, and the severity is always 16.
				Num(ex.getErrorCode(), 4);
				Bytes(1, 16);
				Num(msg.length(), 2);
				Text(msg);
				BVar("StandIn");
				BVar("");
				Num(1, 4);
				Done(0xFD, 2, 0, 0);
			}
		}
		
		/**
		 * Unlike SQL Server, the login's user name and password are never checked; any login
		 * succeeds and opens an H2 database named after the requested database.
		 */
		private void Login() throws SQLException
		{
			String db = ReadText(_req.getShort(68) & 0xFFFF, _req.getShort(70) & 0xFFFF);
			_h2 = DriverManager.getConnection("jdbc:h2:mem:" + db + ";MODE=MySQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
			Bytes(0xE3, 8, 0, 7, 5);
			_reply.writeBytes(COLLATION);
			Bytes(0);
			Bytes(0xAD, 24, 0, 1, 0x74, 0, 0, 4);
			BVar("StandIn");
			Bytes(15, 0, 0, 0);
			Done(0xFD, 0, 0, 0);
		}
		
		private void Batch() throws SQLException
		{
			int start = _req.getInt(0);
			String sql = ReadText(start, (_req.limit() - start) / 2).trim();
			// Only these exact texts are treated as transaction commands; any other batch goes to
			// H2 in MySQL mode, so T-SQL that H2 rejects fails here though SQL Server would run
			// it.
			switch(sql)
			{
				case "set implicit_transactions on": _h2.setAutoCommit(false); break;
				case "IF @@TRANCOUNT > 0 COMMIT TRAN": _h2.commit(); break;
				case "IF @@TRANCOUNT > 0 ROLLBACK TRAN": _h2.rollback(); break;
				case "set implicit_transactions off IF @@TRANCOUNT > 0 COMMIT TRAN": _h2.setAutoCommit(true); break;
				default:
					try(Statement st = _h2.createStatement())
					{
						Results(st, st.execute(sql), 0xFD, 0);
					}
					return;
			}
			Done(0xFD, 0, 0, 0);
		}
		
		// sp_executesql: the statement, the parameter definitions, then the values in order.
		private void Rpc() throws SQLException
		{
			// The procedure id and option flags are skipped unread, so every RPC runs as
			// sp_executesql, whereas SQL Server runs the procedure the request names.
			_req.position(_req.getInt(0) + 6);
			ArrayList<Object> values = new ArrayList<Object>();
			while(_req.hasRemaining())
			{
				int nameLength = _req.get() & 0xFF;
				_req.position(_req.position() + 2 * nameLength + 1);
				values.add(ReadValue());
			}
			String sql = (String)values.get(0);
			boolean keys = sql.endsWith(KEYS_QUERY);
			if(keys) sql = sql.substring(0, sql.length() - KEYS_QUERY.length());
			try(PreparedStatement st = _h2.prepareStatement(sql.replaceAll("@P\\d+", "?"), keys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS))
			{
				for(int i = 2; i < values.size(); i++) st.setObject(i - 1, values.get(i));
				Results(st, st.execute(), 0xFF, 1);
				if(keys)
				{
					ResultSet rs = st.getGeneratedKeys();
					Bytes(0x81, 1, 0);
					Column("GENERATED_KEYS", 'L');
					Bytes(0xD1);
					if(rs.next()) Value(rs, 1, 'L');
					else Bytes(0);
					Done(0xFF, 0x11, 0xC1, 1);
				}
			}
			Bytes(0x79, 0, 0, 0, 0);
			Done(0xFE, 0, 0, 0);
		}
		
		private Object ReadValue()
		{
			int type = _req.get() & 0xFF;
			if(type == 0xE7 || type == 0xA5)
			{
				// NVARCHAR (max length, collation) or the BIGVARBINARY NULL of setNull.
				_req.position(_req.position() + (type == 0xE7 ? 7 : 2));
				int len = _req.getShort() & 0xFFFF;
				if(len == 0xFFFF) return null;
				Object text = ReadText(_req.position(), len / 2);
				_req.position(_req.position() + len);
				return text;
			}
			_req.get();
			int len = _req.get();
			if(len == 0) return null;
			if(type == 0x68) return _req.get() != 0;
			if(type == 0x6D) return _req.getDouble();
			return len == 8 ? (Object)_req.getLong() : (Object)_req.getInt();
		}
		
		private void Results(Statement st, boolean isRs, int token, int more) throws SQLException
		{
			if(!isRs)
			{
				Done(token, 0x10 | more, 0xC3, st.getUpdateCount());
				return;
			}
			ResultSet rs = st.getResultSet();
			ResultSetMetaData rsMtDt = rs.getMetaData();
			int cols = rsMtDt.getColumnCount();
			char[] kinds = new char[cols + 1];
			Bytes(0x81);
			Num(cols, 2);
			for(int col = 1; col <= cols; col++)
			{
				switch(rsMtDt.getColumnType(col))
				{
					case Types.BIGINT: kinds[col] = 'L'; break;
					case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: kinds[col] = 'I'; break;
					case Types.BOOLEAN: case Types.BIT: kinds[col] = 'B'; break;
					case Types.DOUBLE: case Types.FLOAT: case Types.REAL: kinds[col] = 'D'; break;
					default: kinds[col] = 'S';
				}
				Column(rsMtDt.getColumnLabel(col), kinds[col]);
			}
			long rows = 0;
			for(; rs.next(); rows++)
			{
				Bytes(0xD1);
				for(int col = 1; col <= cols; col++) Value(rs, col, kinds[col]);
			}
			Done(token, 0x10 | more, 0xC1, rows);
		}
		
		private void Column(String name, char kind)
		{
			Bytes(0, 0, 0, 0, 1, 0);
			switch(kind)
			{
				case 'L': Bytes(0x26, 8); break;
				case 'I': Bytes(0x26, 4); break;
				case 'B': Bytes(0x68, 1); break;
				case 'D': Bytes(0x6D, 8); break;
				default: Bytes(0xE7, 0x40, 0x1F); _reply.writeBytes(COLLATION);
			}
			BVar(name);
		}
		
		private void Value(ResultSet rs, int col, char kind) throws SQLException
		{
			String text = rs.getString(col);
			if(text == null)
			{
				Num(kind == 'S' ? 0xFFFF : 0, kind == 'S' ? 2 : 1);
				return;
			}
			switch(kind)
			{
				case 'L': Bytes(8); Num(rs.getLong(col), 8); break;
				case 'I': Bytes(4); Num(rs.getInt(col), 4); break;
				case 'B': Bytes(1, rs.getBoolean(col) ? 1 : 0); break;
				case 'D': Bytes(8); Num(Double.doubleToLongBits(rs.getDouble(col)), 8); break;
				default: Num(2 * text.length(), 2); Text(text);
			}
		}
		
		// The current command: 0xC1 for a SELECT, 0xC3 for a statement whose count is an update count.
		private void Done(int token, int status, int command, long count)
		{
			Bytes(token);
			Num(status, 2);
			Num(command, 2);
			Num(count, 8);
		}
		
		private void Bytes(int... values)
		{
			for(int value : values) _reply.write(value);
		}
		
		private void Num(long value, int size)
		{
			for(int i = 0; i < size; i++) _reply.write((int)(value >> 8 * i));
		}
		
		private void Text(String text)
		{
			_reply.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
		}
		
		private void BVar(String text)
		{
			Bytes(text.length());
			Text(text);
		}
		
		private String ReadText(int offset, int chars)
		{
			return new String(_req.array(), offset, 2 * chars, StandardCharsets.UTF_16LE);
		}
		
		// Replies go out in packets of at most 4096 bytes, the last with status 0x01.
		private void Send(OutputStream out) throws IOException
		{
			byte[] data = _reply.toByteArray();
			int pos = 0;
			for(int id = 1; pos < data.length || id == 1; id++)
			{
				int len = Math.min(4088, data.length - pos);
				out.write(new byte[] { 4, (byte)(pos + len == data.length ? 1 : 0), (byte)((len + 8) >> 8), (byte)(len + 8), 0, 0, (byte)id, 0 });
				out.write(data, pos, len);
				pos += len;
			}
			out.flush();
		}
	}
}
