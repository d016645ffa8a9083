/*
 * Entry point of the server: it builds the main monitoring window, then accepts TCP connections
 * without end and hands each socket to a new self-starting ServerTransThread. The window's static
 * text area, the TestDB instance and the synchronized list of online connections are shared with
 * every connection thread and control window, and all of them append log lines to that area. The
 * buttons list CSI data and history from the database, reveal the control windows of logged-in
 * users, and open the project introduction.
 */
package test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/* 接收用户连接； 为每个连接创建一个线程； 一个连接可以传输多个命令和数据；
 */
public class ServerMain extends JFrame {
    // 管理线程(记录每个在线客户端的线程)
    private static List<Map<String, ServerTransThread>> thread_list = Collections.synchronizedList(new ArrayList<>());//所创建的线程，登陆了的；各客户端线程共用，遍历时锁住它
    static JButton start = new JButton("显示实时CSI");
    static JButton showLog = new JButton("读取历史记录");
    static JButton manager = new JButton("管理用户");
    static JButton showInfo = new JButton("系统简介");
    /**
     * Assigned only in the constructor, so main must build the window before any connection thread
     * receives it.
     */
    static TestDB db;  // 数据库
    static ImageIcon imageIcon = new ImageIcon("D://ecllipse/Myjavaway/src/clientphoto.jpg");
    /**
     * This anonymous subclass draws the image scaled to the area's current size, then lets normal
     * painting put the text on top. Being non-opaque keeps the text area from painting its own
     * background over the image.
     */
    static JTextArea showArea = new JTextArea() {// 显示区
        Image image = imageIcon.getImage();
        Image grayImage = GrayFilter.createDisabledImage(image);

        {
            setOpaque(false);
        }

        public void paint(Graphics g) {
            int width = this.getWidth();
            int height = this.getHeight();
            g.drawImage(imageIcon.getImage(), 0, 0, width, height, this);//绘制到显示区的大小
            super.paint(g);
        }
    };

    public ServerMain() throws Exception {
        db = new TestDB();
        showArea.append("连接数据库CSIDB成功\n");
        setTitle("服务器端");
        setSize(600, 400);
        showArea.setEditable(false);//不可编辑
        JLabel timechange = new JLabel();//时间标签
        add(timechange, BorderLayout.NORTH);

        JScrollPane jslp = new JScrollPane(showArea);// 显示区上加入滚动区域
        jslp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        showArea.setFont(new Font("楷体", Font.PLAIN, 16));
        showArea.setForeground(Color.black);//显示区字体颜色

        //设置按钮
        JPanel control = new JPanel();
        control.setLayout(new GridLayout(1, 4));
        control.add(start);
        control.add(showLog);
        control.add(manager);
        control.add(showInfo);


        add(jslp, BorderLayout.CENTER);
        add(control, BorderLayout.SOUTH);

		start.addActionListener(
				  new ActionListener() {
				   public void actionPerformed(ActionEvent e) {
					   // Each click appends every string returned by read_CSI to the log, one per
					   // line.
					   for (String csi : db.read_CSI()) {
						   showArea.append(csi + "\n");
					   }
				   }
				  }
				);
		
		showLog.addActionListener(
				  new ActionListener() {
				   public void actionPerformed(ActionEvent e) {
					   // The history call with 1 and two nulls returns the lines appended here,
					   // one per line on each click.
					   for (String log : db.write_read_History(1, null, null)) {
						   showArea.append(log + "\n");
					   }
				   }
				  }
				);
		
		manager.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Locking keeps connection threads from adding or removing entries during
						// the loop. Control windows are created hidden, and this is where they
						// become visible.
						synchronized (thread_list) {
							for (Map<String, ServerTransThread> map : thread_list) {
								for (ServerTransThread thread : map.values()) {
									if (thread.cw != null) {
										thread.cw.setVisible(true);
									}
								}
							}
						}
					}
					}
				);
		
		showInfo.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A new introduction frame is built on every click.
						ShowProjectInfo show=new ShowProjectInfo();
						show.showInfo();
					}
					}
				);
        //点击关闭时需要确认一次
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {  // 点击窗口关闭按钮
                int selection = JOptionPane.showConfirmDialog(ServerMain.this, "您要退出吗？", "提示",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (selection == JOptionPane.OK_OPTION) {  // 0--默认选择 "OK"；1--默认"Cancel"，否
                    // Ends the JVM, which stops the accept loop and every connection thread along
                    // with the window.
                    System.exit(0);        // 退出
                }
            }
        });
        setLocationRelativeTo(null);
        setResizable(false);
        setVisible(true);
    }

    public static void main(String[] args) throws Exception {
        int port = 8099; 
        // The constructor opens the database, so it has to run before the accept loop passes db to
        // connection threads.
        new ServerMain();
        ServerSocket s = new ServerSocket(port);
        //记录一下地址
        showArea.append("服务器端地址：" + InetAddress.getLocalHost().getHostAddress() + "\n");

        try {
            while (true) {//等待连接
                // accept blocks until a client connects. The new thread starts itself in its
                // constructor, so no reference to it is kept here.
                Socket incoming = s.accept();
                showArea.append(incoming.getInetAddress() + ":" + incoming.getPort() + "终端连接成功，等待登录。。。。。" + "\n");
                new ServerTransThread(showArea, db, incoming, thread_list);//为每个连接建立一个线程
            }
        } catch (Exception e) {
            // An exception from accept leaves the loop and ends main, while the window and
            // existing connection threads keep running.
            e.printStackTrace();
        }

    }
}
