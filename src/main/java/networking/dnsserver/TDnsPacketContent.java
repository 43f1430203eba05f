/*
 * Holds one DNS question or resource record as plain fields: section number, name, type, class,
 * TTL and data text. TDnsPacket.getContents fills one per parsed record, and TDnsPacket.addContent
 * reads one to append its bytes to a reply, so the meaning of each field follows those two
 * methods. A record whose section is never set keeps -1, which addContent writes like an answer
 * without raising any section count.
 */
package networking.dnsserver;

/**
 * Provides DNS Packet Record entry accessor and mutator methods for storing and reading content.
 */
public class TDnsPacketContent
{
   // Public Constructor
   //=====================================================================================================
   public TDnsPacketContent() { }
   //=====================================================================================================

   // Public Methods
   //=====================================================================================================
   /**
    * When creating a record, specify content section value: 0 = Query  1 = Answer  2 = Name Server  3 = Additional
    * @param nContentSection - Section content.
    */
   public void setContentSection(final int nContentSection)
      { ContentSection = nContentSection; }

   //---------------------------------------------------------------------------------------------------------
   public int getContentSection()
      { return ContentSection; }

   //---------------------------------------------------------------------------------------------------------
   public String getContentName()
      { return ContentName; }

   //---------------------------------------------------------------------------------------------------------
   public void setContentName(final String strContentName)
      { ContentName = strContentName; }

   //---------------------------------------------------------------------------------------------------------
   public int getContentType()
      { return ContentType; }

   //---------------------------------------------------------------------------------------------------------
   public void setContentType(final int nContentType)
      { ContentType = nContentType; }

   //---------------------------------------------------------------------------------------------------------
   public int getContentClass()
      { return ContentClass; }

   //---------------------------------------------------------------------------------------------------------
   public void setContentClass(final int nContentClass)
      { ContentClass = nContentClass; }

   //---------------------------------------------------------------------------------------------------------
   public long getContentTtl()
      { return ContentTtl; }

   //---------------------------------------------------------------------------------------------------------
   public void setContentTtl(final long lContentTtl)
      { ContentTtl = lContentTtl; }

   //---------------------------------------------------------------------------------------------------------
   public String getContentData()
      { return ContentData; }

   //---------------------------------------------------------------------------------------------------------
   public void setContentData(final String strContentData)
      { ContentData = strContentData; }
   //=====================================================================================================


   // Fields
   //=====================================================================================================
   private int    ContentSection = -1;
   /**
    * Dotted name; addContent encodes it only for section 0, while other sections point to the
    * first query name instead.
    */
   private String ContentName    = "";
   /**
    * Record type: 1 makes both TDnsPacket methods treat ContentData as dotted byte values, while
    * 2, 5 and 12 are read from packets as names.
    */
   private int    ContentType    = 0x00;
   /**
    * Class, stored and written as a 16-bit big-endian field.
    */
   private int    ContentClass   = 0x00;
   /**
    * addContent writes the low 32 bits of this value as four big-endian bytes.
    */
   private long   ContentTtl     = 0;
   /**
    * Text form of the record data: dotted numbers for type 1 and a dotted name otherwise;
    * getContents leaves it empty for types it does not decode.
    */
   private String ContentData    = "";
   //=====================================================================================================
}
