/*
 * Drives the server end to end: a daemon thread runs ServerMain.main once for the class, and each
 * test opens socket clients that log in as users or devices and exchange one-line orders and
 * replies. Client.send writes a line and blocks for one reply, while device tests read pushed
 * lines straight from device.in. GUI checks go through ServerMain's static buttons and text area,
 * and through find, which walks a window's component tree by text. Rows a test writes are deleted
 * in finally blocks with TestDBTest.sql. Server state is shared by all tests, so each test uses
 * its own t_ identifiers.
 */
package test;

import static org.junit.Assert.*;
import static test.TestDBTest.sql;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

// 启动 ServerMain.main（端口8099），客户端经套接字连到 localhost
public class ServerMainTest {
    static class Client {
        Socket s;
        BufferedReader in;
        PrintWriter out;

        Client(String login) throws Exception {
            s = new Socket("localhost", 8099);
            // A 10-second read timeout makes a missing reply fail the test with an exception
            // instead of hanging it.
            s.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Autoflush is on so each println reaches the server before readLine starts waiting.
            out = new PrintWriter(s.getOutputStream(), true);
            // A login, whether user or device, must be answered with ok or the constructor fails.
            assertEquals("ok", send(login));
        }

        /**
         * Assumes exactly one reply line per order; an order the server does not answer blocks
         * here until the timeout.
         */
        String send(String order) throws Exception {
            out.println(order);
            return in.readLine();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Thread server = new Thread() {
            public void run() {
                try {
                    ServerMain.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Daemon so the JVM can exit after the tests while main is still serving.
        server.setDaemon(true);
        server.start();
        // Polls until a plain connect to port 8099 succeeds, meaning the server is listening; the
        // probe socket is closed at once by try-with-resources.
        waitFor(() -> {
            try (Socket s = new Socket("localhost", 8099)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds, then asserts one final check so a
        // condition that never holds fails instead of passing silently.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search that returns the first button or label whose text equals text exactly,
     * checking each child before descending into it; null if nothing matches.
     */
    static Component find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return child;
            if (child instanceof JLabel && text.equals(((JLabel) child).getText())) return child;
            Component found = child instanceof Container ? find((Container) child, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    // 登录后的控制窗口；之后的一条应答保证它已建好
    static ControlWindow window(Client user, String name) throws Exception {
        // Any answered order serves as a sync point; GetCSI for a device called none is expected
        // to get GetCSI_no.
        assertEquals("GetCSI_no", user.send("<GetCSI>none"));
        // Frame.getFrames also returns windows from earlier tests, so the label with the user name
        // picks out this user's window.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ControlWindow && find(f, "用户名：" + name) != null) return (ControlWindow) f;
        }
        return null;
    }

    @Test
    public void loginAndRelayCSIOrders() throws Exception {
        // The device logs in first so the user's GetCSI finds it; forwarded orders are read
        // straight from device.in because the device itself sends nothing.
        Client device = new Client("<DeviceLogin>t_relay_dev|192.0.2.7");
        Client user = new Client("<LOGIN>t_relay_user|pw");
        assertEquals("GetCSI_ok", user.send("<GetCSI>t_relay_dev"));
        assertEquals("get_csi", device.in.readLine());
        assertEquals("Stop_GetCSI_ok", user.send("<StopGetCSI>t_relay_dev"));
        assertEquals("stop_get_csi", device.in.readLine());
        // Orders naming a device that is not connected get the _no replies.
        assertEquals("GetCSI_no", user.send("<GetCSI>t_absent"));
        assertEquals("Stop_GetCSI_no", user.send("<StopGetCSI>t_absent"));
    }

    @Test
    public void unknownOrderAndClosedClient() throws Exception {
        Client user = new Client("<LOGIN>t_close_user|pw");
        // Sent without send because an unknown order gets no reply line; the later GetCSI reply
        // shows the server has already logged 错误指令.
        user.out.println("<Nonsense>");
        Client device = new Client("<DeviceLogin>t_close_dev|192.0.2.8");
        assertEquals("GetCSI_ok", user.send("<GetCSI>t_close_dev"));
        assertTrue(ServerMain.showArea.getText().contains("错误指令"));
        // Closing the device socket makes the server log the device offline, which happens
        // asynchronously, hence waitFor.
        device.s.close();
        waitFor(() -> ServerMain.showArea.getText().contains("下线的<Device>t_close_dev"));
        assertEquals("GetCSI_no", user.send("<GetCSI>t_close_dev"));

        // 同一设备连了两次，后一个连接断开，前一个仍收得到指令
        Client first = new Client("<DeviceLogin>t_twice_dev|192.0.2.9");
        new Client("<DeviceLogin>t_twice_dev|192.0.2.10").s.close();
        waitFor(() -> ServerMain.showArea.getText().contains("下线的<Device>t_twice_dev"));
        assertEquals("GetCSI_ok", user.send("<GetCSI>t_twice_dev"));
        assertEquals("get_csi", first.in.readLine());
    }

    @Test
    public void controlWindowRaisesAlarm() throws Exception {
        // The first line of property.txt is the path of a detection file; its bytes are saved so
        // finally can restore them.
        Path detection = Paths.get(Files.readAllLines(Paths.get("property.txt")).get(0));
        byte[] saved = Files.readAllBytes(detection);
        Client user = new Client("<LOGIN>t_alarm_user|pw");
        ControlWindow cw = window(user, "t_alarm_user");
        try {
            ((AbstractButton) find(cw, "模拟入侵警报")).doClick();
            assertEquals("someonein", user.in.readLine());

            // With the file holding 1, starting the alarm sends someonein, sets the state label to
            // 有人入侵 and records a History row with device 00001.
            Files.write(detection, "1\n".getBytes());
            ((AbstractButton) find(cw, "开启入侵警报")).doClick();
            assertEquals("someonein", user.in.readLine());
            assertEquals("有人入侵", cw.showStateInfo.getText());
            assertEquals("00001", sql("select DeviceID from History where UserID=?", "t_alarm_user"));

            // With 0 the label returns to 安全, polled because the change is not complete when the
            // click returns.
            Files.write(detection, "0\n".getBytes());
            ((AbstractButton) find(cw, "开启入侵警报")).doClick();
            waitFor(() -> "安全".equals(cw.showStateInfo.getText()));
        } finally {
            Files.write(detection, saved);
            sql("delete from History where UserID=?", "t_alarm_user");
        }
    }

    @Test
    public void introductionOpens() throws Exception {
        // The introduction window is identified by the title 系统简介 and must be showing.
        ServerMain.showInfo.doClick();
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if ("系统简介".equals(f.getTitle()) && f.isShowing()) return true;
            }
            return false;
        });
    }

    @Test
    public void historyButtonShowsHistory() throws Exception {
        try {
            // Mode 0 writes a History row; the history button prints rows as device, user and time
            // separated by spaces.
            ServerMain.db.write_read_History(0, "t_hist_dev", "t_hist_user");
            ServerMain.showLog.doClick();
            assertTrue(ServerMain.showArea.getText().contains("t_hist_dev t_hist_user "));
        } finally {
            sql("delete from History where UserID=?", "t_hist_user");
        }
    }

    @Test
    public void csiButtonShowsCSI() throws Exception {
        try {
            // The CSI button prints rows as device, amplitude and phase separated by spaces.
            ServerMain.db.insert_CSI("0.5,0.7", "1.2,1.4", "t_csi_dev");
            ServerMain.start.doClick();
            assertTrue(ServerMain.showArea.getText().contains("t_csi_dev 0.5,0.7 1.2,1.4 "));
        } finally {
            sql("delete from CSI where DeviceID=?", "t_csi_dev");
        }
    }

    @Test
    public void managerButtonShowsControlWindows() throws Exception {
        Client user = new Client("<LOGIN>t_manage_user|pw");
        ControlWindow cw = window(user, "t_manage_user");
        // Control windows start hidden and the manager button makes them visible.
        assertFalse(cw.isVisible());
        ServerMain.manager.doClick();
        assertTrue(cw.isVisible());
    }
}
