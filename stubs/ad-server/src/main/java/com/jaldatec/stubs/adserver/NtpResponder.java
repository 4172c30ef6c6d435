/*
 * Stand-in for the NTP server that the SDK's clock asks: answers each NTP request on 127.0.0.1
 * with this machine's clock, using commons-net's NTP packet classes.
 */
package com.jaldatec.stubs.adserver;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class NtpResponder implements Runnable {

    private final DatagramSocket socket;

    NtpResponder(int port) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void start() {
        Thread thread = new Thread(this, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(new byte[48], 48);
                socket.receive(in);
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(in);

                NtpV3Impl answer = new NtpV3Impl();
                answer.setMode(NtpV3Packet.MODE_SERVER);
                answer.setVersion(request.getVersion());
                // Stratum is fixed at 1 and the reference time is the receipt moment, whereas an
                // NTP server reports its own stratum and last clock update; reference ID and root
                // fields stay zero here.
                answer.setStratum(1);
                answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
                answer.setReceiveTimeStamp(received);
                answer.setReferenceTime(received);
                answer.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = answer.getDatagramPacket();
                out.setAddress(in.getAddress());
                out.setPort(in.getPort());
                socket.send(out);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("NTP stand-in: " + e);
                }
            }
        }
    }
}
