/*
 * Receives TeamSpeak server events for the bot. Private text messages are dispatched to registered
 * commands or custom replies, and client joins and leaves are tracked to add up the online time of
 * verified users. Several server and channel changes are written to the event log. Two maps shared
 * by onClientJoin and onClientLeave hold the state: cache maps a session client id to a unique
 * identifier, and joinTimes maps that identifier to a join time in milliseconds. A leave finds
 * data only if this listener saw the matching join.
 */
package de.bellevik.cbotspigot.teamspeak.listeners;

import com.github.theholywaffle.teamspeak3.api.event.ChannelCreateEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDeletedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDescriptionEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelPasswordChangedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientJoinEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientLeaveEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.PrivilegeKeyUsedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ServerEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.TS3Listener;
import com.github.theholywaffle.teamspeak3.api.event.TextMessageEvent;

import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.Messages;
import de.bellevik.cbotspigot.general.PrefixManager;
import de.bellevik.cbotspigot.general.Settings;
import de.bellevik.cbotspigot.general.UtilClass;
import de.bellevik.cbotspigot.spigot.SpigotMain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TeamspeakListener implements TS3Listener {

    /**
     * Join timestamp per unique identifier, set on join and removed on leave.
     */
    private Map<String, Long> joinTimes = new HashMap<String, Long>();
    /**
     * Session client id to unique identifier, needed because the leave handler resolves the client
     * only by its id.
     */
    private Map<Integer, String> cache = new HashMap<Integer, String>();

    @Override
    public void onTextMessage(TextMessageEvent textMessageEvent) {
        // Messages sent by the bot itself are ignored so that its own replies are not parsed as
        // commands; whoAmI is queried for every message.
        if (textMessageEvent.getInvokerId() == SpigotMain.getInstance().getBot().getTs3Api().whoAmI().getId()) return;
        // The command key is the first space-separated word in lower case, so "Verify abc" looks
        // up "verify".
        if (SpigotMain.getInstance().getCommandManager().getCommands().containsKey(textMessageEvent.getMessage().toLowerCase().split(" ").length > 0 ? textMessageEvent.getMessage().toLowerCase().split(" ")[0] : textMessageEvent.getMessage().toLowerCase())) {
            // The split is redone on the original text so arguments keep their case: "Verify AbC"
            // gives cmd "Verify" and args ["AbC"].
            String[] in = textMessageEvent.getMessage().split(" ");
            String cmd = in[0];
            String[] args = Arrays.copyOfRange(in, 1, in.length);

            // The command is fetched with the same lowercased key checked above, and the invoking
            // client is resolved from its unique id.
            SpigotMain.getInstance().getCommandManager().getCommands().get(cmd.toLowerCase()).onExecution(
                    cmd,
                    args,
                    SpigotMain.getInstance().getBot().getTs3Api().getClientByUId(textMessageEvent.getInvokerUniqueId())
            );
        } else if (SpigotMain.getInstance().getCommandManager().getCustomCommands().containsKey(textMessageEvent.getMessage().toLowerCase())) {
            // Custom commands must match the whole lowercased message, so any extra word prevents
            // a match; the reply is the stored text.
            SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(
                    textMessageEvent.getInvokerId(),
                    SpigotMain.getInstance().getCommandManager().getCustomCommands().get(
                            textMessageEvent.getMessage().toLowerCase()
                    )
            );
        } else {
            // Any other message gets the command-not-found reply.
            SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(
                    textMessageEvent.getInvokerId(),
                            PrefixManager.getPrefix(false) + Messages.getMessage("teamspeak.command-not-found")
            );
        }
    }

    @Override
    public void onClientJoin(ClientJoinEvent clientJoinEvent) {
        // Tracking is recorded before the welcome checks, so a later leave can resolve the client
        // even when no welcome is sent.
        this.getCache().put(clientJoinEvent.getClientId(), clientJoinEvent.getUniqueClientIdentifier());
        this.getJoinTimes().put(clientJoinEvent.getUniqueClientIdentifier(), System.currentTimeMillis());
        UtilClass.sendEventLog("Client "+clientJoinEvent.getClientNickname()+" (DBID: "+clientJoinEvent.getClientDatabaseId()+", UUID: "+clientJoinEvent.getUniqueClientIdentifier()+") has joined");

        // When welcome messages are disabled the handler stops here, after tracking.
        if (!FileManager.getFileManager().getSettings().getBoolean("bot.welcome-message.boolean"))
            return;
        // Unless BOT_WRITE_VERIFIED parses as true, verified clients are not greeted.
        if (!Boolean.valueOf(Settings.getValue(Settings.Value.BOT_WRITE_VERIFIED).toString())) {
            if (UtilClass.isVerified(clientJoinEvent.getUniqueClientIdentifier()))
                return;
        }

        // The configured welcome text has its name, database id and unique id placeholders filled
        // in before it is sent.
        SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(
                clientJoinEvent.getClientId(),
                FileManager.getFileManager().getSettings().getString("bot.welcome-message.message")
                        .replace("%client-name%", clientJoinEvent.getClientNickname())
                        .replace("%client-db-id%", clientJoinEvent.getClientDatabaseId() + "")
                        .replace("%client-unique-id%", clientJoinEvent.getUniqueClientIdentifier())
        );
    }

    @Override
    public void onClientLeave(ClientLeaveEvent clientLeaveEvent) {
        // Only verified clients have their time counted, and their identifier is looked up through
        // the cache.
        if (UtilClass.isVerified(this.getCache().get(clientLeaveEvent.getClientId()))) {
            // Adds this session's length to the stored total for the identifier; getLong yields 0
            // when the key is absent. Example: stored 5000, joined at 1000, left at 61000 gives
            // 5000 + 61000 - 1000 = 65000.
            SpigotMain.getInstance().getTopTeamspeakUser().getTopTeamspeakUserConfig().set(
                    this.getCache().get(clientLeaveEvent.getClientId()),
                    SpigotMain.getInstance().getTopTeamspeakUser().getTopTeamspeakUserConfig().getLong(this.getCache().get(clientLeaveEvent.getClientId()))
                            + System.currentTimeMillis() - this.getJoinTimes().get(this.getCache().get(clientLeaveEvent.getClientId())));
            // The total is written to disk on every leave.
            SpigotMain.getInstance().getTopTeamspeakUser().save();
        }
        UtilClass.sendEventLog("Client "+clientLeaveEvent.getInvokerName()+" (UUID: "+this.getCache().get(clientLeaveEvent.getClientId())+") has left");
        // joinTimes is cleared through the cache before the cache entry is removed, because that
        // removal needs the identifier.
        this.getJoinTimes().remove(this.getCache().get(clientLeaveEvent.getClientId()));
        this.getCache().remove(clientLeaveEvent.getClientId());
    }

    @Override
    public void onServerEdit(ServerEditedEvent serverEditedEvent) {
        // The invoker's database id needs an extra query by unique id.
        UtilClass.sendEventLog("Server was edited by "+serverEditedEvent.getInvokerName()+" (DBID: "+SpigotMain.getInstance().getBot().getTs3Api().getDatabaseClientByUId(serverEditedEvent.getInvokerUniqueId()).getDatabaseId()+", UUID: "+serverEditedEvent.getInvokerUniqueId()+")");
    }

    /**
     * Channel edits are received but not acted on.
     */
    @Override
    public void onChannelEdit(ChannelEditedEvent channelEditedEvent) {

    }

    @Override
    public void onChannelDescriptionChanged(ChannelDescriptionEditedEvent channelDescriptionEditedEvent) {

    }

    @Override
    public void onClientMoved(ClientMovedEvent clientMovedEvent) {

    }

    @Override
    public void onChannelCreate(ChannelCreateEvent channelCreateEvent) {
        UtilClass.sendEventLog("Channel "+channelCreateEvent.getChannelId()+" was created by "+channelCreateEvent.getInvokerName());
    }

    @Override
    public void onChannelDeleted(ChannelDeletedEvent channelDeletedEvent) {
        UtilClass.sendEventLog("Channel "+channelDeletedEvent.getChannelId()+" was deleted by "+channelDeletedEvent.getInvokerName());
    }

    @Override
    public void onChannelMoved(ChannelMovedEvent channelMovedEvent) {
        UtilClass.sendEventLog("Channel "+channelMovedEvent.getChannelId()+" was moved by "+channelMovedEvent.getInvokerName());
    }

    @Override
    public void onChannelPasswordChanged(ChannelPasswordChangedEvent channelPasswordChangedEvent) {

    }

    @Override
    public void onPrivilegeKeyUsed(PrivilegeKeyUsedEvent privilegeKeyUsedEvent) {
        UtilClass.sendEventLog("Privilege Key "+privilegeKeyUsedEvent.getPrivilegeKey()+" was used by "+privilegeKeyUsedEvent.getInvokerName());
    }

    /**
     * Returns the live map, so callers share and can change this listener's state.
     */
    public Map<String, Long> getJoinTimes() {
        return joinTimes;
    }

    public Map<Integer, String> getCache() {
        return cache;
    }
}
