package networking.dnsserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

// The packets of the DNS server's forwarding job: a resolver's reply read record by record, and the
// reply the server writes back from those records.
class TDnsPacketTest
{
    private static final byte[] QUESTION = {3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1};

    private static TDnsPacket packet(ByteBuffer b)
    {
        return new TDnsPacket(new DatagramPacket(b.array(), b.position()));
    }

    private static TDnsPacketContent content(ArrayList contents, int index)
    {
        return (TDnsPacketContent) contents.get(index);
    }

    @Test
    void aResolversReplyIsReadRecordByRecordByEachRecordsDataLength()
    {
        // a mail exchanger (preference 10, name mx) before the address record
        ByteBuffer reply = ByteBuffer.allocate(512).putShort((short) 0x4242).putShort((short) 0x8180).putShort((short) 1).putShort((short) 2).putInt(0).put(QUESTION)
                .putShort((short) 0xc00c).putShort((short) 15).putShort((short) 1).putInt(60).putShort((short) 6).putShort((short) 10).put(new byte[] {2, 'm', 'x', 0})
                .putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[] {127, 0, 0, 9});
        ArrayList contents = packet(reply).getContents();
        assertEquals(3, contents.size());
        assertEquals("www.example.test", content(contents, 2).getContentName());
        assertEquals(1, content(contents, 2).getContentType());
        assertEquals("127.0.0.9", content(contents, 2).getContentData());

        // an answer count of 200 (low byte over 127) in a reply that holds one answer
        reply = ByteBuffer.allocate(512).putShort((short) 0x4242).putShort((short) 0x8180).putShort((short) 1).putShort((short) 200).putInt(0).put(QUESTION)
                .putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[] {127, 0, 0, 9});
        contents = packet(reply).getContents();
        assertEquals(2, contents.size());
        assertEquals("127.0.0.9", content(contents, 1).getContentData());
    }

    @Test
    void anAliasAnswerDeclaresTheLengthOfItsEncodedNameAndReadsBack()
    {
        ByteBuffer query = ByteBuffer.allocate(512).putShort((short) 0x4242).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0).put(QUESTION);
        TDnsPacket response = packet(query);
        TDnsPacketContent question = content(response.getContents(), 0);
        response.clearContents();
        response.setResponseFields();
        response.addContent(question);
        String[][] answers = {{"5", "alias.example.test"}, {"1", "127.0.0.9"}};
        for (String[] a : answers)
        {
            TDnsPacketContent answer = new TDnsPacketContent();
            answer.setContentSection(1);
            answer.setContentName("www.example.test");
            answer.setContentType(Integer.parseInt(a[0]));
            answer.setContentClass(1);
            answer.setContentTtl(60);
            answer.setContentData(a[1]);
            response.addContent(answer);
        }
        DatagramPacket sent = response.getDatagramPacket(new InetSocketAddress("127.0.0.1", 53));
        // the alias's data length: 18 characters, a length byte before each label and the closing 0
        assertEquals(20, ByteBuffer.wrap(sent.getData()).getShort(12 + QUESTION.length + 10));
        ArrayList contents = new TDnsPacket(sent).getContents();
        assertEquals(3, contents.size());
        assertEquals("alias.example.test", content(contents, 1).getContentData());
        assertEquals("127.0.0.9", content(contents, 2).getContentData());
    }
}
