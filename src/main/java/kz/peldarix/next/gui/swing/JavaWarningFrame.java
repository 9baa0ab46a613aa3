/*
 * Swing window that shows the running Java version beside a fixed minimum version and ends the
 * program when it is closed or its button is pressed. showJavaVersionWarning builds the frame and
 * lays the labels and button out on a four-row grid. It then sizes the frame, centres it on screen
 * and makes it visible.
 */
package kz.peldarix.next.gui.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JavaWarningFrame extends JFrame {

    public static void showJavaVersionWarning(){
        JavaWarningFrame frame = new JavaWarningFrame();
        // Closing the window from its title bar exits the JVM, just as the button does.
        frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints con = new GridBagConstraints();

        JLabel warningLbl = new JLabel("У вас старая версия Java");

        JLabel currentVersionLbl = new JLabel("Текущая версия:");
        JLabel currentValLbl = new JLabel(System.getProperty("java.version"));

        JLabel needVersionLbl = new JLabel("Минимально необходимая версия:");
        JLabel needValLbl = new JLabel("1.7.0_21");

        JButton okBtn = new JButton("Закрыть");
        okBtn.setPreferredSize(new Dimension(40, 60));
        okBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // dispose closes the window first, then System.exit(0) ends the program with
                // status 0.
                frame.dispose();
                System.exit(0);
            }
        });

        // One constraints object is reused for every add; GridBagLayout copies the constraints on
        // each add, so later changes affect only components added afterwards.
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets = new Insets(10, 10, 10, 10);

        con.gridx = 0;
        con.gridy = 0;
        mainPanel.add(warningLbl, con);

        // Set after the heading is added, so the heading keeps weight 0 while the labels in rows 1
        // and 2 share any extra width.
        con.weightx = 0.5;

        con.gridx = 0;
        con.gridy = 1;
        mainPanel.add(currentVersionLbl, con);

        con.gridx = 1;
        con.gridy = 1;
        mainPanel.add(currentValLbl, con);

        con.gridx = 0;
        con.gridy = 2;
        mainPanel.add(needVersionLbl, con);

        con.gridx = 1;
        con.gridy = 2;
        mainPanel.add(needValLbl, con);

        con.fill = GridBagConstraints.NONE;
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the button spans to the end of
        // its row, and fill NONE keeps it at its preferred size.
        con.gridwidth = 0;
        con.gridheight = 2;
        con.gridx = 0;
        con.gridy = 3;
        mainPanel.add(okBtn, con);

        frame.add(mainPanel);

        frame.setResizable(false);
        frame.setSize(new Dimension(350,200));
        // Centring reads getSize, so it must come after setSize.
        setLocationToCenter(frame);
        frame.setVisible(true);
    }

    private static void setLocationToCenter(JavaWarningFrame frame){
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameDimension = frame.getSize();
        // For example, on a 1920x1080 screen the 350x200 frame is placed at x = 960 - 175 = 785
        // and y = 540 - 100 = 440.
        int x = (int)(dimension.getWidth()/2 - frameDimension.getWidth()/2);
        int y = (int)(dimension.getHeight()/2 - frameDimension.getHeight()/2);
        frame.setLocation(x,y);
    }


}
