import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ProfileTest {

    @After
    public void closeWindows()
    {
        for (Window window : Window.getWindows())
            window.dispose();
    }

    /**
     * Depth-first search that checks each child before descending into it and returns the first
     * component of the type, or null if none. With several matches, the earliest in component
     * order wins.
     */
    static <T extends Component> T find(Container container, Class<T> type)
    {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** What the button does when pressed. */
    static Runnable press(Profile profile)
    {
        // The handler is called directly with the command StartStop instead of clicking the
        // JButton. Callers run it through invokeAndWait or invokeLater, so it still runs on the
        // event dispatch thread.
        return () -> profile.actionPerformed(new ActionEvent(profile, ActionEvent.ACTION_PERFORMED, "StartStop"));
    }

    static void click(Profile profile) throws Exception
    {
        // invokeAndWait returns only after the handler does, so the assertions that follow see its
        // effects.
        SwingUtilities.invokeAndWait(press(profile));
    }

    /**
     * Clicks as the button does, answers the device lookup on 6968 with the reply (null: nothing
     * listens), then reads and closes the error dialog that the click shows.
     */
    static String errorMessage(Profile profile, String reply) throws Exception
    {
        // The listening socket is opened before the press is queued so the lookup can connect.
        // With a null reply nothing is opened and the lookup finds nothing on 6968.
        ServerSocket daemon = reply == null ? null : new ServerSocket(6968, 50, InetAddress.getLoopbackAddress());
        // invokeLater leaves this thread free to accept the lookup and close the dialog, even
        // while the handler is busy on the event thread.
        SwingUtilities.invokeLater(press(profile));
        if (daemon != null) {
            // Closing both the accepted socket and the listening socket after the reply ends the
            // reply's stream and frees port 6968 for the next call.
            try (daemon; Socket socket = daemon.accept()) {
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
            }
        }
        // Polls up to 100 times, 100 ms apart (about ten seconds), for a showing JDialog. The
        // first one found is disposed on the event thread and its JOptionPane message returned.
        for (int tries = 0; tries < 100; tries++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = find((JDialog) window, JOptionPane.class);
                    SwingUtilities.invokeAndWait(window::dispose);
                    return (String) pane.getMessage();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    @Test
    public void mainOpensTheEmptyWindow() throws Exception
    {
        Profile.main(new String[0]);
        // Keeps the last showing Profile frame; if none is showing, profile stays null and the
        // next line throws NullPointerException.
        Profile profile = null;
        for (Frame frame : Frame.getFrames())
            if (frame instanceof Profile && frame.isShowing())
                profile = (Profile) frame;

        assertEquals("Device Profiler", profile.getTitle());
        assertEquals("Start Profiling", find(profile, JButton.class).getText());
        JTable table = find(profile, JTable.class);
        assertEquals(4, table.getColumnCount());
        String[] columns = {"Samples", "%", "Image", "Function"};
        for (int i = 0; i < columns.length; i++)
            assertEquals(columns[i], table.getColumnName(i));
        assertEquals(0, table.getRowCount());
    }

    @Test(timeout = 60000)
    public void startAndStopFillTheTableFromTheDevice() throws Exception
    {
        // Two images appear, but only lines for app, the last segment of the path entered below,
        // are reported. So lib.so's 7 samples drop out, and app's 30 and 10 out of 40 give 75% and
        // 25%.
        Path samples = Files.createTempFile("samples", ".txt");
        Files.writeString(samples, "app 10 main\nlib.so 7 memcpy\napp 30 operator new(unsigned int)\n");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process stub = new ProcessBuilder(java, "stubs/DeviceStub.java", samples.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            for (int tries = 0; ; tries++) {
                try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), 6968)) {
                    break;
                }
                catch (java.io.IOException notYet) {
                    if (tries > 300)
                        throw notYet;
                    Thread.sleep(100);
                }
            }
            Profile profile = new Profile();
            JTextField path = find(profile, JTextField.class);
            JButton button = find(profile, JButton.class);
            JTable table = find(profile, JTable.class);
            path.setText("/data/bin/app");

            // First press starts profiling: the path field is locked and the button offers Stop.
            click(profile);
            assertFalse(path.isEnabled());
            assertEquals("Stop Profiling", button.getText());

            // Second press stops profiling and fills the table from the report, highest count
            // first. The percent column keeps the report's four decimals as text.
            click(profile);
            assertTrue(path.isEnabled());
            assertEquals("Start Profiling", button.getText());
            assertEquals(2, table.getRowCount());
            String[][] rows = {{"30", "75.0000", "app", "operator new(unsigned int)"}, {"10", "25.0000", "app", "main"}};
            for (int row = 0; row < rows.length; row++)
                for (int column = 0; column < 4; column++)
                    assertEquals(rows[row][column], table.getValueAt(row, column));

            // A third press starts again and is expected to clear the previous rows.
            click(profile);
            assertEquals(0, table.getRowCount());
        }
        finally {
            // waitFor after destroy makes sure the process has exited, releasing 6968 and 6970
            // before the next test runs.
            stub.destroy();
            stub.waitFor();
            Files.delete(samples);
        }
    }

    @Test(timeout = 60000)
    public void startReportsAMissingDeviceAPathOrAConnection() throws Exception
    {
        Profile profile = new Profile();
        // The path field is empty here too, yet the device error wins, so the lookup reply is
        // checked before the path.
        assertEquals("Couldn't find a device to connect to.", errorMessage(profile, "nodevice"));
        // Nothing listens on 6970 in this test, so getting the path error shows the path is
        // checked before any connection to the device.
        assertEquals("Enter an executable path", errorMessage(profile, "6970 device\n"));
        assertTrue(errorMessage(profile, null).startsWith("Error initializing profiler, connection exception java.net.ConnectException"));
        // Three failed starts in a row still leave the button offering Start.
        assertEquals("Start Profiling", find(profile, JButton.class).getText());
    }

    @Test
    public void readResponseAndParseResultsSkipAnEchoEndingInCrlfAndParseResultsKeepsTheRowsAfterTheHeader() throws Exception
    {
        Profile profile = new Profile();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // The device's echo of the command is unframed and ends in CR LF; readResponse is expected
        // to skip it and return only the packet payloads.
        response.writeBytes("run file:///usr/bin/opcontrol --init\r\n".getBytes(StandardCharsets.US_ASCII));
        response.writeBytes(NCPacketInputStreamTest.packets("profiler initialized\n"));
        assertEquals("profiler initialized\n", profile.readResponse(new ByteArrayInputStream(response.toByteArray())));

        // parseResults takes a Socket, so a real loopback pair on an ephemeral port is used. The
        // device end writes everything and closes, so the client reaches end of stream after the
        // last packet.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket device = server.accept()) {
            OutputStream out = device.getOutputStream();
            out.write("run file:///usr/bin/opreport -l /bin/app\r\n".getBytes(StandardCharsets.US_ASCII));
            // Only two rows are expected. Lines before the header are ignored even when shaped
            // like a row, and the two-field line is dropped. The blank line ends the rows, so the
            // row after it is ignored. A symbol keeps its inner spaces.
            out.write(NCPacketInputStreamTest.packets(
                "CPU: test\n", "12 99.0 app not_a_row\n",
                "samples  %        image name               symbol name\n",
                "5  50.0000  app  a symbol with spaces\n", "3  30.0000\n",
                "2  20.0000  app  last\n", "\n", "9  90.0000  app  after_the_blank\n"));
            device.close();
            profile.parseResults(client);
        }
        JTable table = find(profile, JTable.class);
        assertEquals(2, table.getRowCount());
        assertEquals("5", table.getValueAt(0, 0));
        assertEquals("50.0000", table.getValueAt(0, 1));
        assertEquals("app", table.getValueAt(0, 2));
        assertEquals("a symbol with spaces", table.getValueAt(0, 3));
        assertEquals("last", table.getValueAt(1, 3));
    }
}
