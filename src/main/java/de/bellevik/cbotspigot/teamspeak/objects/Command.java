package de.bellevik.cbotspigot.teamspeak.objects;

import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

/**
 * Base for commands; each subclass supplies its behaviour by implementing onExecution.
 */
public abstract class Command {

    // Executes a command with the specified label, given arguments and the executing client
    public abstract void onExecution(final String label, final String[] args, final Client client);

}
