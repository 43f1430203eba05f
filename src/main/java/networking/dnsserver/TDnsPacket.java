/*
 * Wraps a 512-byte DNS message buffer that is filled from a received UDP datagram, read through
 * header accessors and getContents, and then rewritten in place as a reply. Header fields live at
 * fixed offsets in the first 12 bytes, and PacketLength marks where the used part ends, so
 * getDatagramPacket sends bytes 0 up to PacketLength. getLabel decodes names and follows
 * compression pointers, and getContents uses it to walk the query, answer and name-server sections
 * into TDnsPacketContent records. To answer a query, a caller clears the sections with
 * clearContents, sets flags with setResponseFields and appends records with addContent, which
 * grows PacketLength and the matching section count together.
 */
package networking.dnsserver;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;

import utility.charutil;

/**
 *  Provides DNS packet accessor methods, suitable for reading an incoming query
 *  and composing a response.
 */
public class TDnsPacket
{
   // Public Constructor
   //=====================================================================================================
   public TDnsPacket(final DatagramPacket dgPacket)
   {
      // Sets PacketAddress and PacketPort fields from dgPacket, as well as PacketLength.
      // Populates arBuffer with the contents of dgPacket, starting from offset 0, up to PacketLength bytes.
      PacketAddress = dgPacket.getAddress();
      PacketPort    = dgPacket.getPort();
      // PacketLength keeps the datagram's own length even when it exceeds the 512-byte buffer,
      // which is why the readers below bound their scans by Math.min(PacketLength,
      // arBuffer.length).
      PacketLength  = dgPacket.getLength();
      final byte rgbReceiveBuffer[] = dgPacket.getData();

      // Copies at most 512 bytes; buffer bytes past the datagram's length keep their prior
      // content, which is zero for a new packet.
      for (int nIndex = 0; nIndex < PacketLength && nIndex < arBuffer.length; nIndex++)
         arBuffer[nIndex] = rgbReceiveBuffer[nIndex];
   }

   //---------------------------------------------------------------------------------------------------------
   public DatagramPacket getDatagramPacket(final SocketAddress socketDestAddress)
   {
      // Sets dgPacket to arBuffer with Packet Length and contents and socketDestAddress.
      DatagramPacket dgPacket = null;
      // Builds a datagram over the first PacketLength bytes of arBuffer, addressed to
      // socketDestAddress; any exception while constructing it is printed and null is returned, so
      // callers must check for null before sending.
      try
      {
         dgPacket = new DatagramPacket(arBuffer, 0, PacketLength, socketDestAddress);
      }
      catch (Exception e)
      {
         System.out.println("Exception: " + e.toString());
      }
      return dgPacket;
   }

   public static int ival(final String strValue)
   {
      try
      {
         // Parses as double so decimal text is accepted, then truncates: "12.7" gives 12, while
         // null or non-numeric text reaches the catch and yields 0.
         double dVal = Double.parseDouble(strValue);

         return (int)dVal;
      }
      catch (Exception e)
      {
         return 0;
      }
   }
   //=====================================================================================================

   // Public Methods -- Common
   //=====================================================================================================
   public int getID()
   {
      // Bytes 0 and 1 hold the ID big-endian: 0x12, 0x34 gives 18 * 256 + 52 = 4660. clearContents
      // leaves these bytes alone, so a reply built over a received query keeps its ID.
      return (charutil.unsignedByteToInt(arBuffer[0]) * 256) +
                   charutil.unsignedByteToInt(arBuffer[1]);          // 16-bit unsigned ID value.
   }

   //---------------------------------------------------------------------------------------------------------
   public void setMessageType(final int nMessageType)
   {
      // 0 (Query) or 1 (Response)
      if (nMessageType == 0)
         arBuffer[2] &= 0x7F;                         // 0111 1111
      else
         arBuffer[2] |= 0x80;                         // 1000 0000
   }

   /**
    * Reads the QR flag, the top bit of byte 2; masking first makes the test independent of the
    * byte's sign, since a negative byte masked with 0x80 gives 128.
    */
   public int getMessageType()
   {
      // 0 (Query) or 1 (Response)
      if ((arBuffer[2] & 0x80) > 0)                   // 1000 0000
         return 1;

      return 0;
   }

   public byte getOpCode()
   {
      // The opcode is bits 6 to 3 of byte 2: masking with 0x78 and shifting right by 3 turns 0x28
      // into 40 >>> 3 = 5, so the result is always in 0..15.
      return (byte)((byte)(arBuffer[2] & 0x78) >>> 3); // 0111 1000
   }

   public boolean isAuthority()
   {
      return (arBuffer[2] & 4) > 0;                    // 0000 0100
   }

   public void setTruncation(final boolean bTruncated)
   {
      // Sets or clears bit 1 (TC) of byte 2; 253 is 0xFD, which clears only that bit, and the
      // compound assignment narrows the int result back to byte.
      if (bTruncated)
         arBuffer[2] |= 2;                            // 0000 0010
      else
         arBuffer[2] &= 253;                          // 1111 1101
   }

   public boolean isTruncated()
   {
      return (arBuffer[2] & 2) > 0;                    // 0000 0010
   }

   public boolean isRecursionDesired()
   {
      return (arBuffer[2] & 1) > 0;                    // 0000 0001
   }

   public void setRecursionWasAvailable(final boolean bRecursionWasAvailable)
   {
      // RA is the top bit of byte 3, separate from the RD bit in byte 2 that isRecursionDesired
      // reads.
      if (bRecursionWasAvailable)
         arBuffer[3] |= 128;                          // 1000 0000
      else
         arBuffer[3] &= 127;                          // 0111 1111
   }

   public boolean getRecursionWasAvailable()
   {
      return (arBuffer[3] & 128) > 0;                  // 1000 0000
   }

   public int getResponseCode()
   {
      // The low four bits of byte 3; the upper bits hold RA and the reserved bits, which the mask
      // drops.
      return (arBuffer[3] & 15);                       // 0000 1111
   }

   //---------------------------------------------------------------------------------------------------------
   public void setQueryCount(final int nQueryCount)
   {
      // Counts are stored big-endian: 300 becomes 1 and 44, and values above 65535 lose their high
      // bits in the byte cast.
      arBuffer[4] = (byte)(nQueryCount / 256);
      arBuffer[5] = (byte)(nQueryCount % 256);
   }

   /**
    * Same big-endian layout as getID, at bytes 4 and 5; the answer, name-server and additional
    * counts follow in pairs at 6, 8 and 10.
    */
   public int getQueryCount()
   {
      return (charutil.unsignedByteToInt(arBuffer[4]) * 256) + charutil.unsignedByteToInt(arBuffer[5]);
   }

   public int getSectionCount(final int nSection)
   {
      // Stays -1 for a section number outside 0..3, which makes a counting loop such as the one in
      // getContents run zero times.
      int nCount = -1;

      switch (nSection)
      {
      case 0: nCount = getQueryCount();              break;
      case 1: nCount = getAnswerCount();             break;
      case 2: nCount = getNameServerCount();         break;
      case 3: nCount = getAdditionalEntriesCount();  break;
      }
      return nCount;
   }

   //---------------------------------------------------------------------------------------------------------
   public void setAnswerCount(final int nAnswerCount)
   {
      arBuffer[6] = (byte)(nAnswerCount / 256);
      arBuffer[7] = (byte)(nAnswerCount % 256);
   }

   public int getAnswerCount()
   {
      return (charutil.unsignedByteToInt(arBuffer[6]) * 256) + charutil.unsignedByteToInt(arBuffer[7]);
   }

   //---------------------------------------------------------------------------------------------------------
   public void setNameServerCount(final int nNameServerCount)
   {
      arBuffer[8] = (byte)(nNameServerCount / 256);
      arBuffer[9] = (byte)(nNameServerCount % 256);
   }

   public int getNameServerCount()
   {
      return (charutil.unsignedByteToInt(arBuffer[8]) * 256) + charutil.unsignedByteToInt(arBuffer[9]);
   }

   //---------------------------------------------------------------------------------------------------------
   public void setAdditionalEntriesCount(final int nAdditionalEntriesCount)
   {
      arBuffer[10] = (byte)(nAdditionalEntriesCount / 256);
      arBuffer[11] = (byte)(nAdditionalEntriesCount % 256);
   }

   public int getAdditionalEntriesCount()
   {
      return (charutil.unsignedByteToInt(arBuffer[10]) * 256) + charutil.unsignedByteToInt(arBuffer[11]);
   }

   //---------------------------------------------------------------------------------------------------------
   public TDnsLabel getLabel(final int nOffset)
   {
      // Decodes a name starting at nOffset into dotted text. A length byte of 1..63 is followed by
      // that many characters, a zero byte ends the name, and a byte above 63 begins a two-byte
      // pointer to an earlier copy of the rest of the name. EndOffset in the result is the name's
      // last byte here (the zero byte or the pointer's second byte), so callers continue at
      // EndOffset + 1.
      final StringBuilder strbLabel = new StringBuilder();
      // Reads are bounded by both the datagram length and the buffer size, since PacketLength can
      // exceed 512 for a large received datagram.
      final int nLimit = Math.min(PacketLength, arBuffer.length);
      int nLen, nOffs = nOffset;

      strbLabel.setLength(0);
      do
      {
         // A start or next offset outside the packet stops decoding and returns the text collected
         // so far.
         if (nOffs < 0 || nOffs >= nLimit)
            break;
         nLen = charutil.unsignedByteToInt(arBuffer[nOffs]);
         if (nLen > 0)
         {
            // A dot goes before every label after the first, including before the text taken from
            // a pointer target.
            if (strbLabel.length() > 0)
               strbLabel.append('.');
            if (nLen > 0x3F)
            {
               if (nOffs + 1 >= nLimit)
                  break;
               // The pointer offset is the low six bits of the first byte times 256 plus the
               // second byte: 0xC0, 0x0C gives 0 * 256 + 12 = 12, the first name after the 12-byte
               // header.
               nLen  = 256 *(charutil.unsignedByteToInt(arBuffer[nOffs]) & 0x3F);
               nLen += charutil.unsignedByteToInt(arBuffer[nOffs + 1]);
               // A compression pointer must refer to a name that starts earlier in the packet.
               if (nLen >= nOffset)
                  return new TDnsLabel(strbLabel.toString(), nOffs + 1);
               // The target lies strictly before this call's start, so each nested call starts
               // lower and the recursion must end.
               TDnsLabel dnslabel = getLabel(nLen);

               strbLabel.append(dnslabel.LabelStr);
               // A pointer always ends the name, so EndOffset is the pointer's second byte however
               // long the target name was.
               return new TDnsLabel(strbLabel.toString(), nOffs + 1);
            }
            else
            {
               // Stops if the label would run past the usable bytes: length 5 at offset 508 with
               // 512 usable bytes would need bytes up to 513.
               if (nOffs + nLen >= nLimit)
                  break;
               for (int nCount = 0; nCount < nLen; nCount++)
                  strbLabel.append((char)arBuffer[++nOffs]);
               // Steps from the label's last character to the next length byte: 3 'w' 'w' 'w' 0 at
               // offset 12 leaves nOffs at 16, the terminating zero.
               nOffs++;
            }
         }
      }
      while ((nLen > 0) && (nOffs < PacketLength));
      // For a name that ends in a zero byte, nOffs is that byte's offset here.
      return new TDnsLabel(strbLabel.toString(), nOffs);
   }
   //=====================================================================================================

   // Public Methods -- Responding to Query
   //=====================================================================================================
   public ArrayList getContents()
   {
      // Parses the records after the 12-byte header into TDnsPacketContent objects in order: the
      // query section, then answers, then name servers; additional records are counted in the
      // header but not read. If a record's fixed fields or data would run past the packet, the
      // list built so far is returned without that record.
      final ArrayList                  arrayList = new ArrayList();
      final StringBuilder              strbValue = new StringBuilder();
      TDnsLabel                        dnslabel;
      TDnsPacketContent                dnspc;
      int                              nSectCnt;
      int                              nOffset = 12;
      long                             lTTL;
      final int                        nLimit = Math.min(PacketLength, arBuffer.length);

      // Optional dump of the raw packet as decimal byte values, sixteen per line, controlled by
      // the static Debug flag.
      if (Debug)
      {
         System.out.println("\n======================================================");
         for (int nCount = 1; nCount <= PacketLength; nCount++)
         {
            System.out.print(charutil.unsignedByteToInt(arBuffer[nCount - 1]));
            if (nCount % 16 == 0)
               System.out.println();
            else
               System.out.print(',');
         }
         System.out.println("\n======================================================");
      }

      for (int nSection = 0; nSection <  3; nSection++)
      {
         nSectCnt = getSectionCount(nSection);
         for (int nEntry = 0; nEntry < nSectCnt; nEntry++)   // 0=Query  1=Answer  2=NameServer
         {
            dnspc = new TDnsPacketContent();
            dnspc.setContentSection(nSection);

            // Query Section: Content Name,  Content Type, Content Class
            // Other sections are followed by: Content TTL and Content Data
            dnslabel = getLabel(nOffset);
            // EndOffset is the name's last byte, so the type field starts one past it.
            nOffset  = dnslabel.EndOffset + 1;
            dnspc.setContentName(dnslabel.LabelStr);
            // Type and class need four more bytes; a record cut short here is dropped and parsing
            // ends.
            if (nOffset + 4 > nLimit)
               return arrayList;
            dnspc.setContentType((charutil.unsignedByteToInt(arBuffer[nOffset]) * 256) +
                                 charutil.unsignedByteToInt(arBuffer[nOffset + 1]));
            nOffset += 2;
            dnspc.setContentClass(charutil.unsignedByteToInt(arBuffer[nOffset]) * 256 +
                                  charutil.unsignedByteToInt(arBuffer[nOffset + 1]));
            nOffset += 2;

            // The remaining fields are part of the response message
            if (nSection > 0)
            {
               // Six bytes are needed here: four for the TTL and two for the data length.
               if (nOffset + 6 > nLimit)
                  return arrayList;
               // The TTL is assembled big-endian: 0, 0, 14, 16 gives 14 * 256 + 16 = 3600.
               lTTL  = (charutil.unsignedByteToInt(arBuffer[nOffset]) * 16777216);
               lTTL += (charutil.unsignedByteToInt(arBuffer[nOffset + 1]) * 65536);
               lTTL += (charutil.unsignedByteToInt(arBuffer[nOffset + 2]) * 256);
               lTTL += (charutil.unsignedByteToInt(arBuffer[nOffset + 3]));
               nOffset += 4;
               dnspc.setContentTtl(lTTL);

               // The data length gives the size of the record data; nDataEnd keeps where it ends
               // so nOffset can be reset there whatever the type-specific decoding consumed.
               int nDataLen = (charutil.unsignedByteToInt(arBuffer[nOffset]) * 256) +
                               charutil.unsignedByteToInt(arBuffer[nOffset + 1]);
               nOffset += 2;
               if (nOffset + nDataLen > nLimit)
                  return arrayList;
               final int nDataEnd = nOffset + nDataLen;

               strbValue.setLength(0);
               if (dnspc.getContentType() == 1)                            // 1 = IP address
               {
                  for (int nCount = 0; nCount < nDataLen; nCount++)
                  {
                     strbValue.append(Integer.toString(charutil.unsignedByteToInt(arBuffer[nOffset++])));
                     if (nCount < nDataLen - 1) strbValue.append('.');
                  }
                  dnspc.setContentData(strbValue.toString());
               }
               else if (dnspc.getContentType() == 2 || dnspc.getContentType() == 5 ||
                        dnspc.getContentType() == 12)                      // Name server, alias, pointer
               {
                  // These types hold a domain name, which may point back into earlier parts of the
                  // packet.
                  dnslabel = getLabel(nOffset);
                  nOffset  = dnslabel.EndOffset + 1;
                  dnspc.setContentData(dnslabel.LabelStr);
               }
               // Types other than 1, 2, 5 and 12 keep the empty default ContentData and their data
               // is skipped.
               nOffset = nDataEnd;
            }

            arrayList.add(dnspc);
         }
      }

      return arrayList;
   }

   //---------------------------------------------------------------------------------------------------------
   public void clearContents()
   {
      // Drops every record by moving the write position to just after the header and zeroing the
      // four counts; the ID and flags stay. Records must then be re-added with addContent, query
      // first, because answers point back at offset 12.
      PacketLength = 12;
      setQueryCount(0);
      setAnswerCount(0);
      setNameServerCount(0);
      setAdditionalEntriesCount(0);
   }

   //---------------------------------------------------------------------------------------------------------
   public void setResponseFields()
   {
      // Marks the message as a response, clears TC and sets RA; RD, the opcode and the ID keep the
      // query's values.
      setMessageType(1);
      setTruncation(false);
      setRecursionWasAvailable(true);
   }

   //---------------------------------------------------------------------------------------------------------
   public void addContent(final TDnsPacketContent dnsContent)
   {
      // dnsContent.ContentSection: 0 = Query  1 = Answer  2 = Name Server  3 = Additional
      int nContentSection = dnsContent.getContentSection();
      // The section count is raised before the record is written; a section value outside 0..3
      // still writes the record but raises no count.
      switch (nContentSection)
      {
      case 0: setQueryCount(getQueryCount() + 1);                                   break;
      case 1: setAnswerCount(getAnswerCount() + 1);                                 break;
      case 2: setNameServerCount(getNameServerCount() + 1);                         break;
      case 3: setAdditionalEntriesCount(getAdditionalEntriesCount() + 1);           break;
      }

      // Only the query section writes its own name; every other section writes a pointer to offset
      // 12, so those records carry the first query's name and their own ContentName is not used.
      if (nContentSection == 0)
      {
         // The name is written as length-prefixed labels from its dot-separated parts, then a zero
         // byte: "ab.cd" becomes 2 'a' 'b' 2 'c' 'd' 0.
         final String rgbField[] = charutil.getSubStringArray(dnsContent.getContentName(), '.', false);  // Array of Content Portions

         // Every write advances PacketLength and none is checked against the 512-byte buffer; a
         // write past its end throws ArrayIndexOutOfBoundsException.
         for (int nIndex = 0; nIndex < rgbField.length; nIndex++)
         {
            arBuffer[PacketLength++] = (byte)rgbField[nIndex].length();
            for (int nCount = 0; nCount < rgbField[nIndex].length(); nCount++)
               arBuffer[PacketLength++] = (byte)rgbField[nIndex].charAt(nCount);
         }
         arBuffer[PacketLength++] = 0;
      }
      else
      {
         // Compression pointer to the name at offset 12
         arBuffer[PacketLength++] = (byte)0xC0;       // 1100 0000
         arBuffer[PacketLength++] = (byte)0x0C;       // 0000 1100
      }

      // Type and class follow as big-endian 16-bit fields.
      arBuffer[PacketLength++] = (byte)(dnsContent.getContentType()  / 256);
      arBuffer[PacketLength++] = (byte)(dnsContent.getContentType()  % 256);
      arBuffer[PacketLength++] = (byte)(dnsContent.getContentClass() / 256);
      arBuffer[PacketLength++] = (byte)(dnsContent.getContentClass() % 256);

      if (nContentSection != 0)
      {
         final long lTtl = dnsContent.getContentTtl();

         // Splits the TTL into four big-endian bytes by repeated division: 3600 gives 0, 0, 14 and
         // 16.
         final long lTtlWork1 = (lTtl / 16777216);
         final long lTtlWork2 = (lTtl - (lTtlWork1 * 16777216)) / 65536;
         final long lTtlWork3 = (lTtl - (lTtlWork1 * 16777216) - (lTtlWork2 * 65536)) / 256;
         final long lTtlWork4 =  lTtl - (lTtlWork1 * 16777216) - (lTtlWork2 * 65536) - (lTtlWork3 * 256);

         arBuffer[PacketLength++] = (byte)lTtlWork1;
         arBuffer[PacketLength++] = (byte)lTtlWork2;
         arBuffer[PacketLength++] = (byte)lTtlWork3;
         arBuffer[PacketLength++] = (byte)lTtlWork4;

         if (dnsContent.getContentType() == 1)
         {
            arBuffer[PacketLength++] = 0;
            arBuffer[PacketLength++] = 4;
            final String rgbField[] = charutil.getSubStringArray(dnsContent.getContentData(), '.', false);  // Array of Content Portions
            for (int nOctet = 0; nOctet < 4; nOctet++)
               arBuffer[PacketLength++] = (byte)ival(rgbField[nOctet]);
         }
         else
         {
            // Other types are written as an uncompressed name whose encoded size is the text
            // length plus 2: "ns.ab" (5 characters) takes 2 n s 2 a b 0, which is 7 bytes. Only
            // the low byte of that length is written, after a zero high byte.
            arBuffer[PacketLength++] = 0;
            arBuffer[PacketLength++] = (byte)(dnsContent.getContentData().length() + 2);
            final String rgbField[] = charutil.getSubStringArray(dnsContent.getContentData(), '.', false);  // Array of Content Portions
            for (int nIndex = 0; nIndex < rgbField.length; nIndex++)
            {
               arBuffer[PacketLength++] = (byte)rgbField[nIndex].length();
               for (int nCount = 0; nCount < rgbField[nIndex].length(); nCount++)
                  arBuffer[PacketLength++] = (byte)rgbField[nIndex].charAt(nCount);
            }
            arBuffer[PacketLength++] = 0;
         }
      }
   }
   //=====================================================================================================

   // Public Methods -- Debugging
   //=====================================================================================================
   public void outputPacketForDebugging()
   {
      // Prints the decoded header and then every record from getContents, so it also produces the
      // raw dump when Debug is set.
      final StringBuilder strValue = new StringBuilder();

      strValue.setLength(0);
      strValue.append(Integer.toString(getMessageType()));
      if (getMessageType() == 0) strValue.append(" (Query)");
      else strValue.append(" (Response)");

      System.out.println("MessageType         = " + strValue);
      System.out.println("ID                  = " + getID());
      System.out.println("OpCode              = " + getOpCode());
      System.out.println("IsAuthority         = " + isAuthority());
      System.out.println("IsTruncated         = " + isTruncated());
      System.out.println("IsRecursionDesired  = " + isRecursionDesired());
      System.out.println("RecursionWasAvail   = " + getRecursionWasAvailable());
      System.out.println("ResponseCode        = " + getResponseCode());
      System.out.println("QueryCount          = " + getQueryCount());
      System.out.println("AnswerCount         = " + getAnswerCount());
      System.out.println("NameServerCount     = " + getNameServerCount());
      System.out.println("AddlEntriesCount    = " + getAdditionalEntriesCount());

      ArrayList arrayList = getContents();
      System.out.println("\n\tContents:");
      System.out.println("\t--------");
      if (arrayList.size() == 0)
         System.out.println("\tContents are empty");
      else
      {
         TDnsPacketContent dnspc;
         for (int nIndex = 0; nIndex < arrayList.size(); nIndex++)
         {
            dnspc = (TDnsPacketContent)arrayList.get(nIndex);
            System.out.print("\tContentSection = ");
            // Section numbers outside 0..3 print as Unknown.
            switch (dnspc.getContentSection())
            {
               case 0: System.out.println("Query");         break;
               case 1: System.out.println("Answer");        break;
               case 2: System.out.println("Name Server");   break;
               case 3: System.out.println("Additional");    break;
               default:System.out.println("Unknown");       break;
            }

            System.out.println("\tContentName    = " + dnspc.getContentName());
            System.out.println("\tContentType    = " + dnspc.getContentType());
            System.out.println("\tContentClass   = " + dnspc.getContentClass());
            System.out.println("\tContentTtl     = " + dnspc.getContentTtl());
            System.out.println("\tContentData    = " + dnspc.getContentData());
            System.out.println("\n");
         }
      }
   }
   //=====================================================================================================
   /**
    * Local Class TDnsLabel.
    *
    */
   public class TDnsLabel
   {
      /**
       * Constructor
       * @param strLabel  - Label portion of a field which might be a part of a name.
       * @param nEndOffset - Field's end offset: If DNS pointer format used, continue here.
       */
      public TDnsLabel(final String strLabel, final int nEndOffset)
      {
         // Holds one decoded name and where it ended; as an inner class, each instance belongs to
         // the TDnsPacket whose getLabel created it.
         LabelStr = strLabel;
         EndOffset = nEndOffset;
      }

      // Public Fields
      //=====================================================================================================
      String  LabelStr;
      /**
       * Offset of the name's last byte in the packet, not of the next byte to read.
       */
      int     EndOffset;
      //=====================================================================================================
   }


   // Private Fields
   //=====================================================================================================
   // 512 byte UDP packet (using only what's needed)
   private byte    arBuffer[]       = new byte[512];
   /**
    * Write position for addContent and the length sent by getDatagramPacket; 12 is the header
    * size, so a packet starts out holding only its header.
    */
   private int     PacketLength     = 12;
   /**
    * Sender address and port, copied from the received datagram by the constructor.
    */
   private InetAddress PacketAddress = null;
   private int         PacketPort    = -1;

   /**
    * Class-wide switch for the raw byte dump in getContents.
    */
   private static boolean Debug = false;
   //=====================================================================================================
}
