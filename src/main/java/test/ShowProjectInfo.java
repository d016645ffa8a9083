/*
 * Frame that shows a scrollable, read-only text area painted over an introduction image loaded
 * from the classpath resource "/image/introduction.png". ServerMain creates one per click and
 * calls showInfo to lay it out and display it.
 */
package test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class ShowProjectInfo extends JFrame {
    ImageIcon imageIcon = new ImageIcon(this.getClass().getResource("/image/introduction.png"));
    Image image = imageIcon.getImage();
    JTextArea showArea = new JTextArea() {
        Image grayImage = GrayFilter.createDisabledImage(image);

        {
            setOpaque(false);
        }

        // The image is stretched to the area's size, then the non-opaque text area paints its text
        // over it.
        public void paint(Graphics g) {
            int width = this.getWidth();
            int height = this.getHeight();
            g.drawImage(imageIcon.getImage(), 0, 0, width, height, this);
            super.paint(g);
        }
    };

    /**
     * Components are added on every call, so ServerMain calls this once on each fresh instance.
     */
    public void showInfo() {

        setTitle("系统简介");
        setSize(700, 1000);
        showArea.setEditable(false);
        JLabel timechange = new JLabel();
        add(timechange, BorderLayout.NORTH);
        JScrollPane jslp = new JScrollPane(showArea);
        jslp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        showArea.setFont(new Font("楷体", Font.PLAIN, 16));
        showArea.setForeground(Color.black);
        add(jslp, BorderLayout.CENTER);
        setVisible(true);
        setResizable(false);
        setLocationRelativeTo(null);
    }
}
