/*
 * Per-connection worker that reads newline-terminated commands from one socket and dispatches them
 * by prefix. "<LOGIN>" registers an app user and creates that user's hidden ControlWindow, while
 * "<DeviceLogin>" registers a device under "<Device>" plus its ID; both add a one-entry map to the
 * shared list. "<GetCSI>" and "<StopGetCSI>" look up the named device in that list, write a
 * command to the device's stream, then answer the requester. When the peer closes or a read fails,
 * the thread removes its own entry and ends.
 */
package test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;

//服务器为每一个连接创建一个线程
//用于传递设备与服务器之间的信息
public class ServerTransThread extends Thread {
    // 变量成员
    // 套接字
    private Socket clientSocket;
    // 取得Socket连接的输出流，返回信息给客户端
    private PrintWriter sout;
    // 取得Socket连接的输入流，读取客户端发过来的信息
    private BufferedReader sin;
    // 显示界面
    private final JTextArea showArea;
    // 数据库
    private TestDB db = null;

    String Username = null;
    String DeviceID = null;
    /**
     * Set once a "<DeviceLogin>" arrives; it decides which key and log text the cleanup uses.
     */
    private boolean isDevice = false; // 默认安卓客户端
    // 控制设备的窗：用于模拟设备，管理控制。并以类成员变量存在，以便于显示操作设备

    ControlWindow cw = null;//安卓登录后对应的控制窗口
    // 客户端正常下线
    boolean Clientclose = false;// 设备客户端下线标志
    // 线程管理系列(仅用于当前在线客户端)
    private List<Map<String, ServerTransThread>> thread_list = null;
    private String propertyFilePath = "property_restartcsicount.txt";// property文件路径
    private String pathString = null;//存放property所记录的位置

    // 带参构造器
    public ServerTransThread(JTextArea show, TestDB DB, Socket s, List<Map<String, ServerTransThread>> threadlist) throws IOException {
        showArea = show;
        clientSocket = s;// 套接字
        db = DB;
        thread_list = threadlist;

        try {
            sin = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            sout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream())), true);
            // The thread starts itself once both streams exist. If creating them throws, the
            // exception is swallowed and the thread never runs.
            start();
        } catch (Exception e) {

        }

    }

    public void run() {
        // 线程主体，直到该線程关闭
        // 1.接收客户端发来的消息
        // 2.处理发来的不同消息(登录；采集CSI控制；心跳)
        String str;

        while (true) {
            try {
                // 读取客户端的发送的信息。
                str = sin.readLine();
                // readLine returns null when the peer closes its side normally, and the same
                // cleanup as the IOException branch follows.
                if (str == null) {
                    if (isDevice) {// 设备下线
                        showArea.append(DeviceID + "(设备端)" + "关闭套接字,退出控制" + "\n");
                        Deleteloginout("<Device>" + DeviceID);
                    } else { // 安卓客户端下线，移除线程列表的记录
                        showArea.append(Username + "(安卓端)" + "关闭套接字,退出控制" + "\n");
                        if (cw != null) {
                            cw.setVisible(false);
                        }
                        Deleteloginout(Username);
                    }
                    sout.close();// 关闭输出流即关闭此套接字
                    return;
                }
                // 处理客户端发来的指令
                if (str.startsWith("<LOGIN>")) {  // 登录
                    showArea.append("请求指令为：" + "<LOGIN>" + "\n");
                    // "<LOGIN>" is 7 characters long. The rest is split on "|" and only the first
                    // field is kept, so "<LOGIN>u1|x" yields user "u1".
                    String msg = str.substring(7);
                    String[] order = msg.split("\\|");
                    this.Username = order[0];
                    showArea.append("用户： " + Username + "上线" + "\n");
                    sout.println("ok");
                    sout.flush();
                    Map<String, ServerTransThread> map = new HashMap<String, ServerTransThread>();
                    map.put(Username, this);
                    thread_list.add(map);
                    // The window shares this socket and the shared list, and stays hidden until
                    // the server's manage button shows it.
                    cw = new ControlWindow(showArea, Username, clientSocket, db, thread_list);
                    showArea.append(Username + "的线程号:" + this.toString() + "\n");

                } else if (str.startsWith("<DeviceLogin>")) {    // 设备登录
                    showArea.append("请求指令为：" + "<DeviceLogin>" + "\n");
                    isDevice = true;
                    // "<DeviceLogin>" is 13 characters long, and the payload is read as two
                    // "|"-separated fields, ID then IP, as in "<DeviceLogin>d1|ip".
                    String device = str.substring(13);
                    String[] info = device.split("\\|");
                    this.DeviceID = info[0];
                    String onlineIP = info[1];
                    showArea.append("设备:" + DeviceID + "连接," + "IP地址：" + onlineIP + "\n");

                    sout.println("ok");
                    sout.flush();
                    Map<String, ServerTransThread> map = new HashMap<String, ServerTransThread>();

                    //以<Device>前缀加设备号作为键
                    map.put("<Device>" + DeviceID, this);
                    thread_list.add(map);
                    showArea.append(DeviceID + "(设备)" + "的线程号:" + this.toString() + "\n");

                } else if (str.startsWith("<GetCSI>")) {//请求设备开始采集CSI
                    // Everything after the 8-character "<GetCSI>" is taken as the device ID, and
                    // the 1 or 0 returned by sendMessageP2P picks the reply.
                    String deviceid = str.substring(8);
                    showArea.append("用户" + this.Username + "向设备：" + deviceid + "发送采集CSI的指令" + "\n");
                    int sendresult = sendMessageP2P("get_csi", "<Device>" + deviceid);//发送指定通知消息给对应设备
                    if (sendresult == 1) {
                        sout.println("GetCSI_ok");
                    } else {
                        sout.println("GetCSI_no");
                        showArea.append("设备可能未上线，请连接设备后重试" + "\n");

                    }
                    sout.flush();

                } else if (str.startsWith("<StopGetCSI>")) {//请求设备停止采集CSI
                    // Everything after the 12-character "<StopGetCSI>" is the device ID, handled
                    // the same way as for "<GetCSI>".
                    String deviceid = str.substring(12);
                    showArea.append("用户" + Username + "向设备：" + deviceid + "发送停止采集CSI的指令" + "\n");
                    int result = sendMessageP2P("stop_get_csi", "<Device>" + deviceid);//发送指定通知消息给对应设备
                    if (result == 1) {
                        sout.println("Stop_GetCSI_ok");
                    } else {
                        sout.println("Stop_GetCSI_no");
                        showArea.append("设备可能未上线，请连接设备后重试" + "\n");
                    }
                    sout.flush();

                } else if (str.startsWith("<HeartBeatTest>")) {//接收到设备客户端端的心跳检测，先不进行处理。
                } else {
                    showArea.append("错误指令，请检查指令端设备控制代码" + "\n");
                }
            } catch (IOException e) {
                // Username is still null here for a device connection, since only "<LOGIN>" sets
                // it.
                showArea.append(Username + " 客户端网络断开，结束线程" + "\n");
                if (isDevice) {// 设备异常下线
                    showArea.append(DeviceID + "(设备端)" + "关闭套接字,退出控制" + "\n");
                    Deleteloginout("<Device>" + DeviceID);
                } else { // 安卓客户端异常下线，移除线程列表的记录
                    showArea.append(Username + "连接终止" + "\n");
                    if (cw != null) {
                        cw.setVisible(false);
                    }
                    Deleteloginout(Username);
                }
                sout.close();
				return;
			}

        }
    }


    // 向本线程对应的客户端发送消息
    private void sendMessage(String msg) {
        sout.println(msg);
        sout.flush();
    }

    /**
     * Removes the entries whose thread under the given key is this instance. The index decrement
     * keeps the element that shifts into the freed slot from being skipped.
     */
    private void Deleteloginout(String threadkey) {
        synchronized (thread_list) {// 各客户端线程共用此列表
            for (int i = 0; i < thread_list.size(); i++) {
                ServerTransThread thread = thread_list.get(i).get(threadkey);
                if (thread == this) {// 只移除本连接的记录，同名的其他连接仍在线
                    thread_list.remove(i--);
                    showArea.append("下线的" + threadkey + "线程号:" + thread.toString() + "\n");
                }
            }
        }
    }

    /**
     * Scans the shared list under its lock for the first entry holding the key, writes through
     * that thread's stream and returns 1. It returns 0 when no online connection has that key. The
     * write runs on the calling thread, not on the target's.
     */
    private int sendMessageP2P(String msg, String Device) {//服务器端转发消息给指定设备
        showArea.append("在sendMessageP2P里" + Username + "向" + Device + "信息" + "thread_list大小" + thread_list.size() + "\n");
        synchronized (thread_list) {
            for (int i = 0; i < thread_list.size(); i++) {
                ServerTransThread thread = thread_list.get(i).get(Device);
                if (thread != null) {
                    //转发User向Device的MSG
                    thread.sendMessage(msg);
                    showArea.append("线程号:" + thread.toString() + "\n");
                    return 1; //信息发送成功
                }
            }
        }
        return 0;//发送不成功，没有相应的在线设备
    }


    private void RestartGetCSICount(int do_what) {//do what ==1表示将值改为1，0表示将值改为0
        try {
            //获取记录重启次数的property表里面记录的位置
            File file = new File(pathString);
            // Opening with append set to false empties the file first, then a single "1" or "0" is
            // written; any other argument leaves the file empty.
            FileWriter fw = new FileWriter(file, false);//重置
            if (do_what == 1) {
                fw.write("1");
                fw.close();
            } else if (do_what == 0) {
                fw.write("0");
                fw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
