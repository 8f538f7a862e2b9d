// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.message.v1;

public class ClientSendMessageEvents {
}
