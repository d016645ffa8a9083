/*
 * Swing window tied to one logged-in client socket that lets the server operator send the
 * "someonein" alarm line to that client, either on demand or by scanning a detection file.
 * ServerTransThread builds it after a <LOGIN> command and hands over the same socket, the shared
 * TestDB, the shared log area and the shared list of online connections. The window opens its own
 * reader and auto-flushing writer on that socket. Closing it after confirmation shuts the socket,
 * records the user offline in the database and drops this connection's entry from the shared list,
 * locking the list as the connection threads do.
 */
package test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

//控制类，可以对设备状态进行控制
public class ControlWindow extends JFrame {
    //在构造的时候由服务器线程提供
    private Socket socket;                        // 套接字，由构造方法提供，线程传递而来
    private BufferedReader sin;           // 取得Socket连接的输入流，数据来自客户端
    private PrintWriter sout;             // 取得Socket连接的输出流，数据去向客户端
    private JTextArea showArea;
    private String username;                    // 用户名，由构造方法提供
    private TestDB testdb;                        // 数据库，由构造方法提供，是整个程序共有的数据库
    private JTextField pathField;
    private List<Map<String, ServerTransThread>> thread_list = null; //存放所有用户相应的线程，当用户下线后，要移除

    /**
     * Returns the next line from the given reader, or null at end of stream or when any exception
     * occurs; a SocketException, raised when the peer drops the connection, also hides this
     * window.
     */
    public String getString(BufferedReader sin) throws IOException {
        try {
            return sin.readLine();
        } catch (Exception e) {
            if (e instanceof SocketException) {    // 客户端强行关闭套接字,意味着这客户端强行退出
                this.setVisible(false);
            }
        }
        return null;
    }

    /**
     * Status indicator whose text and background the detection thread switches between the safe
     * state (white) and the intrusion state (red).
     */
    JLabel showStateInfo = new JLabel("安全");

    //传入的参数是一个共用的JTextArea
    public ControlWindow(JTextArea showarea, String name, Socket s, TestDB db, List<Map<String, ServerTransThread>> threadlist)
            throws IOException {
        showArea = showarea;
        socket = s;
        username = name;
        testdb = db;
        thread_list = threadlist;

        showStateInfo.setOpaque(true);
        showStateInfo.setBackground(Color.WHITE);// 默认安全状态
        sin = new BufferedReader(new InputStreamReader(s.getInputStream()));//缓冲区输入输出流
        // Auto-flush is enabled, so every println is pushed to the client without waiting for the
        // buffer to fill; it writes into the same socket that the connection's ServerTransThread
        // writes to.
        sout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
        setTitle("控制窗口（可以模拟发出入侵警告）");
        setSize(300, 100);
        //组装控制面板
        JPanel mJPanel = new JPanel();
        // The 2x3 grid receives five components, so its last cell stays empty.
        mJPanel.setLayout(new GridLayout(2, 3));
        JLabel showInfo = new JLabel("用户名：" + username);
        JButton alarmButton = new JButton("模拟入侵警报");//发送有人入侵的指令
        JButton StartDetection = new JButton("开启入侵警报");//可以控制服务器上的入侵检测模块的开启
        JLabel showState = new JLabel("室内状态：");
        mJPanel.add(showInfo);
        mJPanel.add(alarmButton);
        mJPanel.add(StartDetection);
        mJPanel.add(showState);
        mJPanel.add(showStateInfo);
        add(mJPanel, BorderLayout.CENTER);

        //监听检测模块，并且控制
        StartDetection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The scan runs on a new thread so that file reading does not block the Swing
                // event thread; each click starts another independent scan.
                new Thread() {
                    public void run() {//启动一个线程监听客户端是否在入侵事件
                        String propertyFilePath = "property.txt";// property文件路径
                        try {
                            //读取路径
                            File propertyFile = new File(propertyFilePath);
                            BufferedReader pfbr = new BufferedReader(new FileReader(propertyFile));
                            // Only the first line of property.txt, resolved against the working
                            // directory, is used, as the path of the detection file.
                            String pathString = pfbr.readLine();
                            pfbr.close();
                            //读取检测文件
                            File file = new File(pathString);
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(file));
                                String string = null;
                                // Each line is one reading, and the label ends up reflecting the
                                // last line. For lines "0", "1", "0", one history record and one
                                // alarm are sent, and the label finishes white with "安全".
                                while ((string = br.readLine()) != null) {
                                    if (string.equals("1")) {
                                        showStateInfo.setBackground(Color.RED);
                                        showStateInfo.setText("有人入侵");
                                        //写入数据库
                                        testdb.write_read_History(0, "00001", username);
                                        //发送入侵消息。
                                        sout.println("someonein");
                                        sout.flush();
                                        showArea.append("向  " + username + " 发出有人入侵指令" + "\n");
                                    } else {
                                        //非 “1”---即为正常状态。
                                        showStateInfo.setBackground(Color.WHITE);
                                        showStateInfo.setText("安全");
                                    }
                                }
                                br.close();

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
        //点击关闭时需要确认一次
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {  // 点击窗口关闭按钮
                int selection = JOptionPane.showConfirmDialog(ControlWindow.this, "您要断开连接并退出吗？", "提示",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (selection == JOptionPane.OK_OPTION) {    // 0--默认选择 "OK"；1--默认"Cancel"，否
                    try {
                        // Closing the socket also ends the blocking read in the connection's
                        // ServerTransThread, which then runs its own cleanup and finds the entry
                        // already removed by this window.
                        sout.close();
                        socket.close();
                        showArea.append(username + "(服务器端)" + "关闭套接字,退出控制" + "\n");
                        //退出一个用户，下线一个用户，将其登陆状态改为1（未登录）
                        testdb.onlineUser_do(username, 1);
                        //从线程列表中移除该用户
                        Deleteloginout(username);
                        setVisible(false);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        //监听模拟报警，点击后向客户端发送有人入侵指令someonein
        alarmButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //发送有人入侵命令。
                sout.println("someonein");
                sout.flush();
                showArea.append("向  " + username + " 发出有人入侵指令" + "\n");
            }
        });
        setResizable(false);
        setLocationRelativeTo(null);
    }

    /**
     * Removes each list entry whose thread under this key owns this window, so another connection
     * logged in under the same name keeps its entry.
     */
    private void Deleteloginout(String threadkey) {
        synchronized (thread_list) {
            for (int i = 0; i < thread_list.size(); i++) {// 线程列表
                ServerTransThread thread = thread_list.get(i).get(threadkey);
                if (thread != null && thread.cw == this) {// 只移除本窗口所属连接的记录
                    // The decrement compensates for the shift after removal. With entries [X, Y]
                    // and X removed at index 0, i becomes -1 and then 0, so Y, now at index 0, is
                    // still checked.
                    thread_list.remove(i--);
                    showArea.append("下线的" + threadkey + "线程号:" + thread.toString() + "\n");
                }
            }
        }
    }
}
