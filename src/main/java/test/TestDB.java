/*
 * Wraps a MySQL database in instance methods for user accounts, device ownership, online users and
 * devices, CSI readings, CSI file names and history logs. One static connection opens when the
 * class loads, and every instance shares it. Most methods prepare a fresh statement for each call,
 * while the full-table readers go through one lazily created static Statement. Passwords pass
 * through hashPWD in both insert_new_user and check, so stored and compared values match. Failures
 * are printed and turned into false, null, an empty list or no effect rather than thrown, and
 * integer do_what arguments select which SQL runs.
 */
package test;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class TestDB {
    /**
     * Opened during static initialization and null if getConn failed; only check,
     * check_already_exist and exeQuery retry getConn before using it.
     */
    private static Connection connection =  getConn();
    /**
     * Created on the first exeQuery call and then reused; running a new query on a JDBC Statement
     * closes its previous ResultSet, so each result must be fully read before the next exeQuery.
     */
    private static Statement smt = null;
    /**
     * Gives the 24-hour "year-month-day hour:minute:second" strings stored as timestamps by every
     * method that writes a time column.
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Registers the driver by class name, then connects with a fixed URL and credentials; if the
     * driver is absent or the connection fails, it prints the trace and returns null.
     */
    private static Connection getConn(){
        String driverName = "com.mysql.jdbc.Driver";
        // The URL parameters request UTF-8 character handling and turn SSL off for this
        // connection.
        String dbURL = "jdbc:mysql://localhost:3306/CSIDB"+
        "?useUnicode=true&characterEncoding=utf-8"+
                "&useSSL=false";
        String UserID = "root";
        String userPwd = "<DB_PASSWORD>";
        Connection dbConn;
        try
        {
            Class.forName(driverName);
            dbConn = DriverManager.getConnection(dbURL, UserID, userPwd);
            return dbConn;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return  null;
    }
    
    /**
     * Runs a literal SQL string with no parameters on the shared Statement; it is used only for
     * fixed full-table selects.
     */
    private static ResultSet exeQuery(String query) throws SQLException{
        if (connection == null) connection = getConn();
        if(smt == null)
        	smt = connection.createStatement();
        return smt.executeQuery(query);
    }
    /**
     * Returns true when one user row matches both the name and the hash derived from that name and
     * password; a missing row or an SQL error both give false.
     */
    public boolean check(String name,String password){
        if (connection == null) connection = getConn();
        try (PreparedStatement ps = connection.prepareStatement("select * from user where UserID=? and PWD=?")) {
            ps.setString(1, name);
            // The hash must be computed exactly as insert_new_user computes it, or no stored
            // account could ever match.
            ps.setString(2, hashPWD(name, password));
            ResultSet rSet = ps.executeQuery();
            return rSet.next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the name alone; an SQL error also returns false, which reads the same as "name not
     * taken".
     */
    public boolean check_already_exist(String name){
        if (connection == null) connection = getConn();
        try (PreparedStatement ps = connection.prepareStatement("select * from user where UserID=?")) {
            ps.setString(1, name);
            ResultSet rSet = ps.executeQuery();
            return rSet.next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
    * 写入新用户；写入失败时返回false
    * */
    public boolean insert_new_user(String name,String PWD)
    {
   
        // Positional values follow the table's column order (UserID, then hashed password); a
        // duplicate key or any other SQL error returns false.
        try (PreparedStatement ps = connection.prepareStatement("insert into user values(?,?)")) {
            ps.setString(1,name);
            ps.setString(2,hashPWD(name, PWD));
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
    * 密码不以明文入库：存PBKDF2散列（以用户名为盐），check以同一散列比较
    * */
    private static String hashPWD(String name, String PWD) {
        try {
            // The salt is "CSIDB:" plus the UTF-8 bytes of the name, so one password gives
            // different hashes for different names. Renaming a user would orphan the stored hash.
            // With 600000 HMAC-SHA256 iterations, the 256-bit output is 32 bytes, which becomes a
            // 44-character Base64 string.
            PBEKeySpec spec = new PBEKeySpec(PWD.toCharArray(), ("CSIDB:" + name).getBytes(StandardCharsets.UTF_8), 600000, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            // An unavailable algorithm becomes an unchecked exception, which passes through
            // callers because they catch only SQLException.
            throw new IllegalStateException(e);
        }
    }
 
    /*
    * 将新的设备信息(DeviceID，UserID)写入到Device表中
    * */
    public void insert_new_Device(String DeviceID,String UserID)
    {
        // Stores the pair in Device column order; errors are only printed, so the caller cannot
        // tell whether the row was written.
        try (PreparedStatement ps = connection.prepareStatement("insert into Device values(?,?)")) {
            ps.setString(1,DeviceID);
            ps.setString(2,UserID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
 

    /*
    * 当apk登陆后将自己写入到onlineUser表中，退出时从表中删除
    * */
    public void onlineUser_do(String UserID,int do_what){
        // Code 0 adds the user, 1 removes that user, 2 empties the whole table; any other value
        // does nothing.
        if(do_what == 0) {
            try (PreparedStatement ps = connection.prepareStatement("insert into onlineUser values(?)")) {
                ps.setString(1, UserID);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if(do_what == 1)
        {
            try (PreparedStatement ps = connection.prepareStatement("delete from onlineUser Where UserID=?")) {
                ps.setString(1, UserID);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if(do_what == 2)
        {
            try (PreparedStatement ps = connection.prepareStatement("delete from onlineUser")) {
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
 
    /*
    * 当Device登陆后，将自己写入到onlineDevice表中，下线时从表中删除；
    * 3/4 将GetCSI标志置为Y/N
    * */
    public void onlineDevice_do(String DeviceID,String onlineIP,int do_what){
        if(do_what == 0) {
            // For code 0 the owner is read from Device first; if the device has no row, UserID
            // stays null and is inserted as null.
            try (PreparedStatement UserID_ps = connection.prepareStatement("select UserID from Device where DeviceID=?");
                 PreparedStatement ps = connection.prepareStatement("insert into onlineDevice values(?,?,?,?)")) {
                UserID_ps.setString(1, DeviceID);
                ResultSet UserID_rs = UserID_ps.executeQuery();
                String UserID=null;
                if(UserID_rs.next()){
                    UserID = new String(UserID_rs.getString(1));
                }
                ps.setString(1, DeviceID);
                ps.setString(2,UserID);
                // A device always comes online with GetCSI "N"; codes 3 and 4 later switch it to
                // "Y" or back to "N".
                ps.setString(3,"N");
                ps.setString(4,onlineIP);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if(do_what == 1)
        {
            // Codes 1 and 2 remove one device or all devices; any value from 5 up does nothing.
            try (PreparedStatement ps = connection.prepareStatement("delete from onlineDevice Where DeviceID=?")) {
                ps.setString(1, DeviceID);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if(do_what == 2)
        {
            try (PreparedStatement ps = connection.prepareStatement("delete from onlineDevice")) {
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if(do_what == 3)
        {
            try (PreparedStatement ps = connection.prepareStatement("update onlineDevice set GetCSI=? Where DeviceID=?")) {
                ps.setString(1, "Y");
                ps.setString(2,DeviceID);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if(do_what == 4)
        {
            try (PreparedStatement ps = connection.prepareStatement("update onlineDevice set GetCSI=? Where DeviceID=?")) {
                ps.setString(1, "N");
                ps.setString(2,DeviceID);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
 
    /*
    * 检查该UserID是否在onlineUser表中
    * */
    public boolean isUserOnline(String UserID){
        // Only checks that at least one row exists; an SQL error is reported as offline.
        try (PreparedStatement ps = connection.prepareStatement("select * from onlineUser where UserID=?")) {
            ps.setString(1,UserID);
            ResultSet rs = ps.executeQuery();
            if(rs.next())return true;
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
 
    /*
    * 当Device发送数据时，将数据写入到CSI
    * */
    public void insert_CSI(String Amplitude,String Phase,String DeviceID)
    {       
        // The timestamp comes from the server clock at the moment of the call, not from the
        // device.
        String time = df.format(new Date());
        try (PreparedStatement ps = connection.prepareStatement("insert into CSI values(?,?,?,?)")) {
            ps.setString(1,DeviceID);
            ps.setString(2, Amplitude);
            ps.setString(3, Phase);
            ps.setString(4,time);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
 
    /*
    * 返回用户名下的所有设备，并指示在线/离线
    * */
    public ArrayList<String>  Device_online_Query(String UserID){
        // For each device owned by UserID, a second query checks onlineDevice for the same device
        // and owner.
        ArrayList<String> allDevice = new ArrayList<String>();
        try (PreparedStatement allDevice_ps = connection.prepareStatement("select * from Device where UserID=?");
             PreparedStatement onlineDevice_ps = connection.prepareStatement("select * from onlineDevice where DeviceID=? and UserID=?")) {
            allDevice_ps.setString(1, UserID);
            ResultSet allDevice_rs =allDevice_ps.executeQuery();
            while (allDevice_rs.next())
            {
                // The one prepared statement is re-bound and re-run per device, which closes the
                // previous onlineDevice_rs.
                onlineDevice_ps.setString(1,new String(allDevice_rs.getString(1)));
                onlineDevice_ps.setString(2,UserID);
                ResultSet onlineDevice_rs = onlineDevice_ps.executeQuery();
                if (onlineDevice_rs.next())
                {
                    // No separators are added: device "D1" online with GetCSI "N" and IP x yields
                    // "D1YN" followed by x, and offline yields "D1NN". Splitting therefore depends
                    // on the two letters after the ID.
                    allDevice.add(allDevice_rs.getString(1)+"Y"+onlineDevice_rs.getString(3)+onlineDevice_rs.getString(4));
                    continue;
                }
                allDevice.add(allDevice_rs.getString(1)+"N"+"N");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return allDevice;
    }
 
    /*
    * 当APK添加和删除设备时，更新设备相对应用户的数据库
    * */
    public boolean Add_Delete_Device(int do_what , String UserID ,String DeviceID,String DeviceKey){  
        // Returns true only after a completed update; unknown do_what values and SQL errors give
        // false.
        try {
            if(do_what == 0)
            {
                // Claiming succeeds only when the key matches and the device has no owner, so a
                // device already owned by anyone cannot be taken over.
                try (PreparedStatement Device_ps = connection.prepareStatement("select * from Device where DeviceID=? and UserID is null and DeviceKey=?");
                     PreparedStatement update_ps = connection.prepareStatement("update Device set UserID=? Where DeviceID=?")) {
                    Device_ps.setString(1, DeviceID);
                    Device_ps.setString(2,DeviceKey);
                    ResultSet Device_rs = Device_ps.executeQuery();
                    if(Device_rs.next()){
                        update_ps.setString(1, UserID);
                        update_ps.setString(2, DeviceID);
                        update_ps.executeUpdate();
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
            else if(do_what == 1){
                // Release clears the owner for that DeviceID whatever UserID is passed and returns
                // true even if no row matched.
                try (PreparedStatement update_ps = connection.prepareStatement("update Device set UserID = NULL Where DeviceID=?")) {
                    update_ps.setString(1, DeviceID);
                    update_ps.executeUpdate();
                    return true;
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
 
    /*
    * 把CSI文件名录入到DB
    * */
    public void GetCSIFile(String deviceid,String csifilename){
        String time = df.format(new Date());
        // Records which device produced which CSI file name, stamped with the current server time.
        try (PreparedStatement ps = connection.prepareStatement("insert into CSIFile values(?,?,?)")) {
            ps.setString(1,deviceid);
            ps.setString(2,csifilename);
            ps.setString(3,time);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
 
    /*
    * 日志读写，提供三种模式：
    * 0）写入一条日志记录
    * 1）读取所有日志信息（DeviceID为null时）
    * 2）读取某一用户的日志信息
    * */
    public ArrayList<String> write_read_History (int do_what,String DeviceID,String UserID) {
    	// The timestamp is computed even for the read modes, where it is unused.
    	ArrayList<String> Userinfo = new ArrayList<String>();
        String time = df.format(new Date());
    	try {
    		// Mode 0 returns null after a successful insert as well, so null does not signal
    		// failure here.
    		if(do_what == 0){
                try (PreparedStatement ps = connection.prepareStatement("insert into History values(?,?,?)")) {
                    ps.setString(1, DeviceID);
                    ps.setString(2,UserID);
                    ps.setString(3, time);
                    ps.executeUpdate();
                }
                return null;
            }else if (do_what ==  1 && DeviceID == null){
                String sqlString = "select * from History ";
                ResultSet rs = exeQuery(sqlString);
                while(rs.next()){
                	// Mode 1 joins columns with spaces, while mode 2 below joins them with "|".
                	Userinfo.add(rs.getString(1)+" "+rs.getString(2)+" "+rs.getString(3));
                }
                return Userinfo;
            }else if(do_what ==  2){
                try (PreparedStatement ps = connection.prepareStatement("select * from History where UserID = ?")) {
                    ps.setString(1, UserID);
                    ResultSet rs = ps.executeQuery();
                    while(rs.next()){
                    	Userinfo.add(rs.getString(1)+"|"+rs.getString(2)+"|" +rs.getString(3));
                    }
                }
                return Userinfo;
            }
    	}catch(SQLException e){
    		e.printStackTrace();
    		// SQL failures return null, just as write mode and unknown modes do.
    		return null;
    	}
    	return null;
    }
    /*
    * 读取insert_CSI写入的所有CSI记录
    * */
    public ArrayList<String> read_CSI() {
        // An SQL error returns whatever rows were collected so far, or an empty list.
        ArrayList<String> CSIinfo = new ArrayList<String>();
        try {
            ResultSet rs = exeQuery("select * from CSI ");
            while(rs.next()){
                // Columns appear in insert_CSI's order (DeviceID, Amplitude, Phase, time),
                // separated by single spaces.
                CSIinfo.add(rs.getString(1)+" "+rs.getString(2)+" "+rs.getString(3)+" "+rs.getString(4));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return CSIinfo;
    }
    /**
     * Appends an action record for the user with the current server time; errors are only printed.
     */
    public void UserDoHistory(String UserID ,String Action)
    {
        String time = df.format(new Date());
        try (PreparedStatement ps = connection.prepareStatement("insert into UserDoHistory values(?,?,?)")) {
            ps.setString(1, UserID);
            ps.setString(2, Action);
            ps.setString(3,time);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
