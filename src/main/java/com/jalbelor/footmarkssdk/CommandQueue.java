/*
 * Runs beacon setting commands on a shared pool of 20 threads, one queued task per Commands batch.
 * A task acts only on firmware-setting batches while scanning is active. For each command in turn
 * it connects to the beacon, writes the value, and blocks until a callback moves the status out of
 * Executing. When the last write succeeds, the batch is deleted on the server. Otherwise the
 * task's boolean result asks RetryingExecutorService to run it again.
 */
package com.jalbelor.footmarkssdk;

import com.jalbelor.footmarkssdk.cloudservicehandler.Callbacks;
import com.jalbelor.footmarkssdk.utils.Log;
import com.jalbelor.footmarkssdk.utils.RetryingExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CommandQueue {

    /**
     * Static, so building a second CommandQueue replaces the executor that every instance submits
     * to.
     */
    private static RetryingExecutorService executor;

    public CommandQueue() {

        executor = new RetryingExecutorService(Executors.newFixedThreadPool(20));
    }

    /**
     * Returns at once; the batch runs later on a pool thread, in the Callable's call().
     */
    public void addCommands(final Commands commandsObject) {
        executor.submit(new Callable<Boolean>(){
            boolean commandSuccess = false;
            // Volatile because BLE write callbacks set it, possibly from another thread, while
            // call() reads it after its polling loops.
            volatile boolean overallSuccess = false;
            // Looked up once, when the Callable is built at submit time, not on each run or retry.
            ScanUtility scanService = JalbelorBase.getScanUtility();
            public Boolean call() {
                // Any exception escaping the body, including an interrupted sleep, is caught and
                // returns true, so the task is retried.
                try {
                    // Both conditions must hold; any other batch falls through to return false and
                    // is dropped without retry.
                    if (commandsObject.commandType == Command.CommandType.CommandTypeFWSetting && scanService.isScanning()){
                        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

                        scheduler.schedule(new Runnable() {
                            public void run() {

                            }
                        }, 10000, TimeUnit.MILLISECONDS);
                        scheduler.shutdown();
                        // Commands run strictly one after another, because the loop below waits
                        // for each one before starting the next.
                        int numCommands = commandsObject.commands.size();
                        for (int whichCommand=0;whichCommand<numCommands;whichCommand++) {
                            // Only the last command can set overallSuccess, so success depends on
                            // that write alone. For example, with 3 commands, whichCommand 2 gives
                            // 2+1 == 3.
                            final boolean isLastCommand = (whichCommand+1 == numCommands);
                            final Command command = commandsObject.commands.get(whichCommand);
                            // Set before connecting so the polling loop below has a state to wait
                            // on; every callback path must replace it or the loop never ends.
                            command.commandStatus = Command.CommandStatus.CommandStatusExecuting;
                            command.beacon.connectToDevice(JalbelorBase.getApplicationContext(), new Callbacks.ConnectionCallback() {
                                @Override
                                public void onTimeout(FMBeacon beacon) {
                                    command.commandStatus = Command.CommandStatus.CommandStatusFailed;
                                }

                                @Override
                                public void onFailedConnection(FMBeacon beacon) {
                                    command.commandStatus = Command.CommandStatus.CommandStatusFailed;
                                }

                                @Override
                                public void onConnected(FMBeacon beacon) {
                                    // Each key either starts an asynchronous write whose callbacks
                                    // settle the status, or fails the command at once.
                                    switch(command.commandKey) {
                                        case CommandKeyWriteAdvInt: {
                                            command.beacon.writeAdvertisementLevel(command.commandValue, new Callbacks.BeaconAttributesCallback() {
                                                @Override
                                                public void onSuccess(String message) {
                                                    command.commandStatus = Command.CommandStatus.CommandStatusComplete;
                                                    if (isLastCommand) overallSuccess = true;
                                                    Log.i("CommandQueue", String.format("Wrote AdvertisementInt %s", command.commandValue));
                                                }

                                                @Override
                                                public void onFailure(String error) {
                                                    command.commandStatus = Command.CommandStatus.CommandStatusFailed;
                                                }

                                                @Override
                                                public void onValueChanged(Integer value) {
                                                    //Notifications, ignore
                                                }
                                            });
                                            return;
                                        }
                                        case CommandKeyWriteBroadcastRange: {
                                            command.beacon.writeBroadcastRange(command.commandValue, new Callbacks.BeaconAttributesCallback() {
                                                @Override
                                                public void onSuccess(String message) {
                                                    command.commandStatus = Command.CommandStatus.CommandStatusComplete;
                                                    if (isLastCommand) overallSuccess = true;
                                                    Log.i("CommandQueue", String.format("Wrote BroadcastRange %s", command.commandValue));
                                                }

                                                @Override
                                                public void onFailure(String error) {
                                                    command.commandStatus = Command.CommandStatus.CommandStatusFailed;
                                                }

                                                @Override
                                                public void onValueChanged(Integer value) {
                                                    //Notifications, ignore
                                                }
                                            });
                                            return;
                                        }
                                        // This key is always marked Failed, so a batch ending with
                                        // it never succeeds.
                                        case CommandKeyWriteBusHourClock: {
                                            //Not currently implemented
                                            command.commandStatus = Command.CommandStatus.CommandStatusFailed;
                                            return;
                                        }
                                        // Unrecognised keys fail immediately rather than leaving
                                        // the command in Executing.
                                        default:
                                            command.commandStatus = Command.CommandStatus.CommandStatusFailed;
                                            return;
                                    }
                                }
                            });

                            // Polls once a second, holding a pool thread until a connection or
                            // write callback changes the status.
                            while (command.commandStatus == Command.CommandStatus.CommandStatusExecuting) {
                                Thread.sleep(1000);
                            }
                        }
                        // Passes a null callback, so the outcome of the delete is not observed
                        // here.
                        if (overallSuccess) SDKServerCommunicator.deleteCommand(commandsObject._id,null);
                        return !overallSuccess; //returning true asks the executor to retry
                    }
                    return false;
                } catch (Exception e) {return true;}
            }
        });
    }
}
