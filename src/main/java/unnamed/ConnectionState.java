/*
 * Link phases for the socket (BTV2) and GATT (BTV4) paths, with IDLE between links.
 */
package unnamed;

enum ConnectionState {
    IDLE, 
    SCANNING_BTV2, 
    CONNECTING_BTV2, 
    CONNECTED_BTV2, 
    SCANNING_BTV4, 
    CONNECTING_BTV4, 
    CONNECTED_BTV4;
}
