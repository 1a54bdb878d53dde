// Stand-in for the NMS MinecraftServer (not the real server): the recent TPS figures only.
package net.minecraft.server.v1_8_R3;

public class MinecraftServer {
	private static final MinecraftServer SERVER = new MinecraftServer();

	/** 1, 5 and 15 minute averages of the ticks per second, updated by the tick loop. */
	public final double[] recentTps = {20, 20, 20};

	public static MinecraftServer getServer() {
		return SERVER;
	}
}
