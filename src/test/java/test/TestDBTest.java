/*
 * Exercises TestDB against a local MySQL CSIDB, one area per test: user accounts, device binding,
 * online state, CSI storage and history logs. The static sql helper opens its own connection per
 * call and is also used by ServerMainTest for checks and cleanup. Each test uses t_ names and
 * deletes its rows in finally so reruns start from empty tables.
 */
package test;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

// TestDB 各项工作，对 db/setup.sh 准备的 CSIDB；每个测试删掉自己写入的行
public class TestDBTest {
    TestDB db = new TestDB();

    // 执行一条带参数的 SQL；查询时返回第一列第一行（无行为 null）
    static String sql(String sql, String... args) throws Exception {
        // A new connection per call, closed together with the statement by try-with-resources.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/CSIDB?useSSL=false", "root", "<DB_PASSWORD>");
             PreparedStatement ps = c.prepareStatement(sql)) {
            // Arguments are bound in order as strings to 1-based parameter indexes.
            for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
            // execute returns false for updates and deletes, which therefore give null; a query
            // gives its first cell, e.g. select concat(Amplitude,'|',Phase) yields
            // 1.5,2.5|0.1,0.2.
            if (!ps.execute()) return null;
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void userAccounts() throws Exception {
        try {
            assertFalse(db.check_already_exist("t_user"));
            db.insert_new_user("t_user", "pw");
            assertTrue(db.check_already_exist("t_user"));
            // The stored password differs from the plain one, yet check accepts pw and rejects
            // wrong.
            assertNotEquals("pw", sql("select PWD from user where UserID=?", "t_user"));
            assertTrue(db.check("t_user", "pw"));
            assertFalse(db.check("t_user", "wrong"));
        } finally {
            sql("delete from user where UserID=?", "t_user");
        }
    }

    @Test
    public void devicesBindWithKeyAndShowOnline() throws Exception {
        try {
            db.insert_new_Device("t_dev", null);
            // The key is set directly in the table since insert_new_Device takes none.
            sql("update Device set DeviceKey=? where DeviceID=?", "key", "t_dev");
            // Mode 0 binds only with the matching key; a wrong key returns false and binds
            // nothing.
            assertFalse(db.Add_Delete_Device(0, "t_user", "t_dev", "wrong"));
            assertTrue(db.Device_online_Query("t_user").isEmpty());
            assertTrue(db.Add_Delete_Device(0, "t_user", "t_dev", "key"));
            assertEquals(Arrays.asList("t_devNN"), db.Device_online_Query("t_user"));
            db.onlineDevice_do("t_dev", "192.0.2.5", 0);
            assertEquals(Arrays.asList("t_devYN192.0.2.5"), db.Device_online_Query("t_user"));
            // Mode 1 unbinds without needing a key.
            assertTrue(db.Add_Delete_Device(1, "t_user", "t_dev", null));
            assertTrue(db.Device_online_Query("t_user").isEmpty());
        } finally {
            sql("delete from onlineDevice where DeviceID=?", "t_dev");
            sql("delete from Device where DeviceID=?", "t_dev");
        }
    }

    @Test
    public void onlineState() throws Exception {
        try {
            // onlineUser_do mode 0 marks the user online, 1 offline, and 2 with a null id also
            // leaves t_user offline.
            db.onlineUser_do("t_user", 0);
            assertTrue(db.isUserOnline("t_user"));
            db.onlineUser_do("t_user", 1);
            assertFalse(db.isUserOnline("t_user"));
            db.onlineUser_do("t_user", 0);
            db.onlineUser_do(null, 2);
            assertFalse(db.isUserOnline("t_user"));

            db.insert_new_Device("t_dev", "t_user");
            // onlineDevice_do modes as traced here: 0 brings the device online with an IP, 3 sets
            // the second flag to Y, 4 sets it back to N, 1 takes it offline and drops the IP, 2
            // with null ids also leaves it offline.
            db.onlineDevice_do("t_dev", "ip", 0);
            db.onlineDevice_do("t_dev", null, 3);
            assertEquals(Arrays.asList("t_devYYip"), db.Device_online_Query("t_user"));
            db.onlineDevice_do("t_dev", null, 4);
            assertEquals(Arrays.asList("t_devYNip"), db.Device_online_Query("t_user"));
            db.onlineDevice_do("t_dev", null, 1);
            assertEquals(Arrays.asList("t_devNN"), db.Device_online_Query("t_user"));
            db.onlineDevice_do("t_dev", "ip", 0);
            db.onlineDevice_do(null, null, 2);
            assertEquals(Arrays.asList("t_devNN"), db.Device_online_Query("t_user"));
        } finally {
            sql("delete from onlineUser where UserID=?", "t_user");
            sql("delete from onlineDevice where DeviceID=?", "t_dev");
            sql("delete from Device where DeviceID=?", "t_dev");
        }
    }

    @Test
    public void csiDataIsStored() throws Exception {
        try {
            // Arguments are amplitude, phase and device id, stored as the given strings.
            db.insert_CSI("1.5,2.5", "0.1,0.2", "t_dev");
            assertEquals("1.5,2.5|0.1,0.2", sql("select concat(Amplitude,'|',Phase) from CSI where DeviceID=?", "t_dev"));
            // Records a file name for the device in CSIFile.
            db.GetCSIFile("t_dev", "csi_1.dat");
            assertEquals("csi_1.dat", sql("select FileName from CSIFile where DeviceID=?", "t_dev"));
        } finally {
            sql("delete from CSI where DeviceID=?", "t_dev");
            sql("delete from CSIFile where DeviceID=?", "t_dev");
        }
    }

    @Test
    public void historyLogs() throws Exception {
        try {
            // Mode 0 writes a timestamped row and returns null.
            assertNull(db.write_read_History(0, "t_dev", "t_user"));
            db.write_read_History(0, "t_dev2", "t_other");
            String time = sql("select Time from History where UserID=?", "t_user");
            String other = sql("select Time from History where UserID=?", "t_other");
            // Mode 1 lists all rows as device, user and time joined by spaces; containsAll allows
            // other rows, and the times are read back through sql so the strings match.
            assertTrue(db.write_read_History(1, null, null).containsAll(
                    Arrays.asList("t_dev t_user " + time, "t_dev2 t_other " + other)));
            // Mode 2 returns only the given user's rows, joined with |.
            assertEquals(Arrays.asList("t_dev|t_user|" + time), db.write_read_History(2, null, "t_user"));
            db.UserDoHistory("t_user", "添加设备");
            assertEquals("添加设备", sql("select Action from UserDoHistory where UserID=?", "t_user"));
        } finally {
            sql("delete from History where UserID in (?,?)", "t_user", "t_other");
            sql("delete from UserDoHistory where UserID=?", "t_user");
        }
    }
}
