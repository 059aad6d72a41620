/*
 * Stand-in for the attached device and for the daemon on the desktop that reaches it; not the
 * real ones. Run it with no build before the program: java stubs/DeviceStub.java stubs/samples.txt
 *
 * The daemon answers each connection on 127.0.0.1:6968 with "<device port> <device name>".
 * The device, on 127.0.0.1 at that port, takes one command line per connection, echoes it,
 * answers each output line as a packet behind a 16-byte header and closes. Its profiler's
 * samples come from the samples file, a line per symbol: <image> <count> <symbol name>.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceStub {
    static final int kDaemonPort = 6968;
    static final int kDevicePort = 6970;

    public static void main(String[] args) throws Exception
    {
        fSamplesFile = Path.of(args[0]);
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket device = new ServerSocket(kDevicePort, 50, local);
        ServerSocket daemon = new ServerSocket(kDaemonPort, 50, local);
        Thread discovery = new Thread(() -> {
            while (true) {
                try (Socket socket = daemon.accept()) {
                    socket.getOutputStream().write((kDevicePort + " stub-device\n").getBytes(StandardCharsets.US_ASCII));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        discovery.setDaemon(true);
        discovery.start();
        System.out.println("device stand-in: daemon on " + kDaemonPort + ", device on " + kDevicePort);
        while (true) {
            try (Socket socket = device.accept()) {
                String command = readLine(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                out.write((command + "\n").getBytes(StandardCharsets.US_ASCII));
                for (String line : run(command))
                    out.write(packet(line + "\n"));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            line.write(c);
        return line.toString(StandardCharsets.US_ASCII);
    }

    static byte[] packet(String payload)
    {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[16 + body.length];
        // bytes 8 to 11 hold the payload's length, little-endian; the rest of the header is zero
        for (int i = 0; i < 4; i++)
            result[8 + i] = (byte) (body.length >>> (8 * i));
        System.arraycopy(body, 0, result, 16, body.length);
        return result;
    }

    static List<String> run(String command) throws IOException
    {
        System.out.println("command: " + command);
        String opcontrol = "run file:///usr/bin/opcontrol ";
        String opreport = "run file:///usr/bin/opreport -l ";
        if (command.startsWith(opreport))
            return report(command.substring(opreport.length()));
        switch (command.startsWith(opcontrol) ? command.substring(opcontrol.length()) : "") {
            case "--init":
                fReady = true;
                return List.of("profiler initialized");
            case "--start":
                if (!fReady)
                    return List.of("error: profiler not initialized, run --init first");
                fStarted = true;
                return List.of("profiling started");
            case "--reset":
                fDumped = null;
                return List.of("samples reset");
            case "--dump":
                if (!fStarted)
                    return List.of("error: profiler not started");
                fDumped = Files.readAllLines(fSamplesFile, StandardCharsets.UTF_8);
                return List.of("samples dumped: " + fDumped.size() + " lines");
            case "--stop":
                fStarted = false;
                return List.of("profiling stopped");
            default:
                return List.of("error: unknown command " + command);
        }
    }

    static List<String> report(String path)
    {
        String image = path.substring(path.lastIndexOf('/') + 1);
        List<String[]> rows = new ArrayList<>();
        long total = 0;
        for (String line : fDumped == null ? List.<String>of() : fDumped) {
            String[] fields = line.trim().split("\\s+", 3);
            if (fields.length == 3 && fields[0].equals(image)) {
                rows.add(fields);
                total += Long.parseLong(fields[1]);
            }
        }
        if (total == 0)
            return List.of("error: no samples dumped for image " + image);
        rows.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
        List<String> result = new ArrayList<>();
        result.add("CPU: device stand-in, samples from " + fSamplesFile.getFileName());
        result.add("samples  %        image name               symbol name");
        for (String[] row : rows) {
            long count = Long.parseLong(row[1]);
            result.add(String.format(Locale.ROOT, "%-8d %-8.4f %-24s %s", count, 100.0 * count / total, image, row[2]));
        }
        result.add("");
        return result;
    }

    static Path fSamplesFile;
    static boolean fReady = false;
    static boolean fStarted = false;
    static List<String> fDumped = null;
}
