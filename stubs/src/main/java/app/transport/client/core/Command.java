// Stands in for the transport client library's command type (app.transport.client.core), which
// 002's app.transport.Transport names and no folder holds.
package app.transport.client.core;

public class Command {
}
