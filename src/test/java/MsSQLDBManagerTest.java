/*
 * JUnit 4 tests that start SqlServerStandIn on a free local port, point the MsSQLOneDBManager
 * singleton at it and check each MsSQLDBManager operation by its results. The person and tag
 * tables are created once and emptied before every test. Person and Tag are filled through getters
 * and setters named after their fields. Two helpers insert a Person and read the server session id
 * behind a connection.
 */
import static org.junit.Assert.*;

import LansaVia.CODE.MSSQL.DB.MsSQLDBManager;
import LansaVia.CODE.MSSQL.DB.MsSQLOneDBManager;
import LansaVia.CODE.MSSQL.DB.MsSQLResultSet;

import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The library's jobs, called as a caller calls them, against the SQL Server stand-in.
public class MsSQLDBManagerTest
{
	public enum Kind { A, B }
	
	public static class Person
	{
		/**
		 * Field names match the person columns; Kind is stored as the constant's name, as the
		 * Insert test checks.
		 */
		private Long Id;
		private String Name;
		private Integer Age;
		private Kind Kind;
		public Long getId() { return Id; }
		public void setId(Long id) { Id = id; }
		public String getName() { return Name; }
		public void setName(String name) { Name = name; }
		public Integer getAge() { return Age; }
		public void setAge(Integer age) { Age = age; }
		public Kind getKind() { return Kind; }
		public void setKind(Kind kind) { Kind = kind; }
	}
	
	public static class Tag
	{
		private Long Id;
		private String Name;
		public Long getId() { return Id; }
		public void setId(Long id) { Id = id; }
		public String getName() { return Name; }
		public void setName(String name) { Name = name; }
	}
	
	private static MsSQLDBManager _db;
	
	@BeforeClass
	public static void StartStandIn() throws Exception
	{
		SqlServerStandIn standIn = new SqlServerStandIn(0);
		// The pooling test expects a third GetConnection to wait while two are open, so these
		// settings must allow only two connections at once.
		MsSQLOneDBManager.InitDBManager("localhost", null, standIn.getPort(), "test", "sa", "x", 2, 3);
		_db = MsSQLOneDBManager.This();
		// AUTO_INCREMENT is accepted because SqlServerStandIn passes SQL text to H2 in MySQL mode.
		_db.Execute("Create Table person (Id BIGINT AUTO_INCREMENT PRIMARY KEY, Name VARCHAR(20), Age INT, Kind VARCHAR(10))");
		// Name is tag's key and Id a generated unique column, so Replace can match a row by Name
		// and still read back an Id.
		_db.Execute("Create Table tag (Id BIGINT AUTO_INCREMENT UNIQUE, Name VARCHAR(20) PRIMARY KEY)");
	}
	
	@Before
	public void EmptyTables() throws Exception
	{
		_db.Execute(new String[] { "Delete From person", "Delete From tag" });
	}
	
	private static Person Saved(String name, Integer age, Kind kind) throws Exception
	{
		Person person = new Person();
		person.setName(name);
		person.setAge(age);
		person.setKind(kind);
		_db.Insert(person);
		return person;
	}
	
	private static long SessionId(Connection conn) throws Exception
	{
		// SqlServerStandIn keeps one H2 session per client socket, so equal ids mean the same
		// physical connection was reused.
		ResultSet rs = conn.createStatement().executeQuery("Select SESSION_ID()");
		rs.next();
		return rs.getLong(1);
	}
	
	@Test
	public void SetUpKeepsTheFirstInstanceAndPoolsConnections() throws Exception
	{
		// A second InitDBManager with other settings must leave the existing instance in place.
		MsSQLOneDBManager.InitDBManager("elsewhere", null, 1, "other", "sa", "x", 1, 1);
		assertSame(_db, MsSQLOneDBManager.This());
		Connection first = _db.GetConnection();
		Connection second = _db.GetConnection();
		CompletableFuture<Connection> third = CompletableFuture.supplyAsync(() -> {
			try
			{
				return _db.GetConnection();
			}
			catch(Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		// After half a second the third request must still be blocked while two connections are
		// open.
		Thread.sleep(500);
		assertFalse(third.isDone());
		long session = SessionId(first);
		first.close();
		Connection again = third.get(10, TimeUnit.SECONDS);
		long reused = SessionId(again);
		again.close();
		second.close();
		// Equal session ids show the third caller got the connection that first returned to the
		// pool, not a new one.
		assertEquals(session, reused);
	}
	
	@Test
	public void GetConnectionThrowsSQLServerExceptionAfterItsRetries() throws Exception
	{
		int port;
		// Binding to port 0 and closing the socket yields a port that is very likely free, so
		// connecting to it is refused.
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		MsSQLDBManager unreachable = new MsSQLDBManager("localhost", null, port, "test", "sa", "x", 1, 1);
		assertThrows(SQLServerException.class, unreachable::GetConnection);
	}
	
	@Test
	public void ExecuteRunsStatementsInOneTransaction() throws Exception
	{
		_db.Execute(new String[] { "Insert Into person (Name) Values ('A')", "Insert Into person (Name) Values ('B')" });
		_db.Execute("Delete From person Where Name = 'A'");
		assertEquals(1, _db.Select(Person.class, "Select * From person").size());
		// The second statement names a missing table, so the first insert must be rolled back with
		// it, as the Find below confirms.
		assertThrows(SQLServerException.class, () -> _db.Execute(new String[] { "Insert Into person (Name) Values ('C')", "Insert Into missing Values (1)" }));
		assertNull(_db.Find(Person.class, "Name = 'C'"));
	}
	
	@Test
	public void InsertWritesTheFieldsAndSetsTheGeneratedKey() throws Exception
	{
		Person ann = Saved("Ann", 30, Kind.B);
		assertNotNull(ann.getId());
		// Rows come back as JSON objects keyed by a dot before the column name, with values as
		// text, so Age 30 reads as "30".
		JSONObject row = _db.Select("Select * From person Where Id = " + ann.getId()).getJsonRS().getJSONObject(0);
		assertEquals("Ann", row.get(".Name"));
		assertEquals("30", row.get(".Age"));
		assertEquals("B", row.get(".Kind"));
	}
	
	@Test
	public void ReplaceReplacesTheRowAndSetsItsKey() throws Exception
	{
		Tag first = new Tag();
		first.setName("x");
		_db.Replace(first);
		Tag again = new Tag();
		again.setName("x");
		_db.Replace(again);
		assertNotNull(first.getId());
		// Both objects must end with the same Id and the table must hold one row.
		assertEquals(first.getId(), again.getId());
		assertEquals(1, _db.Select(Tag.class, "Select * From tag").size());
	}
	
	@Test
	public void UpdateInsertsNewObjectsAndUpdatesTheOthers() throws Exception
	{
		Person ann = Saved("Ann", 30, Kind.A);
		ann.setName("Anna");
		ann.setAge(null);
		Person bob = new Person();
		bob.setName("Bob");
		// ann has an Id, so her row is updated; bob has none, so he is inserted and gets an Id.
		// The null Age must be written as NULL, not skipped.
		_db.Update(ann, bob);
		assertNotNull(bob.getId());
		assertEquals("Bob", _db.<Person>Find(Person.class, bob.getId()).getName());
		Person found = _db.Find(Person.class, ann.getId());
		assertEquals("Anna", found.getName());
		assertNull(found.getAge());
		found.setKind(null);
		_db.Update(found);
		assertNull(_db.<Person>Find(Person.class, ann.getId()).getKind());
	}
	
	@Test
	public void UpdateRollsBackAllWhenOneFails() throws Exception
	{
		Person ann = Saved("Ann", 30, null);
		ann.setName("a name too long for its column");
		Person bob = new Person();
		bob.setName("Bob");
		// bob's insert comes first and succeeds alone, yet it must vanish and his Id stay null
		// once ann's 30-character name overflows VARCHAR(20).
		assertThrows(SQLServerException.class, () -> _db.Update(bob, ann));
		assertNull(bob.getId());
		assertNull(_db.Find(Person.class, "Name = 'Bob'"));
		assertEquals("Ann", _db.<Person>Find(Person.class, ann.getId()).getName());
	}
	
	@Test
	public void FindGivesOneObjectOrNull() throws Exception
	{
		Person ann = Saved("Ann", 30, Kind.A);
		Saved("Bob", 30, null);
		Person found = _db.Find(Person.class, "Name = 'Ann'");
		assertEquals(ann.getId(), found.getId());
		assertEquals("Ann", _db.<Person>Find(Person.class, ann.getId()).getName());
		assertNull(_db.Find(Person.class, ann.getId() + 100));
		assertNull(_db.Find(Person.class, "Name = 'Cy'"));
		// Ann and Bob both have Age 30, so a Find matching two rows must throw.
		assertThrows(Exception.class, () -> _db.Find(Person.class, "Age = 30"));
	}
	
	@Test
	public void SelectListsObjects() throws Exception
	{
		Saved("Ann", 30, Kind.A);
		Person bob = Saved("Bob", 40, Kind.B);
		Saved("Cy", 50, null);
		// Age > 30 by Age Desc gives Cy (50) then Bob (40); expecting only Bob means the two 1s
		// skip one row and keep one.
		ArrayList<Person> page = _db.Select(Person.class, "Age > 30", "Age Desc", 1, 1);
		assertEquals(1, page.size());
		assertEquals(bob.getId(), page.get(0).getId());
		assertEquals("Bob", page.get(0).getName());
		assertEquals(Integer.valueOf(40), page.get(0).getAge());
		assertEquals(Kind.B, page.get(0).getKind());
		ArrayList<Person> all = _db.Select(Person.class, "Select * From person Order By Age");
		assertEquals(3, all.size());
		assertEquals(Kind.A, all.get(0).getKind());
		// Order By Age puts Cy last, and Cy's NULL Kind must map to a null enum.
		assertNull(all.get(2).getKind());
	}
	
	@Test
	public void SelectGivesRowsAsJson() throws Exception
	{
		Saved("Ann", 30, null);
		Saved("Bob", null, null);
		// getCount is 2, the total before paging, while the JSON holds only the one row of the
		// page.
		MsSQLResultSet page = _db.Select("Select Name, Age From person", 1, 1, true);
		assertEquals(Integer.valueOf(2), page.getCount());
		assertEquals(Integer.valueOf(1), page.getLimit());
		assertEquals(Integer.valueOf(1), page.getOffset());
		assertEquals(1, page.getJsonRS().length());
		JSONObject bob = _db.Select("Select Name, Age From person Where Name = 'Bob'").getJsonRS().getJSONObject(0);
		assertEquals("Bob", bob.get(".Name"));
		// A NULL column comes back in the JSON as an empty string, not as null.
		assertEquals("", bob.get(".Age"));
	}
	
	@Test
	public void DeleteRemovesTheGivenRows() throws Exception
	{
		Person ann = Saved("Ann", 1, null);
		Person bob = Saved("Bob", 2, null);
		Person cy = Saved("Cy", 3, null);
		Saved("Dan", 4, null);
		// A null id and an empty list must both delete nothing.
		_db.Delete(Person.class, (Long)null);
		_db.Delete(Person.class, new ArrayList<Integer>());
		assertEquals(4, _db.Select(Person.class, "Select * From person").size());
		_db.Delete(Person.class, ann.getId());
		_db.Delete(Person.class, new ArrayList<Integer>(Arrays.asList(bob.getId().intValue(), cy.getId().intValue())));
		ArrayList<Person> left = _db.Select(Person.class, "Select * From person");
		assertEquals(1, left.size());
		assertEquals("Dan", left.get(0).getName());
	}
}
