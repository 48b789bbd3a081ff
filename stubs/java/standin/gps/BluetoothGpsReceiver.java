package standin.gps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in Bluetooth GPS receiver: a device on BlueCove's emulated Bluetooth stack that can be
 * discovered, offers a serial-port service (UUID 0x1101) and streams $GPGGA and $GPRMC sentences
 * of the walked track (standin.gps.TrackWalker: system properties gps.track and gps.speed) to each
 * client that connects, one sentence pair a second, until the client goes away.
 *
 * Run it in its own JVM beside the emulator server (com.intel.bluetooth.emu.EmuServer), with
 * -Dbluecove.stack=emulator and bluecove + bluecove-emu on the class path before MicroEmulator.
 */
public final class BluetoothGpsReceiver {

    public static final UUID SERIAL_PORT = new UUID(0x1101L);

    private BluetoothGpsReceiver() {
    }

    public static void main(String[] args) throws IOException {
        new TrackWalker(); // fails at once on a bad track file
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        String url = "btspp://localhost:" + SERIAL_PORT.toString() + ";name=GPS receiver;authenticate=false;encrypt=false";
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(url);
        System.out.println("GPS receiver stand-in " + local.getBluetoothAddress() + " \"" + local.getFriendlyName()
                + "\" offers " + url);
        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("GPS receiver stand-in: client connected");
            Thread sender = new Thread("GpsReceiverClient") {
                public void run() {
                    serve(connection);
                }
            };
            sender.setDaemon(true);
            sender.start();
        }
    }

    /** Copies the NMEA stream to the client until writing fails. */
    static void serve(StreamConnection connection) {
        InputStream nmea = null;
        OutputStream out = null;
        try {
            // Each client gets a fresh walker through this NmeaStream and so starts at the track's
            // first point, unlike one real receiver shared by clients.
            nmea = new NmeaStream();
            out = connection.openOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = nmea.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("GPS receiver stand-in: client gone (" + e.getMessage() + ")");
        } finally {
            try {
                if (nmea != null) {
                    nmea.close();
                }
                if (out != null) {
                    out.close();
                }
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
