/*
 * Builds 16-bit X10 command words from a house letter and, for on and off, a unit number. It does
 * this by OR-ing table entries with fixed flag bits, then keeps each word only as text of two
 * 8-bit binary groups plus a readable label such as "A1_ON". The static factories are the only way
 * to create an instance, and invalid codes throw IllegalArgumentException before any object is
 * built.
 */
package utility.firecracker;

public class X10Command {
    private String m_bits;
    private String m_description;

    /**
     * Indexed by houseCode - 'A', so entry 0 serves 'A' and entry 15 serves 'P'; each entry sets
     * only bits in the high byte.
     */
    private static final int[] HOUSE_CODES = {
            0x6000, //A
            0x7000, //B
            0x4000, //C
            0x5000, //D
            0x8000, //E
            0x9000, //F
            0xA000, //G
            0xB000, //H
            0xE000, //I
            0xF000, //J
            0xC000, //K
            0xD000, //L
            0x0000, //M
            0x1000, //N
            0x2000, //O
            0x3000  //P
    };

    /**
     * Indexed by unitCode - 1; every entry stays below 0x1000, so it never overlaps the house bits
     * it is OR-ed with.
     */
    private static final int[] UNIT_CODES = {
            0x0000, //1
            0x0010, //2
            0x0008, //3
            0x0018, //4
            0x0040, //5
            0x0050, //6
            0x0048, //7
            0x0058, //8
            0x0400, //9
            0x0410, //10
            0x0408, //11
            0x0418, //12
            0x0440, //13
            0x0450, //14
            0x0448, //15
            0x0458  //16
    };

    public static X10Command makeOnCommand(char houseCode, int unitCode){
        return new X10Command(0x0 | getHouseBits(houseCode) | getUnitBits(unitCode), houseCode +""+ unitCode+"_ON");
    }

    public static X10Command makeOffCommand(char houseCode, int unitCode){
        // Same word as the on command plus bit 0x20; for example 'A', 2 gives 0x6000 | 0x0010 |
        // 0x20 = 0x6030, stored as "01100000 00110000".
        return new X10Command(0x0 | getHouseBits(houseCode) | getUnitBits(unitCode) | 0x20, houseCode +""+ unitCode+"_OFF");
    }

    public static X10Command makeDimCommand(char houseCode){
        return new X10Command(0x0 | getHouseBits(houseCode) | 0x98, houseCode +"_DIM");
    }

    public static X10Command makeBrightCommand(char houseCode){
        return new X10Command(0x0 | getHouseBits(houseCode) | 0x88, houseCode +"_BRIGHT");
    }

    /**
     * Each pass tests bit 15 and then shifts left, so the first loop emits the high byte and the
     * second the low byte, most significant bit first; bits above bit 15 never appear. Example:
     * 0x6000 becomes "01100000 00000000".
     */
    private X10Command(int bits, String description){
        m_description = description;
        StringBuffer tmp = new StringBuffer();
        for(int i = 0; i < 8; i++){
            tmp.append((bits & 0x8000) != 0 ? '1' : '0');
            bits = bits << 1;
        }
        tmp.append(' ');
        for(int i = 0; i < 8; i++){
            tmp.append((bits & 0x8000) != 0 ? '1' : '0');
            bits = bits << 1;
        }
        m_bits = tmp.toString();
    }

    @Override
    public String toString(){
        return m_description;
    }

    public String getBits(){
        return m_bits;
    }

    private static int getHouseBits(char houseCode){
        // Only upper-case 'A' to 'P' pass; a lower-case 'a' throws IllegalArgumentException just
        // like 'Q'.
        if(houseCode < 'A' || houseCode > 'P') throw new IllegalArgumentException();
        return HOUSE_CODES[houseCode - 'A'];
    }

    private static int getUnitBits(int unitCode){
        if(unitCode < 1 || unitCode > 16) throw new IllegalArgumentException();
        return UNIT_CODES[unitCode - 1];
    }
}
