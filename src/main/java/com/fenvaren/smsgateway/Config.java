package com.fenvaren.smsgateway;

/**
 * These values are compile-time constants, so changing any of them requires rebuilding the app.
 */
public class Config {
    // Base URL of the gateway server
    public static final String SERVER_BASE_URL = "https://relay.example";
    
    // WebSocket endpoint of the gateway server
    public static final String WEBSOCKET_URL = "wss://relay.example/gateway";
    
    // Security secret to authorize gateway connection
    public static final String GATEWAY_SECRET = "YOUR_GATEWAY_SECRET";
}
