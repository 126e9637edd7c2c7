package net.minecraft.network;

import java.net.SocketAddress;

/** Stand-in for a network connection: only its remote address is asked for. */
public class Connection {
    private final SocketAddress remoteAddress;

    public Connection(SocketAddress remoteAddress) { this.remoteAddress = remoteAddress; }

    public SocketAddress getRemoteAddress() { return remoteAddress; }
}
