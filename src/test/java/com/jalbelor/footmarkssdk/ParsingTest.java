/*
 * Checks parsing that needs no network: a pulse answer's payloads turned into Experience objects,
 * a commands array turned into Commands, and the layout of the 20-byte packet that
 * returnPreparedData builds. The JSON strings use single quotes, which Gson's JsonParser accepts
 * since it parses leniently.
 */
package com.jalbelor.footmarkssdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalbelor.footmarkssdk.model.CustomExp;
import com.jalbelor.footmarkssdk.model.Experience;
import com.jalbelor.footmarkssdk.model.VideoExp;
import com.jalbelor.footmarkssdk.utils.ExperienceAction;
import com.jalbelor.footmarkssdk.utils.ExperienceType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    static final String SAMPLE_PULSE = "{'code':200,'cmds':[{'_id':'546d50f696fa77e0247ec2f4','cmd':[{'key':'writeBroadcastRange','value':'5'}],'type':'fwsetting'}],'payloads':[{'company':'c','name':'youtube','type':'video','action':null,'showNotif':false,'notifTitle':'Check out this video','notifDescription':'A tribute','content':{'displayType':'fullscreen','provider':'youtube','url':'http://www.youtube.com/watch?v=sUgALue_VDo'},'id':'546e4595a2a603482b8dd58b'},{'type':'mystery','id':'x'}],'pulsedelay':60}";

    @Test
    public void payloadsBecomeTheirSubclasses() {
        JsonObject resp = (JsonObject) JsonParser.parseString(SAMPLE_PULSE);
        // handleExpResponse reads the payloads array, giving one Experience per entry in the same
        // order.
        List<Experience> exps = new ExperienceManager().handleExpResponse(resp);

        assertEquals(2, exps.size());
        VideoExp video = (VideoExp) exps.get(0);
        assertEquals("Check out this video", video.getNotificationTitle());
        // A null action becomes the unknown action rather than failing the parse.
        assertEquals(ExperienceAction.ExperienceActionUnknown, video.getExperienceAction());
        assertEquals("youtube", video.getContentProvider());
        assertEquals("fullscreen", video.getDisplayType());
        assertEquals("http://www.youtube.com/watch?v=sUgALue_VDo", video.getVideoUrl());
        // An unknown type, and no content at all, gives a CustomExp without text.
        assertTrue(exps.get(1) instanceof CustomExp);
        assertNull(((CustomExp) exps.get(1)).getText());
        assertEquals(ExperienceType.ExperienceTypeCustom, exps.get(1).getType());
    }

    @Test
    public void commandsArrayBecomesCommands() {
        // The second entry has an unknown key and a number, not a string, as its value.
        JsonArray cmds = JsonParser.parseString("[{'_id':'a1','type':'fwsetting','cmd':[{'key':'writeAdvInterval','value':'500'},{'key':'bogus','value':3}]}]").getAsJsonArray();
        FMBeacon beacon = new FMBeacon();
        Commands commands = new Commands(beacon, cmds);

        assertEquals("a1", commands._id);
        assertEquals(Command.CommandType.CommandTypeFWSetting, commands.commandType);
        // The unknown entry is kept as a Command with the unknown key, so the list has two
        // entries; the string 500 becomes the number 500.
        assertEquals(2, commands.commands.size());
        Command first = commands.commands.get(0);
        assertEquals(Command.CommandKey.CommandKeyWriteAdvInt, first.commandKey);
        assertEquals(500, first.commandValue);
        assertEquals(Command.CommandStatus.CommandStatusNotStarted, first.commandStatus);
        assertEquals(beacon, first.beacon);
        assertEquals(Command.CommandKey.CommandKeyUnknown, commands.commands.get(1).commandKey);
        // A null type string gives the unknown type.
        assertEquals(Command.CommandType.CommandTypeUnknown, Command.getCommandTypeForString(null));
    }

    @Test
    public void preparedDataIsPrefixThenDataThenCipher() throws Exception {
        byte[] value = {(byte) 0xE8, 0x03, 0, 0};
        // Traced for 1000, little-endian E8 03 00 00: byte 0 is 0xaa, bytes 1 to 4 are the data,
        // and bytes 5 to 19 are the first 15 bytes of crypt over the data repeated four times to
        // fill 16 bytes.
        byte[] packet = FMBLEDataFormatter.returnPreparedData(value);

        assertEquals(20, packet.length);
        assertEquals((byte) 0xaa, packet[0]);
        assertArrayEquals(value, Arrays.copyOfRange(packet, 1, 5));
        byte[] seq = new byte[16];
        for (int i = 0; i < 16; i++) {
            seq[i] = value[i % 4];
        }
        assertArrayEquals(Arrays.copyOf(FMBLEDataFormatter.crypt(seq), 15), Arrays.copyOfRange(packet, 5, 20));
        // Longer data is returned as it is.
        byte[] longer = new byte[5];
        // Identity, not equality: a five-byte input comes back as the very same array.
        assertTrue(longer == FMBLEDataFormatter.returnPreparedData(longer));
    }
}
