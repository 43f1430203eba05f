/*
 * Holds the 290-byte file header in memory; getReservedString keeps only printable ASCII from the
 * first 18 reserved bytes, the length of aspect file header.
 */
package drivers.files;

public class TAspectFileHeader
{

    byte[] Reserved = new byte[24];
    short RecSize;
    float Aspect_Version;
    float Program_Version;
    byte[] Unused = new byte[256];

    public String getReservedString()
    {
        String s = "";
        for (int idx = 0; idx < 18; idx++) {
            if ((char) Reserved[idx] >= ' ' && (char) Reserved[idx] < 128) {
                s = s + (char) Reserved[idx];
            }
        }
        return s;
    }

}
