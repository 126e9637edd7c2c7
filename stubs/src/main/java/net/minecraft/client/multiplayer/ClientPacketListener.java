package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

/** Stand-in for the client's play connection handler. */
public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }
}
