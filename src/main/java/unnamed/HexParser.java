/*
 * Converts a hexadecimal string, with or without a leading '#', to an int; for example "#1A" gives
 * 26.
 */
package unnamed;

public final class HexParser implements UiConstants {
    
    public static final int parseHex(String value) {
        int res = 0;
        
        // Parse the int with or without hash at the beginning
        try {
            boolean start = Character.digit(value.charAt(0), 16) >= 0;
            // A first character that is neither a hex digit nor '#' yields 0, and so does a lone
            // "#". An empty or null string throws and yields -1.
            if(start ||  value.startsWith("#")) {
                int offset = start ? 0 : 1 ;
                int bound = value.length() - offset;
                for (int i = offset; i < bound + offset; i++) {
                    int digit = Character.digit(value.charAt(i), 16);
                    if (digit < 0) {
                        throw new NumberFormatException(value);
                    }
                    // Strings of more than eight digits overflow the int silently.
                    res *= 16; 
                    res += digit;
                }
            }
        } catch (Exception err) {
            res = -1;
        }
        
        return res;
    }
    
}
