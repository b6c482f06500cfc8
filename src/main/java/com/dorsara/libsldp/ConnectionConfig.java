package com.dorsara.libsldp;

/**
 * What ConnectionManager hands to a connection: the id it keys the connection by, the address,
 * and the names taken from the uri (app and stream for RTMP/SLDP, stream and credentials for
 * Icecast).
 */
class ConnectionConfig {
    int id;
    String host;
    int port;
    boolean secure;
    String app;
    String stream;
    String username;
    String password;
}
