// Stands in for the transport client library's packet type (app.transport.client.core.packet),
// which 002's app.transport.Transport names and no folder holds.
package app.transport.client.core.packet;

public class Packet {
}
