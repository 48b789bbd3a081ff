package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import standin.gps.NmeaStream;

/**
 * Stand-in serial port for MicroEmulator's Connector ("comm:<port>;baudrate=<n>", e.g. the GPS
 * port "comm:AT5;baudrate=9600"): the port has a GPS receiver on it, so its input is the NMEA
 * stream of the track walker (see standin.gps.TrackWalker for the track file) and what is written
 * to it is dropped. Each open is a fresh port that starts at the track's first point.
 */
public final class Connection implements ConnectionImplementation, CommConnection {

    private int baudRate = 9600;
    private NmeaStream input;
    private boolean closed = false;

    public Connection() {
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        int at = name.indexOf("baudrate=");
        if (at >= 0) {
            int end = name.indexOf(';', at);
            baudRate = Integer.parseInt(name.substring(at + 9, end < 0 ? name.length() : end));
        }
        input = new NmeaStream();
        return this;
    }

    public InputStream openInputStream() throws IOException {
        if (closed) {
            throw new IOException("port closed");
        }
        return input;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        if (closed) {
            throw new IOException("port closed");
        }
        return new OutputStream() {
            public void write(int b) throws IOException {
                if (closed) {
                    throw new IOException("port closed");
                }
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Any rate is accepted and only stored; there is no port to set, and the NMEA stream's pace
     * does not depend on it.
     */
    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public void close() throws IOException {
        closed = true;
        if (input != null) {
            input.close();
        }
    }
}
