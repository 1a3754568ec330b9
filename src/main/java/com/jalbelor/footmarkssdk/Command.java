package com.jalbelor.footmarkssdk;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Commands to do things like write the advertisement interval, write the broadcast range, etc.
 */
public class Command {

    public enum CommandType {
        CommandTypeUnknown,
        CommandTypeFWSetting,
        CommandTypeFWFlash,
    }
    public enum CommandStatus {
        CommandStatusNotStarted,
        CommandStatusExecuting,
        CommandStatusComplete,
        CommandStatusFailed,
    }
    public enum CommandKey {
        CommandKeyUnknown,
        // Firmware setting keys
        CommandKeyWriteAdvInt,
        CommandKeyReadAdvInt,
        CommandKeyWriteBroadcastRange,
        CommandKeyWriteBusHourClock,
        CommandKeyReadProxUUID,
        CommandKeyWriteProxUUID,
        // Firmware Flash Command:
        CommandKeyWriteFWImage,

        // SDK command & settings:
        CommandKeyPulseDelay,

    }

    /**
     * Each list is indexed by enum ordinal, so its entries must stay in the same order and count
     * as its enum.
     */
    private static List<String> CommandKeyStrings = Arrays.asList( "UNKNOWN", "writeAdvInterval", "readAdvInterval", "writeBroadcastRange", "writeBusHourClock", "readProxUUID", "writeProxUUID", "writeFWImage", "pulseDelay" );
    private static List<String> CommandTypeNameString = Arrays.asList( "UNKNOWN", "fwsetting", "fwflash" );
    private static List<String> CommandStatusNameString = Arrays.asList( "Not Started", "Executing", "Complete", "Failed" );

    /**
     * Get the CommandType as an Enum object for the given String key.
     *
     * @param type - key for the CommandType enum that will be returned.
     */
    static CommandType  getCommandTypeForString( String type ){
        // unknown strings map to CommandTypeUnknown
        int index = CommandTypeNameString.indexOf(type);
        // Matching is case-sensitive, and null also yields -1. For example, "fwflash" is index 2,
        // giving CommandTypeFWFlash.
        return CommandType.values()[index < 0 ? 0 : index];
    }

    /**
     * Get the CommandKey as an Enum object for the given String key.
     *
     * @param key - key for the CommandKey enum that will be returned.
     */
    static CommandKey    getCommandKeyForString( String key ){
        // unknown strings map to CommandKeyUnknown
        int index = CommandKeyStrings.indexOf(key);
        // For example, "pulseDelay" is index 8, giving CommandKeyPulseDelay, the last constant.
        return CommandKey.values()[index < 0 ? 0 : index];
    }

    CommandType     commandType;
    CommandKey      commandKey;
    volatile CommandStatus   commandStatus;
    FMBeacon        beacon;      // beacon that will process the command
    int    commandValue;
    Date            dateStart;


    /**
     * Every new command starts as NotStarted with no start date.
     */
    public Command( FMBeacon theBeacon, CommandType cmdType, CommandKey cmdKey, int cmdValue ){

        commandType     = cmdType;
        commandKey      = cmdKey;
        commandValue    = cmdValue;
        commandStatus   = CommandStatus.CommandStatusNotStarted;
        beacon          = theBeacon;
        dateStart       = null;
    }
}
