/*
 * Runs a remote profiling session from a Swing window whose single button alternates between
 * starting and stopping. On start it reads a device port from a local socket reply, then sends the
 * opcontrol init, start and reset commands, each over a fresh socket. On stop it sends dump and
 * stop, then opens a connection for an opreport listing and parses its rows into the TableModel
 * that the JTable displays. Each reply begins with an echoed command line, which is skipped by
 * hand; the rest is read through NCPacketInputStream so packet headers are dropped.
 * fCollectingData and fDevicePort carry state from one button press to the next.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * The GUI interface to the remote profiler
 */
class Profile extends JFrame implements ActionListener {

    /**
     * Puts the header panel (text field plus button) above a scrolling results table, then shows
     * the frame; button clicks reach actionPerformed through the listener registered here.
     */
    public Profile()
    {
        setLayout(new BorderLayout());

        SpringLayout headerLayout = new SpringLayout();
        JPanel header = new JPanel(headerLayout);
        fExecutableName = new JTextField(0);
        fStartStop = new JButton("Start Profiling");
        fStartStop.setActionCommand("StartStop");
        fStartStop.addActionListener(this);

        header.add(fStartStop);
        header.add(fExecutableName);

        // The field's east edge is tied to the button's west edge plus 5, and the header's bottom
        // sits 5 below the field, so the field stretches while the button stays pinned to the east
        // side.
        headerLayout.putConstraint(SpringLayout.NORTH, fExecutableName, 5, SpringLayout.NORTH, header);
        headerLayout.putConstraint(SpringLayout.NORTH, fStartStop, 5, SpringLayout.NORTH, header);
        headerLayout.putConstraint(SpringLayout.SOUTH, header, 5, SpringLayout.SOUTH, fExecutableName);
        headerLayout.putConstraint(SpringLayout.EAST, fExecutableName, 5, SpringLayout.WEST, fStartStop);
        headerLayout.putConstraint(SpringLayout.EAST, fStartStop, 5, SpringLayout.EAST, header);
        headerLayout.putConstraint(SpringLayout.WEST, fExecutableName, 5, SpringLayout.WEST, header);

        add(header, BorderLayout.PAGE_START);

        fTableModel = new TableModel();
        fResults = new JTable(fTableModel);
        setTitle("Device Profiler");
        add(new JScrollPane(fResults), BorderLayout.CENTER);

        pack();
        // Called after pack, so the frame opens at 640 by 480 rather than at its packed size.
        setSize(640, 480);
        setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Reads characters until the server closes the connection, so the whole reply is buffered
     * before any parsing starts.
     */
    int findDevice() throws IOException
    {
        // look for the device on a hardcoded local port; the reply starts
        // with the device port followed by a space
        Socket socket = new Socket("localhost", 6968);
        InputStream source = socket.getInputStream();
        StringBuffer sb = new StringBuffer();
        try {
            while (true)
            {
                int c = source.read();
                if (c<0)
                    break;
                sb.append((char)c);
            }
        }
        finally {
            socket.close();
        }
        String result = sb.toString();
        int space = result.indexOf(' ');
        if (space<0)
            return -1;
        // For a reply "5555 emulator" the text before the first space gives 5555; a non-numeric
        // prefix throws NumberFormatException.
        return Integer.parseInt(result.substring(0, space), 10);
    }

    /**
     * The socket is left open so the caller can read the reply; the caller must close it.
     */
    Socket openCommandConnection(int port, String command) throws IOException
    {
        System.out.println("Sending command " + command + " to device");
        Socket socket = new Socket("localhost", port);
        socket.getOutputStream().write(command.getBytes());
        return socket;
    }

    /**
     * Reads the whole reply before returning, so calls made one after another run strictly in
     * order.
     */
    String sendCommandToDevice(int port, String command) throws IOException
    {
        Socket socket = openCommandConnection(port, command);
        try {
            String result = readResponse(socket.getInputStream());
            System.out.println("response = " + result);
            return result;
        }
        finally {
            socket.close();
        }
    }

    /**
     * Returns "" if the stream ends before the echoed line's LF; otherwise returns the decoded
     * payload bytes with packet headers removed.
     */
    String readResponse(InputStream source) throws IOException
    {
        // The response includes netcat binary packet headers.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        // the first line is the command echoed back, skip it
        while (true) {
            int character = source.read();
            if (character<0)
                return "";
            // the line ends at its LF, so a CR before it is skipped with the echo
            if (character=='\n')
                break;
        }
        InputStream input = new NCPacketInputStream(source);
        while (true) {
            int bytesRead = input.read(buffer);
            if (bytesRead < 0)
                break;
            result.write(buffer, 0, bytesRead);
        }
		// Bytes are decoded with the platform default charset.
		return result.toString();
	}

    /**
     * A small state machine: state 0 skips preamble lines, and state 1 turns each line into a
     * table row.
     */
    public void parseResults(java.net.Socket socket) throws java.io.IOException
    {
        InputStream source = socket.getInputStream();
        // the first line is the command echoed back, skip it
        while (true) {
            int character = source.read();
            if (character < 0)
                return;
            if (character == '\n')
                break;
        }
        // Line splitting happens on payload bytes only, because NCPacketInputStream sits below the
        // reader.
        BufferedReader in = new BufferedReader(new InputStreamReader(new NCPacketInputStream(source)));

        int state=0;

        while (true) {
            String nextLine = in.readLine();
            if (nextLine == null)
                break;

            if (state == 0) {
                // skip everything up to the header line starting with "samples";
                // the rows after it have the form:
                // samples  %        image name               symbol name
                if (nextLine.startsWith("samples"))
                    state = 1;
            }
            else {
                StringTokenizer st = new StringTokenizer(nextLine);
                // The equals check adds nothing, since an empty line also has no tokens.
                if (!st.hasMoreTokens() || nextLine.equals(""))
                    // a blank line ends the results
                    break;

                try {
                    // The first three tokens are fixed columns and everything left is joined with
                    // single spaces, so "120 35.2 libc.so foo bar" gives the symbol "foo bar".
                    String samples = st.nextToken();
                    String percent = st.nextToken();
                    String image = st.nextToken();
                    String symbol = st.nextToken();
                    while (st.hasMoreTokens()) {
                        symbol = symbol + " " + st.nextToken();
                    }
                    // The row is added only after all four tokens are read, so a short line never
                    // leaves a partial row behind.
                    fTableModel.insertRow(samples, percent, image, symbol);
                }
                catch (NoSuchElementException e)
                {
                    // A line with fewer than four tokens is logged and skipped, and parsing
                    // carries on.
                    System.out.println("while parsing line \""+nextLine+"\"");
                    e.printStackTrace();
                }
            }
        }
        // insertRow fires no events itself, so the table learns of the new rows only here, once,
        // after the loop.
        fTableModel.finishUpdate();
    }

    public void actionPerformed(ActionEvent e)
    {
        if (!fCollectingData) {
            // It's time to start collecting data
            try {
                // findDevice returns -1 when the reply has no space, and the check below catches
                // that.
                fDevicePort = findDevice();
                if (fDevicePort <= 0) {
                    JOptionPane.showMessageDialog(this, "Couldn't find a device to connect to.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (fExecutableName.getText().equals("")) {
                    JOptionPane.showMessageDialog(this, "Enter an executable path", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Old results are cleared before a new run so the two reports do not mix.
                fTableModel.removeAllElements();
                // These commands are sent in order, and each one waits for its full reply before
                // the next is sent.
                sendCommandToDevice(fDevicePort, "run file:///usr/bin/opcontrol --init\n");
                sendCommandToDevice(fDevicePort, "run file:///usr/bin/opcontrol --start\n");
                sendCommandToDevice(fDevicePort, "run file:///usr/bin/opcontrol --reset\n");
                fExecutableName.disable();
                fCollectingData = true;
                fStartStop.setLabel("Stop Profiling");

            }
            catch (java.io.IOException exception) {
                JOptionPane.showMessageDialog(this, "Error initializing profiler, connection exception " + exception, "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else {
            // It's time to stop collecting data
            fStartStop.setLabel("Start Profiling");
            fCollectingData = false;
            fExecutableName.enable();
            try {
                sendCommandToDevice(fDevicePort, "run file:///usr/bin/opcontrol --dump\n");
                sendCommandToDevice(fDevicePort, "run file:///usr/bin/opcontrol --stop\n");
                // the executable text is appended as is.
                Socket socket = openCommandConnection(fDevicePort, "run file:///usr/bin/opreport -l " + fExecutableName.getText() + "\n");
                try {
                    // Parsing reads straight from this socket, and the finally block closes it
                    // even if parsing throws.
                    parseResults(socket);
                }
                finally {
                    socket.close();
                }
            }
            catch (java.io.IOException exception) {
                JOptionPane.showMessageDialog(this, "A connection error occured reading back profile information" + exception, "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
    }

    public static void main(String[] args)
    {
        new Profile();
    }
    /**
     * Picks which branch actionPerformed takes on the next click.
     */
    private boolean fCollectingData = false;
    /**
     * Set when profiling starts and used again when it stops.
     */
    private int fDevicePort;
    private TableModel fTableModel;
    private JTable fResults;
    private JTextField fExecutableName;
    private JButton fStartStop;
}
