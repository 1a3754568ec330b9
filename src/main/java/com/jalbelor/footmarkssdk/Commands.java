/*
 * Builds one batch of beacon commands from a server JSON array. Each array element carries an id,
 * a type and a "cmd" list of key/value pairs. Every pair becomes a Command bound to the given
 * beacon.
 */
package com.jalbelor.footmarkssdk;

import com.jalbelor.footmarkssdk.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class Commands {

    List<Command> commands = new ArrayList<Command>();
    String _id;
    Command.CommandType commandType;

    public Commands(FMBeacon beacon, JsonArray arrayOfCommandArrays) {
        for (JsonElement arrayElem : arrayOfCommandArrays) {
            JsonObject arrayObj = arrayElem.getAsJsonObject();
            if (arrayObj != null) {
                // Overwritten for each element, so with elements A then B the batch keeps B's id
                // and type but holds the commands of both.
                _id = Utils.getStringElem(arrayObj, "_id");
                commandType = Command.getCommandTypeForString(Utils.getStringElem(arrayObj, "type"));
                JsonArray commandsForId = Utils.getArrayElem(arrayObj, "cmd");
                for (JsonElement commandElem : commandsForId) {
                    JsonObject commandObj = commandElem.getAsJsonObject();
                    Command.CommandKey commandKey = Command.getCommandKeyForString(Utils.getStringElem(commandObj, "key"));
                    // The value is read as an int and passed unchanged into the Command.
                    int commandValue = Utils.getIntElem(commandObj, "value");
                    Command comm = new Command(beacon, commandType, commandKey, commandValue);
                    commands.add(comm);
                }
            }
        }
    }
}
